/*
 * Gives read access to the FeatureSettings held in a MarketWorldState, calling
 * state.featureSettings() each time instead of keeping its own copy.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

public final class FeatureConfigService {
    private final MarketWorldState state;

    public FeatureConfigService(MarketWorldState state) {
        this.state = state;
    }

    public FeatureSettings settings() {
        return state.featureSettings();
    }
}
