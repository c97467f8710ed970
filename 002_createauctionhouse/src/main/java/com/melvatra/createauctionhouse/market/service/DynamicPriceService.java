/*
 * Works out the next Central Exchange price for an item from its stored state plus pending supply
 * and demand changes. If the caller's flag, the item, or its pricing settings turn dynamic pricing
 * off, or prices are frozen, it only clamps the current price into the min to max range. Otherwise
 * it passes the work to CentralExchangePricingService.dynamicPrice and supplies defaults for
 * tuning values that are not positive.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;

public final class DynamicPriceService {
    private final CentralExchangePricingService pricingService;

    public DynamicPriceService(CentralExchangePricingService pricingService) {
        this.pricingService = pricingService;
    }

    public long nextPrice(CentralExchangeItemState state, long supplyDelta, long demandDelta, boolean dynamicEnabled) {
        if (!dynamicEnabled || !state.enabled() || !state.pricingSettings().enabled()
                || state.pricingSettings().freezeAllPrices()) {
            // Example: current 150, min 10, max 120 gives 120, so a frozen price still respects
            // bounds that were changed later.
            return clamp(state.currentPriceSpur(), state.minPriceSpur(), state.maxPriceSpur());
        }
        // Supply and demand totals are floored at 0, so a delta larger than the recent count never
        // passes a negative value. Smoothing and max change get their defaults first and are then
        // held to 0 to 1.
        return CentralExchangePricingService.dynamicPrice(
                state.currentPriceSpur(),
                state.basePriceSpur(),
                state.minPriceSpur(),
                state.maxPriceSpur(),
                Math.max(0, state.recentSupplied() + supplyDelta),
                Math.max(0, state.recentDemanded() + demandDelta),
                CentralExchangePricingService.DEFAULT_BASELINE,
                CentralExchangePricingService.DEFAULT_BASELINE,
                state.sensitivity() > 0 ? state.sensitivity() : CentralExchangePricingService.DEFAULT_ELASTICITY,
                clamp(state.smoothingFactor() > 0 ? state.smoothingFactor() : CentralExchangePricingService.DEFAULT_SMOOTHING),
                clamp(state.maxChangePerUpdate() > 0 ? state.maxChangePerUpdate() : CentralExchangePricingService.DEFAULT_MAX_CHANGE));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value) {
        // NaN or infinite inputs return 0.35; other values are held to 0 to 1, so 1.4 becomes 1.0.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0.35D;
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
