package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for deriving a close-price line and an OHLC series from raw data sources.
 *
 * <p>Primary responsibilities:
 * <ul>
 *   <li>Delegates close-series extraction to {@link OhlcAggregator}.
 *   <li>Synthesises a minimal OHLC series from a price line when no bar data is available.
 *   <li>Blends in a live "right-now" close price that may be newer than the last aggregated bar.
 * </ul>
 */
public final class OhlcSeries {

    private OhlcSeries() {}

    /**
     * Extracts the close price from each bar to form a polyline series.
     *
     * @return float array of close prices in the same order as {@code bars};
     *         empty array if {@code bars} is null or empty
     */
    public static float[] closeLine(List<OhlcBar> bars) {
        if (bars == null || bars.isEmpty()) return new float[0];
        return OhlcAggregator.closeSeries(bars);
    }

    /**
     * Builds the bars for a stock chart: the given OHLC bars, or bars synthesised from the price
     * line (one per minute) when none are available, with the live close applied to the last bar.
     */
    public static List<OhlcBar> forStockChart(
            List<OhlcBar> ohlcBars,
            float[] linePrices,
            float liveClose,
            long nowMs
    ) {
        // Copies the caller's bars so later replacement of the last bar never mutates the input
        // list.
        List<OhlcBar> base = ohlcBars != null && !ohlcBars.isEmpty()
                ? new ArrayList<>(ohlcBars)
                : syntheticFromLine(linePrices, 60_000L, nowMs, liveClose);
        return withLiveClose(base, liveClose, nowMs);
    }

    /**
     * Places one flat bar per price, oldest first, ending one step before anchorNow; with 3
     * prices, step 60000 and anchor 1000000, timestamps are 820000, 880000, 940000.
     */
    public static List<OhlcBar> syntheticFromLine(float[] prices, long stepMs, long anchorNow, float fallbackLive) {
        if (prices == null || prices.length == 0) {
            // With no prices, a single flat bar at the live price stands in, unless that price is
            // not positive.
            if (fallbackLive <= 0f) return List.of();
            return List.of(new OhlcBar(anchorNow, fallbackLive, fallbackLive, fallbackLive, fallbackLive, 0f));
        }
        // A step of zero or less is raised to 1 ms so timestamps stay strictly increasing.
        long step = Math.max(1L, stepMs);
        List<OhlcBar> synthetic = new ArrayList<>(prices.length);
        for (int i = 0; i < prices.length; i++) {
            float p = prices[i];
            // The index math is int times long, so it is done in long and cannot overflow int.
            synthetic.add(new OhlcBar(anchorNow - (prices.length - i) * step, p, p, p, p, 0f));
        }
        return synthetic;
    }

    public static List<OhlcBar> withLiveClose(List<OhlcBar> bars, float liveClose, long nowMs) {
        // A non-positive live close leaves the bars untouched and returns the same list instance,
        // not a copy.
        if (bars == null || bars.isEmpty() || liveClose <= 0f) return bars == null ? List.of() : bars;
        List<OhlcBar> out = new ArrayList<>(bars);
        OhlcBar last = out.get(out.size() - 1);
        // Keep the last bar's open, falling back to its close when the open is unset.
        float openTail = last.open() > 0f ? last.open() : last.close();
        // High and low are rebuilt from only the open and live close, so earlier extremes of the
        // last bar are dropped.
        float high = Math.max(openTail, liveClose);
        float low = Math.min(openTail, liveClose);
        // The last bar is restamped to nowMs, replacing its original timestamp.
        out.set(out.size() - 1, new OhlcBar(nowMs, openTail, high, low, liveClose, last.volume()));
        return out;
    }
}
