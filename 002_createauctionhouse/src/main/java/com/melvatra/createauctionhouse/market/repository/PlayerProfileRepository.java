/*
 * Stores and finds player market profiles in the shared MarketWorldState profile map, keyed by
 * player UUID.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public final class PlayerProfileRepository {
    private final MarketWorldState state;

    public PlayerProfileRepository(MarketWorldState state) {
        this.state = state;
    }

    /**
     * Gives an empty Optional when no profile has been saved for the player; nothing is created
     * here.
     */
    public Optional<PlayerMarketProfile> find(UUID playerId) {
        return Optional.ofNullable(state.profiles().get(playerId));
    }

    /**
     * Replaces any profile already stored under the same player UUID.
     */
    public void save(PlayerMarketProfile profile) {
        state.profiles().put(profile.playerId(), profile);
    }

    public java.util.Collection<PlayerMarketProfile> findAll() {
        return state.profiles().values();
    }
}
