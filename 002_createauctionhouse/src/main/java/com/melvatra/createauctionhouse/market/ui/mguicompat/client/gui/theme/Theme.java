package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

import net.minecraft.util.Mth;

/**
 * Central color palette for GUI rendering.
 * The bundled palettes are selected through {@link ThemePreset}.
 */
public record Theme(
        int backdrop,
        int panel,
        int panelElevated,
        int outline,
        int outlineMuted,
        int accent,
        int accentHover,
        int danger,
        int success,
        int textPrimary,
        int textSecondary,
        int textDisabled,

        /** Major chart grid lines. */
        int plotGridMajor,
        /** Minor chart grid lines. */
        int plotGridMinor,
        /** Chart axis rules. */
        int plotAxis,
        /** Primary chart series color. */
        int plotSeriesA,
        /** Secondary chart series color. */
        int plotSeriesB,
        /** Crosshair / hover guides. */
        int plotCrosshair,

        /** Small corner radius. */
        int cornerRadiusSmall,
        /** Medium corner radius. */
        int cornerRadiusMedium
) {

    public int panelWithAlpha(float alpha01) {
        return withAlpha(panel, alpha01);
    }

    /**
     * Replaces the alpha of an ARGB color with alpha01 scaled to 0..255 and clamped, keeping the
     * RGB bits.
     */
    public static int withAlpha(int argb, float alpha01) {
        // Truncates instead of rounding, e.g. 0.5f gives 127 (0x7F), and out-of-range input such
        // as 1.5f clamps to 255.
        int a = Mth.clamp((int) (alpha01 * 255.0f), 0, 255);
        return (argb & 0x00FFFFFF) | (a << 24);
    }
}
