/*
 * Sums an item's supplied, demanded and synthetic volume over a window from the snapshot lists in
 * state.exchangeSnapshots whose keys start with the item id followed by "|". The window start
 * comes from ExchangeCalendarWindow.cutoffMs measured from the wall clock. Supplied and demanded
 * totals also take in the item's recent counters from state.exchangeStates: calendar-day windows
 * add them, and other windows use the larger of the snapshot sum and the counter. Each result is
 * clamped to zero or more.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.List;
import java.util.Map;

/**
 * Supply and demand volume over a window from exchange snapshots and item state.
 */
public final class ExchangeVolumeHelper {
    /**
     * 86,400,000 ms; WEEK_MS is seven of these.
     */
    public static final long DAY_MS = 24L * 60L * 60L * 1000L;
    public static final long WEEK_MS = 7L * DAY_MS;

    private ExchangeVolumeHelper() {
    }

    public static long suppliedInWindow(MarketWorldState state, String itemId, long windowMs) {
        return deltaInWindow(state, itemId, windowMs, true);
    }

    public static long demandedInWindow(MarketWorldState state, String itemId, long windowMs) {
        return deltaInWindow(state, itemId, windowMs, false);
    }

    public static long syntheticDemandInWindow(MarketWorldState state, String itemId, long windowMs) {
        return syntheticInWindow(state, itemId, windowMs, true);
    }

    public static long syntheticSupplyInWindow(MarketWorldState state, String itemId, long windowMs) {
        return syntheticInWindow(state, itemId, windowMs, false);
    }

    private static long syntheticInWindow(MarketWorldState state, String itemId, long windowMs, boolean demand) {
        if (itemId == null || itemId.isBlank() || state == null) {
            return 0L;
        }
        // Wall-clock time, not game time, so repeated calls can give different totals as the
        // cutoff moves.
        long now = System.currentTimeMillis();
        long cutoff = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        long sum = 0L;
        // The "|" separator keeps an id like minecraft:stone from matching keys for
        // minecraft:stone_slab.
        String prefix = itemId + "|";
        for (Map.Entry<String, List<CentralExchangeSnapshot>> entry : state.exchangeSnapshots().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            for (CentralExchangeSnapshot snapshot : entry.getValue()) {
                if (snapshot.timestamp() >= cutoff) {
                    sum += demand ? snapshot.syntheticDemandDelta() : snapshot.syntheticSupplyDelta();
                }
            }
        }
        // A negative sum of signed deltas is reported as 0.
        return Math.max(0L, sum);
    }

    private static long deltaInWindow(MarketWorldState state, String itemId, long windowMs, boolean supply) {
        if (itemId == null || itemId.isBlank() || state == null) {
            return 0L;
        }
        long now = System.currentTimeMillis();
        long cutoff = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        long sum = 0L;
        String prefix = itemId + "|";
        for (Map.Entry<String, List<CentralExchangeSnapshot>> entry : state.exchangeSnapshots().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            for (CentralExchangeSnapshot snapshot : entry.getValue()) {
                if (snapshot.timestamp() >= cutoff) {
                    sum += supply ? snapshot.suppliedDelta() : snapshot.demandedDelta();
                }
            }
        }
        CentralExchangeItemState exchange = state.exchangeStates().get(itemId);
        // With snapshot deltas summing to 40 and a recent counter of 25, a rolling window gives 40
        // while a calendar-day window gives 65.
        if (exchange != null && !ExchangeCalendarWindow.isCalendarDayWindow(windowMs)) {
            long recent = supply ? exchange.recentSupplied() : exchange.recentDemanded();
            sum = Math.max(sum, recent);
        } else if (exchange != null) {
            long recent = supply ? exchange.recentSupplied() : exchange.recentDemanded();
            sum += Math.max(0L, recent);
        }
        return Math.max(0L, sum);
    }
}
