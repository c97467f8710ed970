/*
 * Keeps one CentralExchangeItemState per item id in the shared MarketWorldState. Saving a value
 * whose item id is already stored replaces the old value.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;

import java.util.Collection;
import java.util.Optional;

public final class CentralExchangeStateRepository {
    private final MarketWorldState state;

    public CentralExchangeStateRepository(MarketWorldState state) {
        this.state = state;
    }

    public Optional<CentralExchangeItemState> findByItemId(String itemId) {
        // An item with no stored state gives an empty Optional rather than null.
        return Optional.ofNullable(state.exchangeStates().get(itemId));
    }

    public Collection<CentralExchangeItemState> findAll() {
        return state.exchangeStates().values();
    }

    public void save(CentralExchangeItemState value) {
        state.exchangeStates().put(value.itemId(), value);
    }
}
