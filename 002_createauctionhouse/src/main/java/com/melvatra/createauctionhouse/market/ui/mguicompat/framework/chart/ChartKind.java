/*
 * Chart types; the interaction engine handles polar, BAR and STOCK_CANDLE separately.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public enum ChartKind {
   LINE,
   MULTI_LINE,
   BAR,
   PIE,
   DONUT,
   DUAL_AXIS,
   STOCK_LINE,
   STOCK_CANDLE,
   EMPTY
}
