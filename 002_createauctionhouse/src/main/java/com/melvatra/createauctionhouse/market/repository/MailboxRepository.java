/*
 * Stores mailbox entries by id in the shared MarketWorldState, hands out ids from its mailbox
 * counter and lists the entries that belong to one player.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.MailboxEntry;

import java.util.Optional;

public final class MailboxRepository {
    private final MarketWorldState state;

    public MailboxRepository(MarketWorldState state) {
        this.state = state;
    }

    public void save(MailboxEntry entry) {
        state.mailbox().put(entry.id(), entry);
    }

    public Optional<MailboxEntry> findById(long id) {
        return Optional.ofNullable(state.mailbox().get(id));
    }

    public java.util.List<MailboxEntry> findByPlayer(java.util.UUID playerId) {
        // Scans every entry, so the cost grows with the whole mailbox. Results keep the insertion
        // order of the underlying map.
        return state.mailbox().values().stream()
            .filter(v -> v.playerId().equals(playerId))
            .collect(java.util.stream.Collectors.toList());
    }

    public long nextId() {
        return state.nextMailboxId();
    }
}
