/*
 * Describes a chart by id and title, one of ten chart types, and flags for compact size and legend
 * display.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

public record ChartDescriptor(String id, Component title, ChartDescriptor.ChartType type, boolean compact,
		boolean showLegend) implements Descriptor {
	public enum ChartType {
		LINE, SMOOTH_LINE, AREA, STACKED_AREA, BAR, STACKED_BAR, PIE, DONUT, SPARKLINE, METRIC_CARD
	}
}
