/*
 * Writes one ledger row per economic event through LedgerRepository. Each row takes its id from
 * the repository's nextId and is stamped with the current wall-clock time in milliseconds.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.repository.LedgerRepository;

import java.util.UUID;

/** Persists append-only economic ledger rows */
public final class LedgerService {
    private final LedgerRepository ledgerRepository;

    public LedgerService(LedgerRepository ledgerRepository) {
        this.ledgerRepository = ledgerRepository;
    }

    public void record(
            UUID primary,
            UUID secondary,
            String system,
            LedgerEntry.ActionType type,
            String itemId,
            long quantity,
            long unit,
            long gross,
            long fee,
            long net,
            String result,
            String note) {
        // Arguments map into LedgerEntry by position, so callers must pass gross, fee and net in
        // that order; the currency column is always the literal SPUR.
        ledgerRepository.save(new LedgerEntry(
                ledgerRepository.nextId(),
                System.currentTimeMillis(),
                primary,
                secondary,
                system,
                type,
                itemId,
                quantity,
                unit,
                gross,
                fee,
                net,
                "SPUR",
                result,
                note));
    }
}
