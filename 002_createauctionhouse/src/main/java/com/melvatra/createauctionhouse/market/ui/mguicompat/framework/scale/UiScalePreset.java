/*
 * Defines five scale presets, each holding an id, a label, a layout multiplier that
 * GuiScaleManager folds into its effective scale, and a gallery column cap. Beyond the fields, it
 * builds a gallery grid profile per preset, resolves presets from stored id strings and steps
 * through them in declaration order. The wrap-around next() and previous() helpers let a single
 * control cycle through all presets without end checks.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.GalleryGridProfile;

import net.minecraft.network.chat.Component;

/** User-facing UI scale presets. */
public enum UiScalePreset {
    ESS("ESS", "Extra small", 0.72f, 4),
    SS("SS", "Small", 0.86f, 3),
    MS("MS", "Medium", 1.0f, 2),
    LS("LS", "Large", 1.12f, 2),
    XLS("XLS", "Extra large", 1.28f, 1);

    private final String id;
    private final String label;
    private final float layoutMultiplier;
    private final int galleryMaxColumns;

    UiScalePreset(String id, String label, float layoutMultiplier, int galleryMaxColumns) {
        this.id = id;
        this.label = label;
        this.layoutMultiplier = layoutMultiplier;
        this.galleryMaxColumns = galleryMaxColumns;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public float layoutMultiplier() {
        return layoutMultiplier;
    }

    public int galleryMaxColumns() {
        return galleryMaxColumns;
    }

    /**
     * The display text is built from the short id, not the label.
     */
    public Component displayName() {
        return Component.literal(id);
    }

    public GalleryGridProfile galleryProfile() {
        // The minimum cell value rises with the preset, from 120 for ESS to 220 for XLS.
        int minCell =
                switch (this) {
                    case ESS -> 120;
                    case SS -> 140;
                    case MS -> 160;
                    case LS -> 180;
                    case XLS -> 220;
                };
        return new GalleryGridProfile(1, galleryMaxColumns, minCell);
    }

    /**
     * Matching is case-insensitive, so "xls" resolves to XLS; null, empty or unknown ids all fall
     * back to MS.
     */
    public static UiScalePreset byId(String id) {
        if (id == null || id.isEmpty()) {
            return MS;
        }
        for (UiScalePreset p : values()) {
            if (p.id.equalsIgnoreCase(id)) {
                return p;
            }
        }
        return MS;
    }

    /** Preset ids in declaration order. */
    public static String[] ids() {
        UiScalePreset[] values = values();
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].id;
        }
        return out;
    }

    public static String[] labels() {
        UiScalePreset[] values = values();
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].id;
        }
        return out;
    }

    public UiScalePreset next() {
        UiScalePreset[] values = values();
        // Wraps at the end, so XLS.next() returns ESS.
        return values[(ordinal() + 1) % values.length];
    }

    public UiScalePreset previous() {
        UiScalePreset[] values = values();
        // Adding values.length keeps the operand non-negative before the modulo: for ESS, (0 + 5 -
        // 1) % 5 = 4, which is XLS.
        return values[(ordinal() + values.length - 1) % values.length];
    }
}
