package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

/**
 * Convenience {@link ChartWidget} for the pie / doughnut chart case: a single-series polar
 * chart built with {@link ChartModel#pie} and {@link ChartOptions#polarDefaults}.
 */
@Deprecated
public final class PieChartNode extends ChartWidget {

    /**
     * @param id     child node id
     * @param slices slice values
     * @param donut  {@code true} to render as a donut ring; {@code false} for a full pie
     */
    public PieChartNode(String id, float[] slices, boolean donut) {
        // Chart title is empty; styling comes entirely from the polar defaults for the chosen
        // shape.
        super(id, ChartModel.pie(Component.empty(), slices, donut), ChartOptions.polarDefaults(donut));
    }
}
