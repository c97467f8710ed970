/*
 * Builds candlestick bars from raw price samples and merges bars into wider buckets. Both bucket
 * and rebucket sort by timestamp and floor each timestamp to a multiple of the bucket width. They
 * keep one running bar, which is flushed whenever the bucket changes and once more at the end.
 * closeSeries reduces bars to one price each.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OhlcAggregator {

    private OhlcAggregator() {
    }

    /** Aggregates timestamped price samples ([ts, price, volume]) into OHLC bars for a bucket width in ms. */
    public static List<OhlcBar> bucket(List<long[]> samples, long bucketMs) {
        if (samples == null || samples.isEmpty() || bucketMs <= 0) {
            return List.of();
        }
        // Stream sorting is stable, so samples with equal timestamps keep their order and the last
        // of them sets the close.
        List<long[]> sorted = samples.stream()
                .sorted(Comparator.comparingLong(s -> s[0]))
                .toList();
        List<OhlcBar> bars = new ArrayList<>();
        long bucketStart = sorted.get(0)[0] / bucketMs * bucketMs;
        float open = 0;
        float high = 0;
        float low = Float.MAX_VALUE;
        float close = 0;
        float volume = 0;
        boolean has = false;

        for (long[] sample : sorted) {
            long ts = sample[0];
            // Price and volume arrive as longs and become floats, and a sample missing either
            // counts it as 0.
            float price = sample.length > 1 ? (float) sample[1] : 0f;
            float vol = sample.length > 2 ? (float) sample[2] : 0f;
            // Integer division truncates toward zero, so negative timestamps round up toward 0.
            // For bucketMs 60000, samples (0, 10), (30000, 12) and (61000, 9) give a bar at 0 with
            // open 10, high 12, low 10 and close 12, and a bar at 60000 with all four at 9.
            long bucket = ts / bucketMs * bucketMs;
            if (!has) {
                bucketStart = bucket;
                open = price;
                high = price;
                low = price;
                close = price;
                volume = vol;
                has = true;
                continue;
            }
            if (bucket != bucketStart) {
                // Low falls back to close only while it is above half of Float.MAX_VALUE, as its
                // starting value is.
                bars.add(new OhlcBar(bucketStart, open, high, low <= Float.MAX_VALUE / 2f ? low : close, close, volume));
                bucketStart = bucket;
                open = price;
                high = price;
                low = price;
                close = price;
                volume = vol;
            } else {
                high = Math.max(high, price);
                low = Math.min(low, price);
                close = price;
                volume += vol;
            }
        }
        if (has) {
            bars.add(new OhlcBar(bucketStart, open, high, low <= Float.MAX_VALUE / 2f ? low : close, close, volume));
        }
        return bars;
    }

    /**
     * One value per bar in input order: the close, or the open when the close is not positive.
     */
    public static float[] closeSeries(List<OhlcBar> bars) {
        float[] out = new float[bars.size()];
        for (int i = 0; i < bars.size(); i++) {
            out[i] = bars.get(i).closeOrOpen();
        }
        return out;
    }

    /** Re-buckets OHLC bars into wider candles. */
    public static List<OhlcBar> rebucket(List<OhlcBar> bars, long bucketMs) {
        if (bars == null || bars.isEmpty() || bucketMs <= 0) {
            return List.of();
        }
        List<OhlcBar> sorted = bars.stream()
                .sorted(Comparator.comparingLong(OhlcBar::timestamp))
                .toList();
        List<OhlcBar> merged = new ArrayList<>();
        long bucketStart = sorted.get(0).timestamp() / bucketMs * bucketMs;
        float open = 0;
        float high = 0;
        float low = Float.MAX_VALUE;
        float close = 0;
        float volume = 0;
        boolean has = false;

        for (OhlcBar bar : sorted) {
            // Merged candles take the first bar's open, the highest high, the lowest low, the last
            // close and the summed volume. Bars of 60000 ms at 0, 60000 and 120000, rebucketed at
            // 300000, become one bar at 0.
            long bucket = bar.timestamp() / bucketMs * bucketMs;
            if (!has) {
                bucketStart = bucket;
                open = bar.open();
                high = bar.high();
                low = bar.low();
                close = bar.close();
                volume = bar.volume();
                has = true;
                continue;
            }
            if (bucket != bucketStart) {
                merged.add(new OhlcBar(bucketStart, open, high, low <= Float.MAX_VALUE / 2f ? low : close, close, volume));
                bucketStart = bucket;
                open = bar.open();
                high = bar.high();
                low = bar.low();
                close = bar.close();
                volume = bar.volume();
            } else {
                high = Math.max(high, bar.high());
                low = Math.min(low, bar.low());
                close = bar.close();
                volume += bar.volume();
            }
        }
        if (has) {
            merged.add(new OhlcBar(bucketStart, open, high, low <= Float.MAX_VALUE / 2f ? low : close, close, volume));
        }
        return merged;
    }
}
