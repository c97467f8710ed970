/*
 * Holds immutable tooltip settings: the anchor mode and whether a connector line is drawn from the
 * tooltip to the anchor. defaults gives DATA_POINT with no connector, and the with methods return
 * changed copies.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public final class ChartTooltipOptions {
    private final ChartTooltipAnchorMode anchorMode;
    private final boolean connector;

    public ChartTooltipOptions(ChartTooltipAnchorMode anchorMode, boolean connector) {
        this.anchorMode = anchorMode;
        this.connector = connector;
    }

    public static ChartTooltipOptions defaults() {
        return new ChartTooltipOptions(ChartTooltipAnchorMode.DATA_POINT, false);
    }

    public ChartTooltipAnchorMode anchorMode() {
        return anchorMode;
    }

    public boolean connector() {
        return connector;
    }

    /**
     * Returns a new instance and leaves this one unchanged, so shared default options are safe to
     * derive from.
     */
    public ChartTooltipOptions withConnector(boolean enabled) {
        return new ChartTooltipOptions(anchorMode, enabled);
    }

    public ChartTooltipOptions withAnchorMode(ChartTooltipAnchorMode mode) {
        return new ChartTooltipOptions(mode, connector);
    }
}
