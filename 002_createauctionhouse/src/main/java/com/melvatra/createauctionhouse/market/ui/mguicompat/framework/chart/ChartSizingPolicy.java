/*
 * Turns a chart size, density and UI scale preset into an integer size. The base value comes from
 * a table per size, with smaller values for COMPACT density, and is then scaled by the preset's
 * layout multiplier with a floor of 48. Null arguments fall back to MEDIUM, COMFORTABLE and MS.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;

public final class ChartSizingPolicy {
    private ChartSizingPolicy() {}

    public static int resolve(ChartSize size, Density density, UiScalePreset scale) {
        ChartSize s = size == null ? ChartSize.MEDIUM : size;
        Density d = density == null ? Density.COMFORTABLE : density;
        UiScalePreset p = scale == null ? UiScalePreset.MS : scale;
        int base = switch (s) {
            case MICRO -> d == Density.COMPACT ? 64 : 80;
            case SMALL -> d == Density.COMPACT ? 96 : 120;
            case MEDIUM -> d == Density.COMPACT ? 128 : 160;
            case HERO -> d == Density.COMPACT ? 180 : 220;
        };
        // Example: MICRO at COMPACT gives 64; with a multiplier of 0.5 that is 32, which the floor
        // raises to 48.
        return Math.max(48, Math.round(base * p.layoutMultiplier()));
    }
}
