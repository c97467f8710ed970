/*
 * Event posted on the NeoForge bus by ModernGuiThemeHooks.setSelectedPreset, carrying the preset
 * just chosen, so listeners can restyle.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

import net.neoforged.bus.api.Event;

public final class ModernGuiThemeChangeEvent extends Event {
    private final ThemePreset preset;

    public ModernGuiThemeChangeEvent(ThemePreset preset) {
        this.preset = preset;
    }

    public ThemePreset preset() {
        return preset;
    }
}
