/*
 * Configuration for dynamic price updates: interval, smoothing, step cap, multiplier bounds,
 * freeze and negative-stock defaults.
 */
package com.melvatra.createauctionhouse.market.domain;

public record DynamicPricingSettings(
        boolean enabled,
        long updateIntervalSeconds,
        double smoothingFactor,
        double maxPercentChangePerUpdate,
        double sensitivity,
        long defaultTargetStock,
        double minMultiplier,
        double maxMultiplier,
        boolean freezeAllPrices,
        boolean allowNegativeStockByDefault,
        long defaultNegativeStockLimit
) {
}
