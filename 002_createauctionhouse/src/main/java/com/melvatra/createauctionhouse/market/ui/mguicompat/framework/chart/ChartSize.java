/*
 * Names four chart size steps, smallest to largest, that ChartSizingPolicy turns into a pixel
 * size.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public enum ChartSize {
    MICRO,
    SMALL,
    MEDIUM,
    HERO
}
