/*
 * Deprecated single-line chart widget built from one float array with an optional title.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

@Deprecated
public final class LineChartNode extends ChartWidget {

    public LineChartNode(String id, float[] series, boolean smooth) {
        this(id, Component.empty(), series, smooth);
    }

    public LineChartNode(String id, Component title, float[] series, boolean smooth) {
        // Smoothing on uses default options; off builds options with smoothLines disabled.
        super(id, ChartModel.line(title, series), smooth ? ChartOptions.defaults()
                : ChartOptions.builder().smoothLines(false).build());
    }
}
