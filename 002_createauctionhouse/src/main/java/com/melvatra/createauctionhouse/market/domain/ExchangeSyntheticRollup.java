/*
 * Running synthetic demand and supply totals for one window; empty() opens a window at a given
 * start with both totals at zero.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * Rolling synthetic supply/demand totals since {@code windowStartMs}.
 */
public record ExchangeSyntheticRollup(
        long windowStartMs,
        long demandQty,
        long supplyQty
) {
    /**
     * Starts a window at the given time with both quantities set to zero.
     */
    public static ExchangeSyntheticRollup empty(long windowStartMs) {
        return new ExchangeSyntheticRollup(windowStartMs, 0L, 0L);
    }
}
