/*
 * Groups the sub-rectangles of a chart widget (title, legend, plot, tooltip clamp area) with the
 * widths of its left, right and bottom gutters.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

/** Layout regions for a full chart widget. */
public record ChartRegions(
        Bounds full,
        Bounds title,
        Bounds legend,
        Bounds plot,
        Bounds tooltipClamp,
        int leftGutter,
        int rightGutter,
        int bottomGutter
) {
    /**
     * Every inner region is empty and the gutters are zero, while tooltips stay clamped to the
     * full box.
     */
    public static ChartRegions empty(Bounds full) {
        return new ChartRegions(full, Bounds.EMPTY, Bounds.EMPTY, Bounds.EMPTY, full, 0, 0, 0);
    }
}
