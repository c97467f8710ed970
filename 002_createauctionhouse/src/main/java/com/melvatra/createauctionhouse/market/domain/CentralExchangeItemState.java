/*
 * Holds the full per-item state of the central exchange as an immutable record: price bounds and
 * current price in spur, signed stock, lifetime and recent flow counters, synthetic-trade windows,
 * tuning values and flags. The 25-argument constructor fills the other eight components with
 * defaults and detects the catalog kind from the item id. effectivePriceMode and
 * effectivePriceDelta work out how far price moves per demand unit. They put per-item values ahead
 * of a CentralExchangeSettings passed in, with fixed fallbacks when both are unset.
 */
package com.melvatra.createauctionhouse.market.domain;

import com.melvatra.createauctionhouse.market.service.ExchangeCatalogKindDetector;

public record CentralExchangeItemState(
    String itemId,
    StoredItemStack displayStack,
    long basePriceSpur,
    long minPriceSpur,
    long maxPriceSpur,
    long currentPriceSpur,
    long signedCentralQuantity,
    long totalSuppliedLifetime,
    long totalDemandedLifetime,
    long recentSupplied,
    long recentDemanded,
    long totalSyntheticQuantityLifetime,
    long totalPayoutSpur,
    long totalDemandSpendSpur,
    long targetStock,
    double sensitivity,
    double maxChangePerUpdate,
    double smoothingFactor,
    boolean buyEnabled,
    boolean sellEnabled,
    boolean allowNegativeStock,
    long negativeStockLimit,
    long lastUpdatedAt,
    DynamicPricingSettings pricingSettings,
    boolean enabled,
    ExchangePriceMode priceMode,
    double priceDeltaOrPercent,
    double volatilityWeight,
    long windowPlayerDemand,
    long windowSyntheticDemand,
    long windowSyntheticSupply,
    SyntheticTickSide lastSyntheticNoiseSide,
    ExchangeCatalogKind catalogKind
) {
    /** Legacy constructor; infers {@link ExchangeCatalogKind} from {@code itemId}. */
    public CentralExchangeItemState(
        String itemId,
        StoredItemStack displayStack,
        long basePriceSpur,
        long minPriceSpur,
        long maxPriceSpur,
        long currentPriceSpur,
        long signedCentralQuantity,
        long totalSuppliedLifetime,
        long totalDemandedLifetime,
        long recentSupplied,
        long recentDemanded,
        long totalSyntheticQuantityLifetime,
        long totalPayoutSpur,
        long totalDemandSpendSpur,
        long targetStock,
        double sensitivity,
        double maxChangePerUpdate,
        double smoothingFactor,
        boolean buyEnabled,
        boolean sellEnabled,
        boolean allowNegativeStock,
        long negativeStockLimit,
        long lastUpdatedAt,
        DynamicPricingSettings pricingSettings,
        boolean enabled
    ) {
        // The defaults set here are FIXED_DELTA with delta 0.0, volatility weight 1.0, empty
        // windows and a NONE noise side. With FIXED_DELTA and 0.0, effectivePriceMode ignores the
        // item's own mode and defers to the global default.
        this(
            itemId, displayStack, basePriceSpur, minPriceSpur, maxPriceSpur, currentPriceSpur,
            signedCentralQuantity, totalSuppliedLifetime, totalDemandedLifetime, recentSupplied,
            recentDemanded, totalSyntheticQuantityLifetime, totalPayoutSpur, totalDemandSpendSpur,
            targetStock, sensitivity, maxChangePerUpdate, smoothingFactor, buyEnabled, sellEnabled,
            allowNegativeStock, negativeStockLimit, lastUpdatedAt, pricingSettings, enabled,
            ExchangePriceMode.FIXED_DELTA,
            0.0,
            1.0,
            0L,
            0L,
            0L,
            SyntheticTickSide.NONE,
            catalogKindFor(itemId)
        );
    }

    /**
     * This is a static helper because it is called inside the this(...) argument list, where Java
     * does not allow instance methods before construction finishes.
     */
    private static ExchangeCatalogKind catalogKindFor(String itemId) {
        return ExchangeCatalogKindDetector.detect(itemId);
    }

    /** Effective mode; falls back to the global default, or percent of base when none is set. */
    public ExchangePriceMode effectivePriceMode(CentralExchangeSettings global) {
        // An explicit non-fixed item mode wins outright, and global is not read at all in that
        // case.
        if (priceMode != null && priceMode != ExchangePriceMode.FIXED_DELTA) {
            return priceMode;
        }
        // FIXED_DELTA only counts as a real per-item choice when its delta is positive. With 0.0,
        // as the short constructor sets, the item falls through to the global default.
        if (priceDeltaOrPercent > 0.0 && priceMode == ExchangePriceMode.FIXED_DELTA) {
            return ExchangePriceMode.FIXED_DELTA;
        }
        // A null global default ends at PERCENT_OF_BASE. For example, an item with FIXED_DELTA and
        // 0.0 plus a null global mode resolves to PERCENT_OF_BASE.
        return global.defaultPriceMode() == null
            ? ExchangePriceMode.PERCENT_OF_BASE
            : global.defaultPriceMode();
    }

    /**
     * Fixed delta per demand unit, or percent of base per unit.
     * A per-item {@code priceDeltaOrPercent} &gt; 0 always wins. Fixed mode: legacy sensitivity,
     * global default delta, then global sensitivity. Percent modes: global default, else 0.10.
     */
    public double effectivePriceDelta(CentralExchangeSettings global, double globalSensitivity) {
        ExchangePriceMode mode = effectivePriceMode(global);
        if (priceDeltaOrPercent > 0.0) {
            return priceDeltaOrPercent;
        }
        if (mode == ExchangePriceMode.FIXED_DELTA) {
            if (sensitivity > 0) {
                return sensitivity;
            }
            // The global default delta is used in fixed mode only when the global mode is also
            // FIXED_DELTA, so a global percent figure is never read as a spur delta.
            if (global.defaultPriceMode() == ExchangePriceMode.FIXED_DELTA
                && global.defaultPriceDeltaOrPercent() > 0) {
                return global.defaultPriceDeltaOrPercent();
            }
            // 0.001 is the last fallback when neither the item sensitivity nor the global
            // sensitivity is positive.
            return globalSensitivity > 0 ? globalSensitivity : 0.001D;
        }
        // Only percent modes reach this point, and a null global mode also passes this test.
        // Example: item delta 0 with global PERCENT_OF_BASE at 0.05 gives 0.05; a global delta of
        // zero or less gives 0.10.
        if (global.defaultPriceMode() != ExchangePriceMode.FIXED_DELTA
            && global.defaultPriceDeltaOrPercent() > 0) {
            return global.defaultPriceDeltaOrPercent();
        }
        return 0.10D;
    }
}
