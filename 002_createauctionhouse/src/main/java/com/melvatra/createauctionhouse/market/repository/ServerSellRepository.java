/*
 * Stores and finds server sell entries in the shared MarketWorldState map, keyed by their string
 * id. Saving an item whose id already exists overwrites that entry.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.ServerSellItem;

import java.util.Collection;
import java.util.Optional;

public final class ServerSellRepository {
    private final MarketWorldState state;

    public ServerSellRepository(MarketWorldState state) {
        this.state = state;
    }

    public Collection<ServerSellItem> findAll() {
        return state.serverSellItems().values();
    }

    public Optional<ServerSellItem> findById(String id) {
        return Optional.ofNullable(state.serverSellItems().get(id));
    }

    public void save(ServerSellItem item) {
        state.serverSellItems().put(item.id(), item);
    }
}
