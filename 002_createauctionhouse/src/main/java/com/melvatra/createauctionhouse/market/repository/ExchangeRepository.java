/*
 * Thin layer over CentralExchangeStateRepository that returns an item's state either raw or
 * converted into an ExchangeInventory, and passes saves straight through.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeInventory;

import java.util.Optional;

public final class ExchangeRepository {
    private final CentralExchangeStateRepository states;

    public ExchangeRepository(CentralExchangeStateRepository states) {
        this.states = states;
    }

    public Optional<ExchangeInventory> find(String itemId) {
        // The conversion runs again on every call from the stored state, and only when a state
        // exists; otherwise the result is empty.
        return states.findByItemId(itemId).map(ExchangeInventory::fromState);
    }

    public Optional<CentralExchangeItemState> findState(String itemId) {
        return states.findByItemId(itemId);
    }

    public void save(CentralExchangeItemState state) {
        states.save(state);
    }
}
