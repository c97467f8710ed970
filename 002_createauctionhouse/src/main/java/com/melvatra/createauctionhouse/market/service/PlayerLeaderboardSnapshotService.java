/*
 * Keeps a per-player balance snapshot for the current day and for the current week in
 * MarketWorldState, so leaderboards can show change since each period began. rollSnapshots
 * replaces any snapshot taken before the current period's start; deltaMills, baselineMills and
 * percentChange then read those snapshots. Days start at local midnight and weeks at Sunday
 * midnight, both in the JVM default zone.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.PlayerBalanceSnapshot;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.UUID;

/** Daily (calendar today) and weekly (Sunday-anchored week) balance snapshots for leaderboard deltas. */
final class PlayerLeaderboardSnapshotService {
    /**
     * Read once at class load; later changes to the default zone do not move the boundaries.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private PlayerLeaderboardSnapshotService() {
    }

    /**
     * Example: 15:00 local on a Wednesday maps to that Wednesday's local midnight, in epoch
     * milliseconds.
     */
    static long dailyPeriodStartMs(long nowMillis) {
        LocalDate day = Instant.ofEpochMilli(nowMillis).atZone(ZONE).toLocalDate();
        return day.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    static long weeklyPeriodStartMs(long nowMillis) {
        LocalDate day = Instant.ofEpochMilli(nowMillis).atZone(ZONE).toLocalDate();
        // previousOrSame maps a Sunday to itself and a Wednesday back to the preceding Sunday.
        LocalDate sunday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        return sunday.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Rolls both maps for each player in balances, and calls markDirty once, only if some snapshot
     * was replaced.
     */
    static void rollSnapshots(MarketWorldState state, Map<UUID, Long> balances, long nowMillis) {
        long dailyStart = dailyPeriodStartMs(nowMillis);
        long weeklyStart = weeklyPeriodStartMs(nowMillis);
        boolean dirty = false;
        for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
            dirty |= rollOne(state.leaderboardDailySnapshots(), entry.getKey(), entry.getValue(), dailyStart, nowMillis);
            dirty |= rollOne(state.leaderboardWeeklySnapshots(), entry.getKey(), entry.getValue(), weeklyStart, nowMillis);
        }
        if (dirty) {
            state.markDirty();
        }
    }

    /**
     * A player with no snapshot gets 0, not the full balance. Example: snapshot 1000, current 1500
     * gives 500.
     */
    static long deltaMills(Map<UUID, PlayerBalanceSnapshot> snapshots, UUID playerId, long currentBalanceMills) {
        PlayerBalanceSnapshot snapshot = snapshots.get(playerId);
        if (snapshot == null) {
            return 0L;
        }
        return currentBalanceMills - snapshot.balanceMills();
    }

    static long baselineMills(Map<UUID, PlayerBalanceSnapshot> snapshots, UUID playerId) {
        PlayerBalanceSnapshot snapshot = snapshots.get(playerId);
        return snapshot == null ? 0L : snapshot.balanceMills();
    }

    /**
     * A zero baseline cannot be divided, so only the sign of the delta picks 100, -100 or 0.
     * Otherwise, delta 250 over baseline 1000 gives 25.0; the 100.0D factor makes the division
     * double arithmetic.
     */
    static double percentChange(long deltaMills, long baselineMills) {
        if (baselineMills == 0L) {
            if (deltaMills > 0L) {
                return 100.0D;
            }
            if (deltaMills < 0L) {
                return -100.0D;
            }
            return 0.0D;
        }
        return 100.0D * deltaMills / baselineMills;
    }

    /**
     * A snapshot taken at or after the period start is kept. Example: a snapshot from 23:00
     * yesterday is older than today's 00:00 start, so it is replaced by the current balance
     * stamped with nowMillis.
     */
    private static boolean rollOne(Map<UUID, PlayerBalanceSnapshot> snapshots, UUID playerId, long balanceMills, long periodStartMs, long nowMillis) {
        PlayerBalanceSnapshot snapshot = snapshots.get(playerId);
        if (snapshot != null && snapshot.atMs() >= periodStartMs) {
            return false;
        }
        snapshots.put(playerId, new PlayerBalanceSnapshot(balanceMills, nowMillis));
        return true;
    }
}
