/*
 * Holds the central exchange's configuration together with the times of its last scheduled runs:
 * PTR reset, deferred payout, candle tick and demand synthesis. The record is immutable, so every
 * change goes through a with-method that copies all 26 components and replaces one. A caller that
 * moves a schedule forward reads a last*At value and writes the time back through the matching
 * with-method. The caller must then store the returned instance, or the update is lost. There are
 * two starting points: defaults(), and a ten-argument constructor that fills every pricing and
 * synthesis component with fixed values.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * The components are positional, so adding, removing or reordering one means editing every
 * constructor call in this file. There are seven such calls, and a swapped pair of same-typed
 * values compiles without any warning.
 */
public record CentralExchangeSettings(
        long candleIntervalSeconds,
        int supplyDemandWindowHours,
        boolean deferredSupplyPayoutEnabled,
        boolean unlimitedStorageEnabled,
        PtrSchedule ptrSchedule,
        int ptrCycleHours,
        long companyValueDivisor,
        long lastPtrResetAt,
        long lastDeferredPayoutAt,
        long lastCandleTickAt,
        ExchangePriceMode defaultPriceMode,
        double defaultPriceDeltaOrPercent,
        DemandSynthesisMode demandSynthesisMode,
        DemandSynthesisMode supplySynthesisMode,
        double demandMultiplier,
        double supplyMultiplier,
        boolean priceRespondToSyntheticTrading,
        double noiseMin,
        double noiseMax,
        int noiseIntervalSeconds,
        double trendDecay,
        double supplyDemandFeedback,
        double itemTickChance,
        double syntheticRandomMixChance,
        long lastDemandSynthesisTickAt,
        boolean manualInstantTradeEnabled
) {
    /**
     * Takes only the first ten components and fixes the rest. The price mode is PERCENT_OF_BASE
     * with 0.001, both synthesis modes are OFF and both multipliers are 1.0. Prices ignore
     * synthetic trading, noise runs from 0.0 to 1.0 every 300 s, trend decay is 0.5 and feedback
     * is 0.0. Item tick chance is 0.6, random mix is 0.4, the last synthesis tick is 0 and manual
     * instant trade is on. These noise values differ from defaults(), which uses 1.0 to 3.0 every
     * 60 s.
     */
    public CentralExchangeSettings(
            long candleIntervalSeconds,
            int supplyDemandWindowHours,
            boolean deferredSupplyPayoutEnabled,
            boolean unlimitedStorageEnabled,
            PtrSchedule ptrSchedule,
            int ptrCycleHours,
            long companyValueDivisor,
            long lastPtrResetAt,
            long lastDeferredPayoutAt,
            long lastCandleTickAt
    ) {
        this(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                deferredSupplyPayoutEnabled,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                lastPtrResetAt,
                lastDeferredPayoutAt,
                lastCandleTickAt,
                ExchangePriceMode.PERCENT_OF_BASE,
                0.001,
                DemandSynthesisMode.OFF,
                DemandSynthesisMode.OFF,
                1.0,
                1.0,
                false,
                0.0,
                1.0,
                300,
                0.5,
                0.0,
                0.6,
                0.4,
                0L,
                true
        );
    }

    /**
     * Gives a 300 s candle interval and a 12-hour supply/demand window, with deferred payout and
     * unlimited storage off. The PTR schedule is weekly with a 168-hour cycle (7 × 24), and the
     * company value divisor is 10,000. Every last-run timestamp starts at 0.
     */
    public static CentralExchangeSettings defaults() {
        return new CentralExchangeSettings(
                300L,
                12,
                false,
                false,
                PtrSchedule.WEEKLY,
                168,
                10_000L,
                0L,
                0L,
                0L,
                ExchangePriceMode.PERCENT_OF_BASE,
                0.001,
                DemandSynthesisMode.OFF,
                DemandSynthesisMode.OFF,
                1.0,
                1.0,
                false,
                1.0,
                3.0,
                60,
                0.5,
                0.0,
                0.6,
                0.4,
                0L,
                true
        );
    }

    /**
     * Returns the fallback unchanged, without clamping it, when the value is NaN or infinite. Any
     * finite value is clamped to the range 0 to 1, so 1.7 becomes 1.0, -0.2 becomes 0.0 and NaN
     * with fallback 0.6 gives 0.6. No constructor here calls it, so stored chance values are kept
     * as passed.
     */
    public static double clampChance(double value, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return fallback;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Returns a copy in which only lastPtrResetAt, the eighth component, is replaced.
     */
    public CentralExchangeSettings withLastPtrResetAt(long value) {
        return new CentralExchangeSettings(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                deferredSupplyPayoutEnabled,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                value,
                lastDeferredPayoutAt,
                lastCandleTickAt,
                defaultPriceMode,
                defaultPriceDeltaOrPercent,
                demandSynthesisMode,
                supplySynthesisMode,
                demandMultiplier,
                supplyMultiplier,
                priceRespondToSyntheticTrading,
                noiseMin,
                noiseMax,
                noiseIntervalSeconds,
                trendDecay,
                supplyDemandFeedback,
                itemTickChance,
                syntheticRandomMixChance,
                lastDemandSynthesisTickAt,
                manualInstantTradeEnabled
        );
    }

    /**
     * The only with-method that changes a setting rather than a timestamp; it replaces the third
     * component and keeps the rest.
     */
    public CentralExchangeSettings withDeferredSupplyPayoutEnabled(boolean value) {
        return new CentralExchangeSettings(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                value,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                lastPtrResetAt,
                lastDeferredPayoutAt,
                lastCandleTickAt,
                defaultPriceMode,
                defaultPriceDeltaOrPercent,
                demandSynthesisMode,
                supplySynthesisMode,
                demandMultiplier,
                supplyMultiplier,
                priceRespondToSyntheticTrading,
                noiseMin,
                noiseMax,
                noiseIntervalSeconds,
                trendDecay,
                supplyDemandFeedback,
                itemTickChance,
                syntheticRandomMixChance,
                lastDemandSynthesisTickAt,
                manualInstantTradeEnabled
        );
    }

    /**
     * Returns a copy in which only lastDeferredPayoutAt, the ninth component, is replaced.
     */
    public CentralExchangeSettings withLastDeferredPayoutAt(long value) {
        return new CentralExchangeSettings(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                deferredSupplyPayoutEnabled,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                lastPtrResetAt,
                value,
                lastCandleTickAt,
                defaultPriceMode,
                defaultPriceDeltaOrPercent,
                demandSynthesisMode,
                supplySynthesisMode,
                demandMultiplier,
                supplyMultiplier,
                priceRespondToSyntheticTrading,
                noiseMin,
                noiseMax,
                noiseIntervalSeconds,
                trendDecay,
                supplyDemandFeedback,
                itemTickChance,
                syntheticRandomMixChance,
                lastDemandSynthesisTickAt,
                manualInstantTradeEnabled
        );
    }

    /**
     * Returns a copy in which only lastCandleTickAt, the tenth component, is replaced.
     */
    public CentralExchangeSettings withLastCandleTickAt(long value) {
        return new CentralExchangeSettings(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                deferredSupplyPayoutEnabled,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                lastPtrResetAt,
                lastDeferredPayoutAt,
                value,
                defaultPriceMode,
                defaultPriceDeltaOrPercent,
                demandSynthesisMode,
                supplySynthesisMode,
                demandMultiplier,
                supplyMultiplier,
                priceRespondToSyntheticTrading,
                noiseMin,
                noiseMax,
                noiseIntervalSeconds,
                trendDecay,
                supplyDemandFeedback,
                itemTickChance,
                syntheticRandomMixChance,
                lastDemandSynthesisTickAt,
                manualInstantTradeEnabled
        );
    }

    /**
     * Returns a copy in which only lastDemandSynthesisTickAt, the second-to-last component, is
     * replaced.
     */
    public CentralExchangeSettings withLastDemandSynthesisTickAt(long value) {
        return new CentralExchangeSettings(
                candleIntervalSeconds,
                supplyDemandWindowHours,
                deferredSupplyPayoutEnabled,
                unlimitedStorageEnabled,
                ptrSchedule,
                ptrCycleHours,
                companyValueDivisor,
                lastPtrResetAt,
                lastDeferredPayoutAt,
                lastCandleTickAt,
                defaultPriceMode,
                defaultPriceDeltaOrPercent,
                demandSynthesisMode,
                supplySynthesisMode,
                demandMultiplier,
                supplyMultiplier,
                priceRespondToSyntheticTrading,
                noiseMin,
                noiseMax,
                noiseIntervalSeconds,
                trendDecay,
                supplyDemandFeedback,
                itemTickChance,
                syntheticRandomMixChance,
                value,
                manualInstantTradeEnabled
        );
    }
}
