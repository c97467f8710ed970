package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.Arrays;
import java.util.List;

/** Simple moving average of close prices for {@code STOCK} charts. */
public final class StockChartMovingAverage {

    public static final int DEFAULT_PERIOD = 14;

    private StockChartMovingAverage() {}

    /**
     * Computes SMA(close). Indices {@code i < period - 1} are {@link Float#NaN}.
     *
     * @return array length {@code bars.size()} (empty if bars empty)
     */
    public static float[] simpleCloseMa(List<OhlcBar> bars, int period) {
        // Returns length 0 rather than a NaN array when there are no bars.
        if (bars == null || bars.isEmpty()) return new float[0];
        // A period below 1 is treated as 1, which makes the average equal each bar's value.
        int p = Math.max(1, period);
        float[] out = new float[bars.size()];
        Arrays.fill(out, Float.NaN);
        // The running sum is kept in double to limit drift from repeated add and subtract over
        // long series.
        double sum = 0;
        for (int i = 0; i < bars.size(); i++) {
            sum += bars.get(i).closeOrOpen();
            // Drops the bar leaving the window; with p 3 at i 3, bar 0 is removed, so the sum
            // covers bars 1..3.
            if (i >= p) sum -= bars.get(i - p).closeOrOpen();
            if (i >= p - 1) out[i] = (float) (sum / p);
        }
        return out;
    }
}
