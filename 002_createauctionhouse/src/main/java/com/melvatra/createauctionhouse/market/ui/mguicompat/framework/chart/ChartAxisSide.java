package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/**
 * Which axis side a series binds to.
 */
public enum ChartAxisSide {
	/**
	 * NONE is used by hidden axes.
	 */
	LEFT,
	RIGHT,
	NONE
}
