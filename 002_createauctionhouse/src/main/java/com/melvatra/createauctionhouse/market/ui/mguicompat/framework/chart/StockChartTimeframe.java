package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

/**
 * Candle width of the stock chart. Bars finer than the bucket are merged into it; ALL has no
 * bucket and shows the recorded bars as they are. Declaration order is the dropdown order.
 */
public enum StockChartTimeframe {
    /**
     * Widths in milliseconds: M5 is 300,000, H4 is 14,400,000 and D1 is 86,400,000.
     */
    M1("1m", 60_000L),
    M5("5m", 5 * 60_000L),
    M15("15m", 15 * 60_000L),
    H1("1h", 60 * 60_000L),
    H4("4h", 4 * 60 * 60_000L),
    D1("1d", 24 * 60 * 60_000L),
    /**
     * ALL's width of 0 means no bucketing; anything dividing by bucketMs must handle it
     * separately.
     */
    ALL("All", 0L);

    private final String label;
    private final long bucketMs;

    StockChartTimeframe(String label, long bucketMs) {
        this.label = label;
        this.bucketMs = bucketMs;
    }

    public String label() {
        return label;
    }

    /** Bucket width in milliseconds; 0 keeps the source bars. */
    public long bucketMs() {
        return bucketMs;
    }

    /** Labels in declaration order, so a dropdown index maps straight onto values(). */
    public static String[] labels() {
        // Index i of the dropdown is values()[i].
        StockChartTimeframe[] values = values();
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].label;
        }
        return out;
    }
}
