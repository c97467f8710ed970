package com.talrafen.ui;

import com.talrafen.player.PrisonProfile;

import net.minecraft.server.level.ServerPlayer;

/**
 * Placeholder for a modern GUI.
 * Currently does nothing.
 */
public final class ModernGuiBridge {

    private ModernGuiBridge() {
    }

    /**
     * This does nothing for now, so callers should not rely on any side effect.
     */
    public static void openTutorial(ServerPlayer player) {
        // No-op for now.
    }

    /**
     * This also does nothing yet.
     */
    public static void refreshHud(ServerPlayer player, PrisonProfile profile) {
        // No-op for now.
    }
}
