/*
 * Stores snapshot lists for each item and timeframe pair under one composite key, and separate
 * watermark numbers, all inside a shared MarketWorldState.
 */
package com.melvatra.createauctionhouse.market.repository;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;

import java.util.List;

public final class CentralExchangeSnapshotRepository {
    private final MarketWorldState state;

    public CentralExchangeSnapshotRepository(MarketWorldState state) {
        this.state = state;
    }

    public List<CentralExchangeSnapshot> find(String itemId, String timeframe) {
        // The key joins both parts with a bar, so item "x" with timeframe "1h" reads key "x|1h". A
        // pair with nothing stored yields an empty immutable list.
        return state.exchangeSnapshots().getOrDefault(itemId + "|" + timeframe, List.of());
    }

    public void save(String itemId, String timeframe, List<CentralExchangeSnapshot> snapshots) {
        // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
        // stored state.
        state.exchangeSnapshots().put(itemId + "|" + timeframe, List.copyOf(snapshots));
    }

    public long watermark(String key) {
        // A key that was never set reads as 0.
        return state.snapshotWatermarks().getOrDefault(key, 0L);
    }

    public void setWatermark(String key, long value) {
        state.snapshotWatermarks().put(key, value);
    }
}
