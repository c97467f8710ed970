/*
 * Wraps a spur amount, checked at construction by MarketMath.nonNegative with INVALID_PRICE as the
 * error code.
 */
package com.melvatra.createauctionhouse.market.domain;

public record MoneyAmount(long spur) {
    public MoneyAmount {
        MarketMath.nonNegative(spur, MarketErrorCode.INVALID_PRICE);
    }
}
