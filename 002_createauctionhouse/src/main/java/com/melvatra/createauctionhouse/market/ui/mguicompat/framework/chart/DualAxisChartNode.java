/*
 * Deprecated widget that charts two float arrays on a dual-axis model with an empty title and
 * default options.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

@Deprecated
public final class DualAxisChartNode extends ChartWidget {

    public DualAxisChartNode(String id, float[] left, float[] right) {
        // "Left" goes on the left axis with index 0, "Right" on the right axis with index 1.
        super(id, ChartModel.dualAxis(Component.empty(),
                ChartSeries.indexed("Left", left, ChartAxisSide.LEFT, 0),
                ChartSeries.indexed("Right", right, ChartAxisSide.RIGHT, 1)), ChartOptions.defaults());
    }
}
