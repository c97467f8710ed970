/*
 * Chooses where a tooltip attaches; a connector is drawn only in DATA_POINT mode, which is the
 * only value.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public enum ChartTooltipAnchorMode {
    DATA_POINT
}
