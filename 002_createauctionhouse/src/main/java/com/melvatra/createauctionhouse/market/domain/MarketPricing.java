/*
 * Static helpers that turn raw price input into per-unit mills and escrow totals, delegating the
 * arithmetic to SpurMoney.
 */
package com.melvatra.createauctionhouse.market.domain;

public final class MarketPricing {
    private MarketPricing() {}

    public static long unitMillsFromRaw(long rawMills, long quantity, boolean totalPriceModel) {
        if (rawMills <= 0L) {
            return 0L;
        }
        if (!totalPriceModel) {
            return rawMills;
        }
        long qty = Math.max(1L, quantity);
        // Total-price mode divides with a ceiling and a floor of 1: 1000 mills over 3 units gives
        // 334 per unit.
        return Math.max(1L, (rawMills + qty - 1L) / qty);
    }

    public static long escrowMills(long unitMills, long quantity) {
        return SpurMoney.multiplyMills(unitMills, quantity);
    }

    public static long ceilWholeSpurCharge(long mills) {
        return SpurMoney.ceilToWholeSpur(mills);
    }
}
