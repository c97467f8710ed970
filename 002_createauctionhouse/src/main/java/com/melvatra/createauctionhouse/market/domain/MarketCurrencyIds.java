/*
 * Holds the item id string used for the spur currency and cannot be instantiated.
 */
package com.melvatra.createauctionhouse.market.domain;

public final class MarketCurrencyIds {
    public static final String SPUR_ITEM = "numismatics:spur";

    private MarketCurrencyIds() {
    }
}
