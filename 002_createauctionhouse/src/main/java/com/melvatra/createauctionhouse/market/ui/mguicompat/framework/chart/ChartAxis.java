/*
 * Immutable axis settings: defaults gives a visible axis on the given side with an empty label,
 * NaN min and max and five ticks, while hidden uses side NONE and zero ticks.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/**
 * Axis definition for a chart.
 */
public record ChartAxis(
	boolean visible,
	ChartAxisSide side,
	String label,
	double min,
	double max,
	int tickCount
) {
	public static ChartAxis defaults(ChartAxisSide side) {
		return new ChartAxis(true, side, "", Double.NaN, Double.NaN, 5);
	}

	public static ChartAxis hidden() {
		return new ChartAxis(false, ChartAxisSide.NONE, "", Double.NaN, Double.NaN, 0);
	}

	public ChartAxis withLabel(String label) {
		return new ChartAxis(visible, side, label, min, max, tickCount);
	}
}
