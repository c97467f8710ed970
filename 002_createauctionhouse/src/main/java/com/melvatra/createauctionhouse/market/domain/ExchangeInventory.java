/*
 * Read-only view of an exchange item's stock, supply/demand volumes and last price, built from a
 * central exchange item state.
 */
package com.melvatra.createauctionhouse.market.domain;

public record ExchangeInventory(
        MarketItemKey itemKey,
        long stock,
        long dailySupplyVolume,
        long dailyDemandVolume,
        long rollingSupplyVolume,
        long rollingDemandVolume,
        long lastPriceSpur,
        long lastUpdatedAt
) {
    /**
     * Keys the item as "EXACT" with an empty third part and takes stock from the signed central
     * quantity. The daily volumes come from the recent supplied and demanded totals, and the
     * rolling volumes from the lifetime totals.
     */
    public static ExchangeInventory fromState(CentralExchangeItemState state) {
        return new ExchangeInventory(
                new MarketItemKey(state.itemId(), "EXACT", ""),
                state.signedCentralQuantity(),
                state.recentSupplied(),
                state.recentDemanded(),
                state.totalSuppliedLifetime(),
                state.totalDemandedLifetime(),
                state.currentPriceSpur(),
                state.lastUpdatedAt()
        );
    }
}
