/*
 * Lists the selectable palettes, each with a stable lowercase id that is written to the saved
 * files and parsed back by fromId.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

import java.util.Locale;

/**
 * Bundled GUI theme palettes.
 * Storage id must stay stable for existing saves ({@code modern}, …).
 */
public enum ThemePreset {
    DEFAULT("default"),
    SKY("sky"),
    DARK("dark"),
    MODERN("modern"),
    FOREST("forest"),
    AMBER("amber");

    private final String id;

    ThemePreset(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Matches case-insensitively after trimming, so " Forest " gives FOREST. Null, blank or
     * unknown text falls back to DEFAULT rather than failing.
     */
    public static ThemePreset fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT;
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        for (ThemePreset p : values()) {
            if (p.id.equals(s)) {
                return p;
            }
        }
        return DEFAULT;
    }
}
