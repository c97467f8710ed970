/*
 * Builds new CentralExchangeItemState values that differ from a source in one group of fields,
 * since the record is immutable and has no with-methods of its own. Each helper calls the
 * 33-argument canonical constructor, so catalogKind, priceMode and the other components the short
 * constructor would default pass through as stored. The helpers cover trade and synthetic-flow
 * updates, daily and full metric resets, and single-field setters; only some of them stamp
 * lastUpdatedAt with System.currentTimeMillis(). None validates or clamps its inputs, and object
 * components such as displayStack and pricingSettings are passed on as the same references.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * Copy-with helpers for {@link CentralExchangeItemState}.
 */
public final class CentralExchangeItemStates {

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private CentralExchangeItemStates() {
    }

    /**
     * The result is equal to the source by record equality but is a different instance, and its
     * object components are the same references as the source's.
     */
    public static CentralExchangeItemState copy(CentralExchangeItemState source) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /**
     * Replaces only lastSyntheticNoiseSide, mapping null to NONE so this path never stores a null
     * side. lastUpdatedAt keeps the source's value.
     */
    public static CentralExchangeItemState withLastSyntheticNoiseSide(CentralExchangeItemState source, SyntheticTickSide side) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            side == null ? SyntheticTickSide.NONE : side,
            source.catalogKind()
        );
    }

    /**
     * Replaces the price bounds and the stock level together and stamps lastUpdatedAt with the
     * current time. currentPriceSpur is carried over and this helper does not move it: a current
     * price of 150 with a new max of 120 keeps 150.
     */
    public static CentralExchangeItemState withBankFields(
        CentralExchangeItemState source,
        long basePriceSpur,
        long minPriceSpur,
        long maxPriceSpur,
        long signedCentralQuantity
    ) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            basePriceSpur,
            minPriceSpur,
            maxPriceSpur,
            source.currentPriceSpur(),
            signedCentralQuantity,
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            System.currentTimeMillis(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /**
     * Changes only buyEnabled; timestamps, counters and sellEnabled are left as they were.
     */
    public static CentralExchangeItemState withBuyEnabled(CentralExchangeItemState source, boolean buyEnabled) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            buyEnabled,
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /**
     * Sets catalogKind explicitly without consulting ExchangeCatalogKindDetector, and a null kind
     * is stored as given.
     */
    public static CentralExchangeItemState withCatalogKind(CentralExchangeItemState source, ExchangeCatalogKind kind) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            kind
        );
    }

    /**
     * Sets the current price without clamping it to the min/max range and without updating
     * lastUpdatedAt.
     */
    public static CentralExchangeItemState withCurrentPrice(CentralExchangeItemState source, long currentPriceSpur) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            currentPriceSpur,
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /**
     * Zeros recentSupplied, recentDemanded and the player and synthetic windows, clears the noise
     * side to NONE and stamps the current time. Lifetime totals, stock and current price survive,
     * so a price built up during the day is not undone here.
     */
    public static CentralExchangeItemState withDailyVolumeReset(CentralExchangeItemState source) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            0L,
            0L,
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            System.currentTimeMillis(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            0L,
            0L,
            0L,
            SyntheticTickSide.NONE,
            source.catalogKind()
        );
    }

    /**
     * Returns the current price to basePriceSpur, sets stock and all eight flow and money counters
     * to zero, empties the windows and sets the noise side to NONE. Example: base 100, current 180
     * and stock -40 become current 100 and stock 0. Bounds, target stock, tuning values, flags,
     * pricing settings, mode and catalog kind are kept, and lastUpdatedAt is set to the current
     * time.
     */
    public static CentralExchangeItemState withMetricsCleared(CentralExchangeItemState source) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.basePriceSpur(),
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            System.currentTimeMillis(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            0L,
            0L,
            0L,
            SyntheticTickSide.NONE,
            source.catalogKind()
        );
    }

    /**
     * Replaces both synthetic windows outright rather than adding to them, and leaves stock and
     * lastUpdatedAt untouched.
     */
    public static CentralExchangeItemState withSyntheticWindows(
        CentralExchangeItemState source,
        long windowSyntheticDemand,
        long windowSyntheticSupply
    ) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity(),
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            windowSyntheticDemand,
            windowSyntheticSupply,
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /**
     * Moves stock by a signed delta and replaces both synthetic windows in one step. Example:
     * stock -5 with signedStockDelta 12 gives 7. The sum is plain long addition, which wraps on
     * overflow, and allowNegativeStock and negativeStockLimit are not consulted here.
     */
    public static CentralExchangeItemState withSyntheticFlow(
        CentralExchangeItemState source,
        long signedStockDelta,
        long windowSyntheticDemand,
        long windowSyntheticSupply
    ) {
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            source.currentPriceSpur(),
            source.signedCentralQuantity() + signedStockDelta,
            source.totalSuppliedLifetime(),
            source.totalDemandedLifetime(),
            source.recentSupplied(),
            source.recentDemanded(),
            source.totalSyntheticQuantityLifetime(),
            source.totalPayoutSpur(),
            source.totalDemandSpendSpur(),
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            source.lastUpdatedAt(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand(),
            windowSyntheticDemand,
            windowSyntheticSupply,
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }

    /** Sets stock to {@code signedCentralQuantity} outright; new code should prefer {@link #withSyntheticFlow}. */
    @Deprecated
    public static CentralExchangeItemState withSyntheticTrade(
        CentralExchangeItemState source,
        long signedCentralQuantity,
        long windowSyntheticDemand,
        long windowSyntheticSupply
    ) {
        // Turns the absolute target into a delta so that withSyntheticFlow lands exactly on it: a
        // target of 20 with current stock 7 passes 13, and 7 + 13 = 20.
        return withSyntheticFlow(
            source,
            signedCentralQuantity - source.signedCentralQuantity(),
            windowSyntheticDemand,
            windowSyntheticSupply
        );
    }

    /**
     * Applies one trade: signedQty is the new absolute stock, not a delta, while the supplied,
     * demanded, payout and spend values are increments. suppliedDelta goes into lifetime and
     * recent supply, and demandedDelta into lifetime demand, recent demand and windowPlayerDemand.
     * The new price replaces the old one and lastUpdatedAt is set to the current time.
     */
    public static CentralExchangeItemState withTradeDeltas(
        CentralExchangeItemState source,
        long signedQty,
        long currentPriceSpur,
        long suppliedDelta,
        long demandedDelta,
        long payoutDelta,
        long spendDelta
    ) {
        // Worked example for totalSyntheticQuantityLifetime: a previous 3 with signedQty -10 gives
        // max(3, 10) = 10. A later signedQty of 5 gives min(0, 5) = 0, so the value stays 10; this
        // helper never lowers it.
        return new CentralExchangeItemState(
            source.itemId(),
            source.displayStack(),
            source.basePriceSpur(),
            source.minPriceSpur(),
            source.maxPriceSpur(),
            currentPriceSpur,
            signedQty,
            source.totalSuppliedLifetime() + suppliedDelta,
            source.totalDemandedLifetime() + demandedDelta,
            source.recentSupplied() + suppliedDelta,
            source.recentDemanded() + demandedDelta,
            // high-water mark of how far the stock has gone negative
            Math.max(source.totalSyntheticQuantityLifetime(), Math.abs(Math.min(0L, signedQty))),
            source.totalPayoutSpur() + payoutDelta,
            source.totalDemandSpendSpur() + spendDelta,
            source.targetStock(),
            source.sensitivity(),
            source.maxChangePerUpdate(),
            source.smoothingFactor(),
            source.buyEnabled(),
            source.sellEnabled(),
            source.allowNegativeStock(),
            source.negativeStockLimit(),
            System.currentTimeMillis(),
            source.pricingSettings(),
            source.enabled(),
            source.priceMode(),
            source.priceDeltaOrPercent(),
            source.volatilityWeight(),
            source.windowPlayerDemand() + demandedDelta,
            source.windowSyntheticDemand(),
            source.windowSyntheticSupply(),
            source.lastSyntheticNoiseSide(),
            source.catalogKind()
        );
    }
}
