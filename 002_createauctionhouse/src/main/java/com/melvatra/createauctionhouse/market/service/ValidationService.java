/*
 * Guard checks that stop an operation by throwing MarketException. A disabled feature gives
 * FEATURE_DISABLED. Quantity, price and duration each go through MarketMath.positive with their
 * own error code, so callers can tell which input failed.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketMath;

public final class ValidationService {
    public void requireFeature(boolean enabled) {
        if (!enabled) {
            throw new MarketException(MarketErrorCode.FEATURE_DISABLED, "Feature disabled");
        }
    }

    public void requirePositiveQuantity(long quantity) {
        MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
    }

    public void requirePositivePrice(long price) {
        MarketMath.positive(price, MarketErrorCode.INVALID_PRICE);
    }

    public void requirePositiveDuration(long duration) {
        MarketMath.positive(duration, MarketErrorCode.INVALID_DURATION);
    }
}
