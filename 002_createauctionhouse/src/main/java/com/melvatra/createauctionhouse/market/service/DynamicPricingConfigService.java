/*
 * Gives pricing code one place to fetch dynamic pricing settings. Each call reads them again from
 * the world state given at construction and keeps no copy of its own.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

/**
 * Provides the {@link DynamicPricingSettings} stored in
 * {@link MarketWorldState}.
 */
public final class DynamicPricingConfigService {
    private final MarketWorldState state;

    public DynamicPricingConfigService(MarketWorldState state) {
        this.state = state;
    }

    public DynamicPricingSettings settings() {
        return state.dynamicPricingSettings();
    }
}
