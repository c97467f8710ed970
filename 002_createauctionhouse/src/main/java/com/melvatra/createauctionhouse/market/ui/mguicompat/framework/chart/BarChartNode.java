/*
 * Kept for old callers: wraps the values in an untitled bar model shown with default chart
 * options.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.network.chat.Component;

/**
 * Deprecated bar node — delegates to {@link ChartWidget}.
 */
@Deprecated
public final class BarChartNode extends ChartWidget {
	public BarChartNode(String id, float[] values, boolean stacked) {
		super(id, ChartModel.bar(Component.empty(), values), ChartOptions.defaults());
	}
}
