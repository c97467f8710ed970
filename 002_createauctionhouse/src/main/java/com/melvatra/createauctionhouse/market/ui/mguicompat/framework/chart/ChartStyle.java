/*
 * Record of the colours a chart draws with, built from ThemeTokens. from copies most entries
 * straight from the chart theme tokens and derives the rest by applying an alpha through
 * withAlpha. seriesDimAlpha is fixed at 0.42 and fades series colours for the dimmed state. Series
 * colours are not stored here; they are looked up in the theme by index on each call.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

public record ChartStyle(
    int background,
    int grid,
    int axis,
    int text,
    int mutedText,
    int tooltipBackground,
    int tooltipBorder,
    int hoverGuide,
    int pointMarkerFill,
    int pointMarkerRing,
    int inactiveVeil,
    int inactiveBarVeil,
    int barHighlightOverlay,
    int legendHighlightBg,
    int sliceStroke,
    float seriesDimAlpha
) {
    /**
     * The derived entries are: the point marker ring at 35% of the marker colour, the two veils at
     * 35% and 22% of the theme background, the bar highlight at white 18%, and the legend
     * highlight at accent 15%.
     */
    public static ChartStyle from(ThemeTokens theme) {
        return new ChartStyle(
            theme.chartBackground(),
            theme.chartGrid(),
            theme.chartAxis(),
            theme.chartText(),
            theme.chartMutedText(),
            theme.chartTooltipBackground(),
            theme.chartTooltipBorder(),
            theme.chartHoverGuide(),
            theme.chartPointMarker(),
            ThemeTokens.withAlpha(theme.chartPointMarker(), 0.35F),
            ThemeTokens.withAlpha(theme.background(), 0.35F),
            ThemeTokens.withAlpha(theme.background(), 0.22F),
            ThemeTokens.withAlpha(0xFFFFFFFF, 0.18F),
            ThemeTokens.withAlpha(theme.accent(), 0.15F),
            theme.accent(),
            0.42F
        );
    }

    public int seriesColor(ThemeTokens theme, int index) {
        return theme.chartColor(index);
    }

    /**
     * Applies seriesDimAlpha to the theme's colour for this index.
     */
    public int seriesColorDimmed(ThemeTokens theme, int index) {
        return ThemeTokens.withAlpha(theme.chartColor(index), seriesDimAlpha);
    }
}
