/*
 * Sets and reads the exchange's pricing mode as one value backed by two flags in the world state:
 * the feature flag for dynamic pricing and the pricing settings' freeze flag. fromState derives
 * the mode from those flags, and applyTo writes them back. Applying a mode and then reading it
 * returns that same mode for all three values. Both flag records are immutable, so applyTo
 * replaces them rather than editing them.
 */
package com.melvatra.createauctionhouse.market.domain;

import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

public enum ExchangeMarketMode {
    LIVE,
    FROZEN,
    STATIC;

    /**
     * Parses a trimmed name in any letter case; null, blank or unknown text gives LIVE.
     */
    public static ExchangeMarketMode fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return LIVE;
        }
        try {
            return ExchangeMarketMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return LIVE;
        }
    }

    /**
     * The feature flag is checked first, so with dynamic pricing off the result is STATIC even
     * when freezeAllPrices is set.
     */
    public static ExchangeMarketMode fromState(MarketWorldState state) {
        if (!state.featureSettings().dynamicPricingEnabled()) {
            return STATIC;
        }
        if (state.dynamicPricingSettings().freezeAllPrices()) {
            return FROZEN;
        }
        return LIVE;
    }

    /**
     * LIVE turns both flags on and clears the freeze, and FROZEN turns both on and sets the
     * freeze. STATIC turns off the feature flag, keeps the pricing settings' own enabled value and
     * clears the freeze.
     */
    public void applyTo(MarketWorldState state) {
        var f = state.featureSettings();
        var p = state.dynamicPricingSettings();
        switch (this) {
            case LIVE -> {
                state.setFeatureSettings(copyFeatures(f, true));
                state.setDynamicPricingSettings(copyPricing(p, true, false));
            }
            case FROZEN -> {
                state.setFeatureSettings(copyFeatures(f, true));
                state.setDynamicPricingSettings(copyPricing(p, true, true));
            }
            case STATIC -> {
                state.setFeatureSettings(copyFeatures(f, false));
                state.setDynamicPricingSettings(copyPricing(p, p.enabled(), false));
            }
        }
    }

    /**
     * Copies every feature flag and replaces only the dynamic pricing one.
     */
    private static FeatureSettings copyFeatures(FeatureSettings f, boolean dynamicPricing) {
        return new FeatureSettings(
                f.auctionsEnabled(),
                f.ordersEnabled(),
                f.serverShopEnabled(),
                f.serverSellEnabled(),
                f.centralExchangeEnabled(),
                dynamicPricing,
                f.historyEnabled(),
                f.mailboxEnabled(),
                f.dailyRewardsEnabled(),
                f.numismaticsPhysicalCurrencyEnabled()
        );
    }

    /**
     * Copies the pricing settings and replaces only enabled and freezeAllPrices.
     */
    private static DynamicPricingSettings copyPricing(DynamicPricingSettings s, boolean enabled, boolean freeze) {
        return new DynamicPricingSettings(
                enabled,
                s.updateIntervalSeconds(),
                s.smoothingFactor(),
                s.maxPercentChangePerUpdate(),
                s.sensitivity(),
                s.defaultTargetStock(),
                s.minMultiplier(),
                s.maxMultiplier(),
                freeze,
                s.allowNegativeStockByDefault(),
                s.defaultNegativeStockLimit()
        );
    }
}
