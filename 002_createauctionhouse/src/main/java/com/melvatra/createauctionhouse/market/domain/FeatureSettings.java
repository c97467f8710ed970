/*
 * Immutable set of on/off switches, one per market feature, plus a factory for the starting
 * configuration.
 */
package com.melvatra.createauctionhouse.market.domain;

public record FeatureSettings(
        boolean auctionsEnabled,
        boolean ordersEnabled,
        boolean serverShopEnabled,
        boolean serverSellEnabled,
        boolean centralExchangeEnabled,
        boolean dynamicPricingEnabled,
        boolean historyEnabled,
        boolean mailboxEnabled,
        boolean dailyRewardsEnabled,
        boolean numismaticsPhysicalCurrencyEnabled
) {
    public static FeatureSettings defaults() {
        // Defaults turn on every feature except the server shop and server sell.
        return new FeatureSettings(true, true, false, false, true, true, true, true, true, true);
    }
}
