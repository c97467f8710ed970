/*
 * Catalogue of line-art icon glyphs. Each constant draws itself by handing the painter to
 * UiIconArt, and the static counts size the glyph set and its weight variants.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon;

public enum UiIcon {
    CHART_LINE,
    CHART_BAR,
    CHART_PIE,
    GAUGE,
    METRIC_CARD,
    THROUGHPUT,
    TREND_UP,
    TREND_DOWN,
    CLOCK,
    CALENDAR,
    FILTER,
    SEARCH,
    SETTINGS,
    ALERT,
    INFO,
    SERVER,
    NETWORK,
    DATABASE,
    POWER,
    TEMPERATURE,
    PERCENT,
    TARGET,
    ACTIVITY,
    LATENCY,
    LAYERS,
    CPU,
    MEMORY,
    DISK,
    SIGNAL,
    SECURITY,
    SYNC,
    BALANCE;

    public void paint(LineIconPainter painter) {
        UiIconArt.paint(this, painter);
    }

    public static int glyphCount() {
        return values().length;
    }

    public static int variantCount() {
        // With 32 constants and two weights this returns 64.
        return glyphCount() * UiIconWeight.values().length;
    }
}
