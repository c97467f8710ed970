/*
 * Tracks one SU demand session per node in MarketWorldState and tells the caller when each minute
 * of it is due for billing. startDemandSession stores the rate and start tick and removes any
 * legacy hourly session or grant list for the node. pollDemandMinuteDue is called with the current
 * game time and returns a minute's SU once at least TICKS_PER_MINUTE ticks have passed since the
 * last billing tick, then moves that tick forward. migrateLegacyGrants turns older data into a
 * demand session, and clearNode removes all three kinds of record.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Minute-billed Exchange SU lease.
 */
public final class ExchangeSuRuntimeService {
    /**
     * 60 seconds at the game's 20 ticks per second, so 1,200 ticks.
     */
    public static final int TICKS_PER_MINUTE = 60 * 20;

    private ExchangeSuRuntimeService() {
    }

    /**
     * An invalid key gives an empty result without touching the session map.
     */
    public static Optional<SuDemandSession> demandSession(MarketWorldState state, String nodeKey) {
        if (!ExchangeSuGrantService.isValidNodeKey(nodeKey)) {
            return Optional.empty();
        }
        return Optional.ofNullable(state.nodeSuDemandSessions().get(nodeKey));
    }

    /**
     * Scales the per-minute rate to an hour: 8 SU per minute gives 480.
     */
    public static long activeSuPerHour(MarketWorldState state, String nodeKey, long gameTime) {
        return activeSuPerMinute(state, nodeKey) * 60L;
    }

    public static long activeSuPerMinute(MarketWorldState state, String nodeKey) {
        return demandSession(state, nodeKey).map(SuDemandSession::suPerMinute).orElse(0L);
    }

    public static Optional<SuDemandSession> session(MarketWorldState state, String nodeKey) {
        return demandSession(state, nodeKey);
    }

    /**
     * Even a zero or negative rate is priced as one unit per minute.
     */
    public static long catalogUnitsPerMinute(long suPerMinute) {
        return Math.max(1L, suPerMinute);
    }

    /**
     * For example, a rate of 0 is priced as 1 unit, so the cost is unitPriceMills times 1 through
     * SpurMoney.multiplyMills.
     */
    public static long estimateMinuteCostMills(long suPerMinute, long unitPriceMills) {
        long units = catalogUnitsPerMinute(suPerMinute);
        return SpurMoney.multiplyMills(unitPriceMills, units);
    }

    /**
     * Any existing session for the node is replaced and its billing clock restarts at gameTime, so
     * the first charge comes a full minute after this call. An invalid key or a non-positive rate
     * leaves the state unchanged.
     */
    public static void startDemandSession(MarketWorldState state, String nodeKey, long suPerMinute, long gameTime) {
        if (!ExchangeSuGrantService.isValidNodeKey(nodeKey) || suPerMinute <= 0L) {
            return;
        }
        state.nodeSuOutputGrants().remove(nodeKey);
        state.nodeSuOutputSessions().remove(nodeKey);
        state.nodeSuDemandSessions().put(nodeKey, new SuDemandSession(suPerMinute, gameTime));
        state.markDirty();
    }

    /**
     * The billing tick is set to gameTime rather than to the old tick plus 1,200, so one call
     * returns at most one minute and late polls produce no catch-up charges. With a last billing
     * tick of 1000, a poll at 2199 returns 0 and a poll at 2200 returns the rate and stores 2200.
     */
    public static long pollDemandMinuteDue(MarketWorldState state, String nodeKey, long gameTime) {
        SuDemandSession current = state.nodeSuDemandSessions().get(nodeKey);
        if (current == null || current.suPerMinute() <= 0L) {
            return 0L;
        }
        if (gameTime - current.lastBillingTick() < TICKS_PER_MINUTE) {
            return 0L;
        }
        state.nodeSuDemandSessions().put(nodeKey, current.withBillingTick(gameTime));
        state.markDirty();
        return current.suPerMinute();
    }

    public static void clearNode(MarketWorldState state, String nodeKey) {
        if (!ExchangeSuGrantService.isValidNodeKey(nodeKey)) {
            return;
        }
        // Each of the three maps is cleared separately; markDirty runs only if at least one of
        // them held the key.
        boolean changed = state.nodeSuDemandSessions().remove(nodeKey) != null;
        if (state.nodeSuOutputSessions().remove(nodeKey) != null) {
            changed = true;
        }
        if (state.nodeSuOutputGrants().remove(nodeKey) != null) {
            changed = true;
        }
        if (changed) {
            state.markDirty();
        }
    }

    /**
     * Finds the state through the market runtime of the level's server and builds the key from the
     * dimension and position.
     */
    public static void clearNode(ServerLevel level, BlockPos pos) {
        clearNode(MarketManager.marketRuntime(level.getServer()).state, ExchangeSuGrantService.nodeKey(level, pos));
    }

    /**
     * An existing demand session takes priority over both legacy forms, and a legacy hourly
     * session takes priority over a grant list.
     */
    public static void migrateLegacyGrants(MarketWorldState state, String nodeKey, long gameTime) {
        if (state.nodeSuDemandSessions().containsKey(nodeKey)) {
            return;
        }
        SuOutputSession legacy = state.nodeSuOutputSessions().get(nodeKey);
        if (legacy != null && legacy.suPerHour() > 0L) {
            // A rate above 512 per hour is divided by 60: 600 per hour gives 10 per minute. A rate
            // of 512 or less is kept as it is, so 300 per hour becomes 300 per minute.
            long suPerMinute = Math.max(1L, legacy.suPerHour() / 60L);
            if (legacy.suPerHour() <= 512) {
                suPerMinute = legacy.suPerHour();
            }
            startDemandSession(state, nodeKey, suPerMinute, gameTime);
            return;
        }
        List<ExchangeSuGrantService.SuGrant> grants = state.nodeSuOutputGrants().get(nodeKey);
        if (grants == null || grants.isEmpty()) {
            return;
        }
        long totalRate = 0L;
        for (ExchangeSuGrantService.SuGrant grant : grants) {
            // Grants that expire at or before gameTime add nothing to the rate.
            long remainingTicks = Math.max(0L, grant.expiresAtTick() - gameTime);
            if (remainingTicks <= 0L) {
                continue;
            }
            totalRate += grant.suUnits();
        }
        // The grant list is removed even when none of its grants were still active.
        state.nodeSuOutputGrants().remove(nodeKey);
        if (totalRate > 0L) {
            // Grants of 120 and 30 give 150 / 60 = 2 per minute; a total of 30 gives 0, which is
            // raised to 1.
            startDemandSession(state, nodeKey, Math.max(1L, totalRate / 60L), gameTime);
        }
    }

    /**
     * Rate per minute plus the tick of the last charge; withBillingTick returns a copy with only
     * that tick changed.
     */
    public record SuDemandSession(long suPerMinute, long lastBillingTick) {
        public SuDemandSession withBillingTick(long lastBillingTick) {
            return new SuDemandSession(suPerMinute, lastBillingTick);
        }
    }

    /** Legacy hourly session, converted by {@link #migrateLegacyGrants}. */
    public record SuOutputSession(long suPerHour, long prepaidMilliRemaining, long lastSettleTick) {
        /**
         * Returns a copy with a new prepaid balance and settle tick, keeping the hourly rate.
         */
        public SuOutputSession withSettle(long prepaidMilliRemaining, long lastSettleTick) {
            return new SuOutputSession(suPerHour, prepaidMilliRemaining, lastSettleTick);
        }
    }

    /**
     * 20 ticks, which is one second at the game's tick rate.
     */
    public static final int BILLING_TICK_INTERVAL = 20;
}
