/*
 * Tracks the client's active theme preset per player UUID and persists it through
 * ModernGuiThemeStorage. Before returning a value, resolve and getSelectedPreset reload the saved
 * preset from disk when the current UUID differs from the cached one. setSelectedPreset updates
 * memory, saves only when a UUID is known, then posts ModernGuiThemeChangeEvent. onPlayerLoggingIn
 * loads the saved preset eagerly at login. The UUID comes from the in-world player, or else from
 * the signed-in user's profile.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ModernGuiThemeHooks {
    private static volatile ThemePreset active = ThemePreset.DEFAULT;
    /**
     * UUID whose saved preset `active` currently reflects; a different current UUID forces a
     * reload.
     */
    private static UUID cacheKey;

    private ModernGuiThemeHooks() {}

    public static Theme resolve(Theme screenDefault) {
        refreshFromDiskIfContextChanged();
        return switch (active) {
            // DEFAULT defers to the calling screen's own theme rather than to a bundled palette.
            case DEFAULT -> screenDefault;
            case SKY -> Themes.SKY;
            case DARK -> Themes.DARK;
            case MODERN -> Themes.MODERN;
            case FOREST -> Themes.FOREST;
            case AMBER -> Themes.AMBER;
        };
    }

    public static ThemePreset getSelectedPreset() {
        refreshFromDiskIfContextChanged();
        return active;
    }

    public static void setSelectedPreset(ThemePreset preset) {
        ThemePreset next = preset == null ? ThemePreset.DEFAULT : preset;
        active = next;
        UUID key = currentKey(Minecraft.getInstance());
        // With no player or user available yet, the choice stays in memory only and is not written
        // to disk.
        if (key != null) {
            cacheKey = key;
            ModernGuiThemeStorage.save(key, next);
        }
        NeoForge.EVENT_BUS.post(new ModernGuiThemeChangeEvent(next));
    }

    public static void onPlayerLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        UUID id = event.getPlayer().getUUID();
        cacheKey = id;
        active = ModernGuiThemeStorage.load(id);
    }

    private static void refreshFromDiskIfContextChanged() {
        Minecraft mc = Minecraft.getInstance();
        UUID key = currentKey(mc);
        if (key == null) {
            return;
        }
        if (!Objects.equals(key, cacheKey)) {
            cacheKey = key;
            active = ModernGuiThemeStorage.load(key);
        }
    }

    private static UUID currentKey(Minecraft mc) {
        if (mc == null) {
            return null;
        }
        if (mc.player != null) {
            return mc.player.getUUID();
        }
        if (mc.getUser() != null) {
            return mc.getUser().getProfileId();
        }
        return null;
    }
}
