package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/** How the stock chart draws its bars. Declaration order is the dropdown order. */
public enum StockChartDisplayMode {
    CANDLE("Candles"),
    LINE("Line");

    private final String label;

    StockChartDisplayMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** Labels in declaration order, so a dropdown index maps straight onto values(). */
    public static String[] labels() {
        // Index i of the dropdown is values()[i].
        StockChartDisplayMode[] values = values();
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].label;
        }
        return out;
    }
}
