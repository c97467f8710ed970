/*
 * Keeps rolling lists of exchange snapshots, stored per item id and timeframe, each trimmed to the
 * newest 64. appendIfDue throttles writes with a watermark kept under the key "itemId|timeframe":
 * it appends only when at least the given interval has passed, and then advances the watermark.
 * appendSyntheticDelta always writes to "recent" when a synthetic demand or supply delta is
 * positive, and leaves the watermark alone. Both copy the stored list into a new ArrayList before
 * changing it, then save the whole list back.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeSnapshotRepository;

import java.util.ArrayList;

public final class CentralExchangeSnapshotService {
    private static final int MAX_SNAPSHOTS = 64;
    private final CentralExchangeSnapshotRepository repository;

    public CentralExchangeSnapshotService(CentralExchangeSnapshotRepository repository) {
        this.repository = repository;
    }

    public void appendIfDue(CentralExchangeItemState state, String timeframe, long intervalMs, long now, long suppliedDelta, long demandedDelta, long syntheticDemandDelta, long syntheticSupplyDelta, long syntheticDelta, long volumeSpur) {
        // The watermark key joins item id and timeframe, so "recent" and "price_change" for the
        // same item are throttled separately.
        String key = state.itemId() + "|" + timeframe;
        // For example, with a watermark of 10000, now at 25000 and an interval of 30000, the
        // elapsed 15000 is below the interval and nothing is written.
        if (now - this.repository.watermark(key) < intervalMs) {
            return;
        }
        ArrayList<CentralExchangeSnapshot> snapshots = new ArrayList<>(this.repository.find(state.itemId(), timeframe));
        snapshots.add(new CentralExchangeSnapshot(now, state.itemId(), timeframe, state.signedCentralQuantity(), state.currentPriceSpur(), state.basePriceSpur(), suppliedDelta, demandedDelta, syntheticDemandDelta, syntheticSupplyDelta, syntheticDelta, volumeSpur));
        // Drop the oldest snapshots beyond the retained count.
        while (snapshots.size() > MAX_SNAPSHOTS) {
            snapshots.removeFirst();
        }
        this.repository.save(state.itemId(), timeframe, snapshots);
        // The watermark moves only after a successful save, so a skipped call does not delay the
        // next one.
        this.repository.setWatermark(key, now);
    }

    public void appendSyntheticDelta(CentralExchangeItemState state, long syntheticDemandDelta, long syntheticSupplyDelta, long syntheticDelta, long now) {
        // A positive syntheticDelta alone does not trigger a write; at least one of the demand or
        // supply deltas must be positive.
        if (syntheticDemandDelta <= 0L && syntheticSupplyDelta <= 0L) {
            return;
        }
        ArrayList<CentralExchangeSnapshot> snapshots = new ArrayList<>(this.repository.find(state.itemId(), "recent"));
        snapshots.add(new CentralExchangeSnapshot(now, state.itemId(), "recent", state.signedCentralQuantity(), state.currentPriceSpur(), state.basePriceSpur(), 0L, 0L, syntheticDemandDelta, syntheticSupplyDelta, syntheticDelta, 0L));
        while (snapshots.size() > MAX_SNAPSHOTS) {
            snapshots.removeFirst();
        }
        // No watermark is set here, so synthetic entries never delay the next throttled append to
        // "recent".
        this.repository.save(state.itemId(), "recent", snapshots);
    }
}
