/*
 * Stores and finds server shop entries in the shared MarketWorldState map, keyed by their string
 * id. Saving an item whose id already exists overwrites that entry.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.ServerShopItem;

import java.util.Collection;
import java.util.Optional;

public final class ServerShopRepository {
    private final MarketWorldState state;

    public ServerShopRepository(MarketWorldState state) {
        this.state = state;
    }

    public Collection<ServerShopItem> findAll() {
        return state.serverShopItems().values();
    }

    public Optional<ServerShopItem> findById(String id) {
        return Optional.ofNullable(state.serverShopItems().get(id));
    }

    public void save(ServerShopItem item) {
        state.serverShopItems().put(item.id(), item);
    }
}
