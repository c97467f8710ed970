/*
 * Stores ledger entries by id in the shared MarketWorldState and hands out new ids from its ledger
 * counter.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;

import java.util.Collection;

public final class LedgerRepository {
    private final MarketWorldState state;

    public LedgerRepository(MarketWorldState state) {
        this.state = state;
    }

    public void save(LedgerEntry entry) {
        state.ledger().put(entry.id(), entry);
    }

    public Collection<LedgerEntry> findAll() {
        return state.ledger().values();
    }

    public long nextId() {
        // Each call uses up one id, starting at 1, whether or not an entry is later saved with it.
        return state.nextLedgerId();
    }
}
