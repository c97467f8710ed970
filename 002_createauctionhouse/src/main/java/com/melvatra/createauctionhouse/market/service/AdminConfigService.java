/*
 * Gives read access to the admin settings held in the shared MarketWorldState, returning whatever
 * object the state holds at call time.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

public final class AdminConfigService {
    private final MarketWorldState state;

    public AdminConfigService(MarketWorldState state) {
        this.state = state;
    }

    public AdminSettings settings() {
        return state.adminSettings();
    }
}
