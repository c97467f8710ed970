package com.melvatra.createauctionhouse.market.domain;

/**
 * OHLCV candle for an exchange series (item or company).
 */
public record ExchangeOhlcvCandle(
        long timestamp,
        String symbol,
        String seriesKind,
        long openMills,
        long highMills,
        long lowMills,
        long closeMills,
        long volumeQty
) {
    /**
     * Values for seriesKind.
     */
    public static final String KIND_ITEM = "item";
    public static final String KIND_COMPANY = "company";
}
