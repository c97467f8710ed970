/*
 * One item's exchange reading at a timestamp and timeframe, with prices, real and synthetic
 * supply/demand deltas, and volume.
 */
package com.melvatra.createauctionhouse.market.domain;

public record CentralExchangeSnapshot(
        long timestamp,
        String itemId,
        String timeframe,
        long signedCentralQuantity,
        long currentPriceSpur,
        long basePriceSpur,
        long suppliedDelta,
        long demandedDelta,
        long syntheticDemandDelta,
        long syntheticSupplyDelta,
        long syntheticDelta,
        long volumeSpur
) {
}
