/*
 * Keeps one baseline price per team for the current day and one for the current week, in the world
 * state's two snapshot maps, and measures price change against them. A baseline is replaced only
 * when it is missing or was taken before the current period began, so the first price seen in a
 * period becomes that period's baseline. Percent change compares the current price with that
 * baseline through PlayerLeaderboardSnapshotService.percentChange. The world state is marked dirty
 * only when a baseline was written.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.PlayerBalanceSnapshot;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Map;

/**
 * Baseline snapshots for company stock 24h / 7d price change.
 */
public final class CompanyPriceSnapshotService {

    private CompanyPriceSnapshotService() {}

    public static void rollSnapshots(MarketWorldState state, String teamId, long priceMills, long nowMs) {
        if (teamId == null || teamId.isBlank()) {
            return;
        }
        long dailyStart = PlayerLeaderboardSnapshotService.dailyPeriodStartMs(nowMs);
        long weeklyStart = PlayerLeaderboardSnapshotService.weeklyPeriodStartMs(nowMs);
        // Both periods are rolled even when the first one writes, so a single call can refresh
        // both baselines.
        boolean dirty = false;
        if (rollOne(state.companyDailyPriceSnapshots(), teamId, priceMills, dailyStart, nowMs)) {
            dirty = true;
        }
        if (rollOne(state.companyWeeklyPriceSnapshots(), teamId, priceMills, weeklyStart, nowMs)) {
            dirty = true;
        }
        if (dirty) {
            state.markDirty();
        }
    }

    public static double change24hPercent(MarketWorldState state, String teamId, long currentPriceMills) {
        return percentFromBaseline(state.companyDailyPriceSnapshots(), teamId, currentPriceMills);
    }

    public static double change7dPercent(MarketWorldState state, String teamId, long currentPriceMills) {
        return percentFromBaseline(state.companyWeeklyPriceSnapshots(), teamId, currentPriceMills);
    }

    private static double percentFromBaseline(
        Map<String, PlayerBalanceSnapshot> snapshots,
        String teamId,
        long currentPriceMills
    ) {
        PlayerBalanceSnapshot snapshot = snapshots.get(teamId);
        // A team with no baseline is measured against 0, leaving percentChange to handle the zero
        // base.
        long baseline = snapshot == null ? 0L : snapshot.balanceMills();
        long delta = currentPriceMills - baseline;
        return PlayerLeaderboardSnapshotService.percentChange(delta, baseline);
    }

    /**
     * @return true if the snapshot was created or replaced (new period).
     */
    private static boolean rollOne(
        Map<String, PlayerBalanceSnapshot> snapshots,
        String teamId,
        long priceMills,
        long periodStartMs,
        long nowMs
    ) {
        PlayerBalanceSnapshot snapshot = snapshots.get(teamId);
        // Negative prices are stored as 0. A snapshot stamped exactly at the period start still
        // counts as current and is kept.
        if (snapshot == null || snapshot.atMs() < periodStartMs) {
            snapshots.put(teamId, new PlayerBalanceSnapshot(Math.max(0L, priceMills), nowMs));
            return true;
        }
        return false;
    }
}
