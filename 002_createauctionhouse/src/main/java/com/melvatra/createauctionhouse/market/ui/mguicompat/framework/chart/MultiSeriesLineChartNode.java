/*
 * Deprecated widget that wraps each float array as a left-axis line series named "Series 1",
 * "Series 2" and so on, with default options.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

@Deprecated
public final class MultiSeriesLineChartNode extends ChartWidget {

    public MultiSeriesLineChartNode(String id, float[][] series) {
        super(id, ChartModel.multiLine(Component.empty(), fromArrays(series)), ChartOptions.defaults());
    }

    private static List<ChartSeries> fromArrays(float[][] arrays) {
        List<ChartSeries> list = new ArrayList<>();
        for (int i = 0; i < arrays.length; i++) {
            // Each series gets its position in the input as the last argument.
            list.add(ChartSeries.indexed("Series " + (i + 1), arrays[i], ChartAxisSide.LEFT, i));
        }
        return list;
    }
}
