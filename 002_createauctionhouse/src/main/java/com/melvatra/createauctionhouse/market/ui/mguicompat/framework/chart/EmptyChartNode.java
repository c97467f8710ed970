/*
 * Deprecated widget holding an empty, untitled chart model with default options.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

@Deprecated
public final class EmptyChartNode extends ChartWidget {

    public EmptyChartNode(String id) {
        super(id, ChartModel.empty(Component.empty()), ChartOptions.defaults());
    }
}
