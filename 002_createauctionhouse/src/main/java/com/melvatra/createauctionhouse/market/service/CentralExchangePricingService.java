/*
 * Prices exchange items from their signed bank quantity, where more stock lowers the price. price,
 * unitPriceMills and livePriceMills check the enable and freeze flags, fall back to the base price
 * when they block, and otherwise call bankQuantityPriceMills. That method picks a fixed-delta or
 * compound-percent curve from the effective price mode and clamps the result to the item's min and
 * max in mills. dynamicPrice is a separate model that moves a current price toward a supply/demand
 * target with elasticity, a per-update step limit and smoothing.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangePricePoint;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

public final class CentralExchangePricingService {

    public static final double DEFAULT_ELASTICITY = 1.5D;

    public static final double DEFAULT_SMOOTHING = 0.35D;

    public static final double DEFAULT_MAX_CHANGE = 0.25D;

    public static final long DEFAULT_BASELINE = 1024L;

    /**
     * When blocked, returns the base spur clamped to min/max, where a non-positive min means 0 and
     * a non-positive max means no cap. The dynamic path uses default settings and truncates to
     * whole spur.
     */
    public long price(CentralExchangeItemState state, long signedQuantity, boolean dynamicPricingEnabled, double globalDeltaPerQty) {
        if (!dynamicPricingEnabled || !state.pricingSettings().enabled() || !state.enabled() || state.pricingSettings().freezeAllPrices()) {
            return clamp(state.basePriceSpur(), state.minPriceSpur() > 0L ? state.minPriceSpur() : 0L, state.maxPriceSpur() > 0L ? state.maxPriceSpur() : Long.MAX_VALUE);
        }
        double delta = perQuantityDelta(state, globalDeltaPerQty);
        return wholeSpurFromMills(bankQuantityPriceMills(state, signedQuantity, delta));
    }

    /**
     * Unlike price, the blocked path here returns base mills without any min/max clamp.
     */
    public long unitPriceMills(CentralExchangeItemState state, long signedQuantity, boolean dynamicPricingEnabled, double globalDeltaPerQty) {
        if (!dynamicPricingEnabled || !state.pricingSettings().enabled() || !state.enabled() || state.pricingSettings().freezeAllPrices()) {
            return SpurMoney.exchangePriceMills(state.basePriceSpur());
        }
        return bankQuantityPriceMills(state, signedQuantity, perQuantityDelta(state, globalDeltaPerQty));
    }

    /**
     * Returns 0 for a null state. On the dynamic path it uses the supplied settings, replaces a
     * non-positive result with base mills, and floors the result at 1 mill.
     */
    public static long livePriceMills(
            CentralExchangeItemState state,
            boolean dynamicPricingEnabled,
            DynamicPricingSettings dynamicPricing,
            CentralExchangeSettings global
    ) {
        if (state == null) {
            return 0L;
        }
        if (dynamicPricingEnabled && state.pricingSettings().enabled() && !state.pricingSettings().freezeAllPrices() && state.enabled()) {
            double globalDelta = dynamicPricing.sensitivity() > 0.0D ? dynamicPricing.sensitivity() : 0.001D;
            long mills = CentralExchangePricingService.bankQuantityPriceMills(
                    state,
                    state.signedCentralQuantity(),
                    CentralExchangePricingService.perQuantityDelta(state, globalDelta),
                    global
            );
            if (mills <= 0L) {
                mills = SpurMoney.exchangePriceMills(state.basePriceSpur());
            }
            return Math.max(1L, mills);
        }
        return SpurMoney.exchangePriceMills(state.basePriceSpur());
    }

    public static long bankQuantityPriceMills(CentralExchangeItemState state, long signedQuantity, double spurDeltaPerQty) {
        return bankQuantityPriceMills(state, signedQuantity, spurDeltaPerQty, CentralExchangeSettings.defaults());
    }

    /**
     * Min defaults to 1 mill. With no max set, the cap is max(min, base), so such an item never
     * prices above its base. For FIXED_DELTA, quantity 10, delta 0.5 and weight 1 give a price 5
     * spur below base, converted to mills. Both percent modes compound from baseMills.
     */
    public static long bankQuantityPriceMills(CentralExchangeItemState state, long signedQuantity, double spurDeltaPerQty, CentralExchangeSettings global) {
        long baseMills = SpurMoney.exchangePriceMills(state.basePriceSpur());
        long minMills = state.minPriceSpur() > 0L ? SpurMoney.exchangePriceMills(state.minPriceSpur()) : 1L;
        long maxMills = state.maxPriceSpur() > 0L ? Math.max(minMills, SpurMoney.exchangePriceMills(state.maxPriceSpur())) : Math.max(minMills, baseMills);
        if (maxMills < minMills) {
            maxMills = minMills;
        }
        ExchangePriceMode mode = state.effectivePriceMode(global);
        double value = state.effectivePriceDelta(global, spurDeltaPerQty);
        double weight = state.volatilityWeight() > 0.0D ? state.volatilityWeight() : 1.0D;
        long mills = switch (mode) {
            case FIXED_DELTA -> {
                // A non-positive delta becomes 0.001 spur per unit.
                double safeDelta = value > 0.0D ? value : 0.001D;
                yield baseMills - Math.round(signedQuantity * safeDelta * weight * SpurMoney.MILLS_PER_SPUR);
            }
            case PERCENT_OF_BASE, PERCENT_OF_CURRENT -> compoundPercentPriceMills(baseMills, signedQuantity, value, weight);
        };
        return SpurMoney.clampMills(mills, minMills, maxMills);
    }

    /**
     * Positive quantity gives base × (1 − step)^(q·w), and negative gives base × (1 +
     * step)^(|q|·w), with the step capped at 0.99. At base 1000 mills and 1% per unit, q = 10
     * gives ≈904 and q = −10 gives ≈1105. A non-positive or non-finite percent returns the base,
     * and a non-positive base returns 1.
     */
    static long compoundPercentPriceMills(long baseMills, long signedQuantity, double percentPerUnit, double weight) {
        if (baseMills <= 0L) {
            return 1L;
        }
        double pct = percentPerUnit / 100.0D;
        if (pct <= 0.0D || Double.isNaN(pct) || Double.isInfinite(pct)) {
            return baseMills;
        }
        double step = Math.min(pct, 0.99D);
        double safeWeight = weight > 0.0D ? weight : 1.0D;
        double exponent = signedQuantity * safeWeight;
        double logMultiplier;
        if (Math.abs(exponent) < 1.0E-12D) {
            logMultiplier = 0.0D;
        } else if (exponent > 0.0D) {
            logMultiplier = exponent * Math.log1p(-step);
        } else {
            logMultiplier = -exponent * Math.log1p(step);
        }
        // Floors the multiplier at 0.01, so a 1000-mill base never drops below 10 mills; there is
        // no matching upper cap.
        double multiplier = Math.exp(Math.max(Math.log(0.01D), logMultiplier));
        // A non-finite multiplier falls back to 1, which yields the base price.
        if (Double.isNaN(multiplier) || Double.isInfinite(multiplier)) {
            multiplier = 1.0D;
        }
        long scaled = Math.round(baseMills * multiplier);
        return Math.max(1L, scaled);
    }

    /**
     * Precedence is item sensitivity, then a positive global value, then 0.001.
     */
    public static double perQuantityDelta(CentralExchangeItemState state, double globalDeltaPerQty) {
        if (state.sensitivity() > 0.0D) {
            return state.sensitivity();
        }
        return globalDeltaPerQty > 0.0D ? globalDeltaPerQty : 0.001D;
    }

    /**
     * Integer division truncates, and non-positive input returns 0.
     */
    public static long wholeSpurFromMills(long mills) {
        if (mills <= 0L) {
            return 0L;
        }
        return Math.max(0L, mills / SpurMoney.MILLS_PER_SPUR);
    }

    public CentralExchangePricePoint point(CentralExchangeItemState state, long signedQuantity, boolean dynamicPricingEnabled, double globalDeltaPerQty) {
        return new CentralExchangePricePoint(signedQuantity, price(state, signedQuantity, dynamicPricingEnabled, globalDeltaPerQty));
    }

    /**
     * pressure = demand / max(1, supply), counting baselines and treating negatives as 0, and the
     * target is base × pressure^elasticity. With base and current 100, demand 20, supply 10,
     * elasticity 1, max change 0.25, smoothing 0.5 and bounds 1..1000: the target is 200, the step
     * limit brings it to 125, and smoothing brings it to 112.5, which rounds to 113.
     */
    public static long dynamicPrice(
            long current,
            long base,
            long min,
            long max,
            long recentSupply,
            long recentDemand,
            long baselineSupply,
            long baselineDemand,
            double elasticity,
            double smoothing,
            double maxChangePerUpdate
    ) {
        long supply = Math.max(0L, recentSupply) + Math.max(0L, baselineSupply);
        long demand = Math.max(0L, recentDemand) + Math.max(0L, baselineDemand);
        double pressure = (double) demand / Math.max(1L, supply);
        if (Double.isNaN(pressure) || Double.isInfinite(pressure)) {
            pressure = 1.0D;
        }

        double safeElasticity = clampDouble(elasticity, 0.0D, 4.0D);
        double target = base * Math.pow(Math.max(0.01D, pressure), safeElasticity);
        if (Double.isNaN(target) || Double.isInfinite(target)) {
            target = base;
        }

        long boundedTarget = clamp(Math.round(target), min, max);
        long limited = limitStep(current > 0L ? current : base, boundedTarget, maxChangePerUpdate, min, max);
        // A non-positive current is replaced by base, so the first update starts from base.
        long smoothed = Math.round((current > 0L ? current : base) + (limited - (current > 0L ? current : base)) * smoothing);
        return clamp(smoothed, Math.max(1L, min), max);
    }

    /**
     * The step is a fraction of current clamped to [0,1] but is always at least 1 unit. A
     * non-positive current jumps straight to the clamped target.
     */
    private static long limitStep(long current, long target, double maxChangePerUpdate, long min, long max) {
        if (current <= 0L) {
            return clamp(target, min, max);
        }
        long maxStep = Math.max(1L, Math.round(current * clampDouble(maxChangePerUpdate, 0.0D, 1.0D)));
        long delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return clamp(target, min, max);
        }
        return clamp(current + (delta > 0L ? maxStep : -maxStep), min, max);
    }

    /**
     * Swaps reversed bounds rather than failing.
     */
    private static long clamp(long value, long min, long max) {
        if (min > max) {
            long tmp = min;
            min = max;
            max = tmp;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Non-finite input returns min, so a NaN elasticity becomes 0 and the target equals base.
     */
    private static double clampDouble(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
