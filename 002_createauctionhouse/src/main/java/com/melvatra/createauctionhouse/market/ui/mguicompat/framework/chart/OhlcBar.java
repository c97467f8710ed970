/*
 * One candle; closeOrOpen falls back to open when close is zero or negative.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

public record OhlcBar(long timestamp, float open, float high, float low, float close, float volume) {

    public float closeOrOpen() {
        return close > 0f ? close : open;
    }
}
