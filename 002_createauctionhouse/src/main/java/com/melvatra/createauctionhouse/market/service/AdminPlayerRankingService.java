/*
 * Ranks players for leaderboards by balance or by daily or weekly balance change. buildCombined
 * first rolls the daily and weekly snapshots in shared state with the current balances, then reads
 * each player's deltas and baselines. It sorts descending by the chosen metric, breaks ties by
 * case-insensitive name, and assigns consecutive ranks starting at 1. ensureViewerIncluded appends
 * a missing viewer and re-ranks, and build reduces combined rows to a single value per player. The
 * lookup helpers scan the list linearly and return -1, null or 0 when the player is absent.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AdminPlayerRankingService {
    private AdminPlayerRankingService() {
    }

    static List<CombinedEntry> buildCombined(MarketRuntime ctx, List<PlayerSummary> summaries, AdminPlayerRankingMetric sortMetric) {
        Map<UUID, Long> balances = new HashMap<>();
        for (PlayerSummary summary : summaries) {
            balances.put(summary.playerId(), summary.spurBalance());
        }
        long nowMs = System.currentTimeMillis();
        // rollSnapshots changes ctx.state before any delta is read, so the deltas and baselines
        // below come from the snapshots as they stand after rolling.
        PlayerLeaderboardSnapshotService.rollSnapshots(ctx.state, balances, nowMs);
        List<CombinedEntry> rows = new ArrayList<>();
        for (PlayerSummary summary : summaries) {
            UUID id = summary.playerId();
            long balanceMills = summary.spurBalance();
            // Each delta is measured against the player's stored snapshot. The matching baseline
            // is passed to percentChange to turn that delta into a percentage.
            long dailyDelta = PlayerLeaderboardSnapshotService.deltaMills(ctx.state.leaderboardDailySnapshots(), id, balanceMills);
            long weeklyDelta = PlayerLeaderboardSnapshotService.deltaMills(ctx.state.leaderboardWeeklySnapshots(), id, balanceMills);
            long dailyBaseline = PlayerLeaderboardSnapshotService.baselineMills(ctx.state.leaderboardDailySnapshots(), id);
            long weeklyBaseline = PlayerLeaderboardSnapshotService.baselineMills(ctx.state.leaderboardWeeklySnapshots(), id);
            // A player without a team gets an empty team name.
            String teamName = ctx.ftbTeamsCompanyAdapter.teamDisplayNameForPlayerId(id).orElse("");
            rows.add(new CombinedEntry(
                    id,
                    summary.playerName(),
                    teamName,
                    balanceMills,
                    dailyDelta,
                    weeklyDelta,
                    PlayerLeaderboardSnapshotService.percentChange(dailyDelta, dailyBaseline),
                    PlayerLeaderboardSnapshotService.percentChange(weeklyDelta, weeklyBaseline)));
        }
        // reversed() applies only to the metric comparator, so ties are broken by name in
        // ascending, case-insensitive order. Example: balances Carl 700, bob 500 and Alice 500
        // rank as Carl 1, Alice 2, bob 3.
        rows.sort(Comparator.comparingLong((CombinedEntry row) -> row.sortValue(sortMetric)).reversed()
                .thenComparing(CombinedEntry::playerName, String.CASE_INSENSITIVE_ORDER));
        List<CombinedEntry> ranked = new ArrayList<>();
        int rank = 1;
        for (CombinedEntry row : rows) {
            // Rows are records, so withRank builds a ranked copy. Equal metric values still
            // receive distinct consecutive ranks.
            ranked.add(row.withRank(rank++));
        }
        return ranked;
    }

    /** Adds the viewer to the ranking if missing and re-ranks the result. */
    static List<CombinedEntry> ensureViewerIncluded(
            MarketRuntime ctx,
            List<CombinedEntry> ranked,
            UUID viewerId,
            String viewerName,
            AdminPlayerRankingMetric sortMetric) {
        // When the viewer id is null or already present, the same list instance is returned
        // unchanged.
        if (viewerId == null || ranked.stream().anyMatch(row -> viewerId.equals(row.playerId()))) {
            return ranked;
        }
        // The viewer's balance is not in the summaries, so it is looked up separately through the
        // player directory service.
        long balanceMills = PlayerDirectoryService.resolveBalanceMillsForLeaderboard(ctx, viewerId);
        Map<UUID, Long> balances = new HashMap<>();
        balances.put(viewerId, balanceMills);
        // The viewer is put first and the existing rows are added with putIfAbsent. The viewer's
        // own balance is kept, and the roll still covers every ranked player.
        for (CombinedEntry row : ranked) {
            balances.putIfAbsent(row.playerId(), row.balanceMills());
        }
        long nowMs = System.currentTimeMillis();
        PlayerLeaderboardSnapshotService.rollSnapshots(ctx.state, balances, nowMs);
        long dailyDelta = PlayerLeaderboardSnapshotService.deltaMills(ctx.state.leaderboardDailySnapshots(), viewerId, balanceMills);
        long weeklyDelta = PlayerLeaderboardSnapshotService.deltaMills(ctx.state.leaderboardWeeklySnapshots(), viewerId, balanceMills);
        List<CombinedEntry> rows = new ArrayList<>(ranked);
        String teamName = ctx.ftbTeamsCompanyAdapter.teamDisplayNameForPlayerId(viewerId).orElse("");
        // A null or blank viewer name is shown as "Unknown".
        rows.add(new CombinedEntry(
                viewerId,
                viewerName == null || viewerName.isBlank() ? "Unknown" : viewerName,
                teamName,
                balanceMills,
                dailyDelta,
                weeklyDelta,
                PlayerLeaderboardSnapshotService.percentChange(dailyDelta,
                        PlayerLeaderboardSnapshotService.baselineMills(ctx.state.leaderboardDailySnapshots(), viewerId)),
                PlayerLeaderboardSnapshotService.percentChange(weeklyDelta,
                        PlayerLeaderboardSnapshotService.baselineMills(ctx.state.leaderboardWeeklySnapshots(), viewerId))));
        // Uses the same ordering as buildCombined, so the viewer's position follows the same rules
        // as every other row.
        rows.sort(Comparator.comparingLong((CombinedEntry row) -> row.sortValue(sortMetric)).reversed()
                .thenComparing(CombinedEntry::playerName, String.CASE_INSENSITIVE_ORDER));
        List<CombinedEntry> reranked = new ArrayList<>();
        int rank = 1;
        for (CombinedEntry row : rows) {
            reranked.add(row.withRank(rank++));
        }
        return reranked;
    }

    static List<RankedEntry> build(MarketRuntime ctx, List<PlayerSummary> summaries, AdminPlayerRankingMetric metric) {
        List<CombinedEntry> combined = buildCombined(ctx, summaries, metric);
        List<RankedEntry> rows = new ArrayList<>();
        for (CombinedEntry row : combined) {
            // Each row's value is the figure it was sorted by. The label comes from the metric's
            // value column.
            long value = row.sortValue(metric);
            rows.add(new RankedEntry(row.rank(), row.playerId(), row.playerName(), value, metric.valueColumn()));
        }
        return rows;
    }

    private static List<RankedEntry> byBalance(List<PlayerSummary> summaries) {
        List<PlayerSummary> sorted = new ArrayList<>(summaries);
        sorted.sort(Comparator.comparingLong(PlayerSummary::spurBalance).reversed()
                .thenComparing(PlayerSummary::playerName, String.CASE_INSENSITIVE_ORDER));
        List<RankedEntry> rows = new ArrayList<>();
        int rank = 1;
        for (PlayerSummary summary : sorted) {
            rows.add(new RankedEntry(rank++, summary.playerId(), summary.playerName(), summary.spurBalance(),
                    AdminPlayerRankingMetric.BALANCE.valueColumn()));
        }
        return rows;
    }

    static int rankForCombined(List<CombinedEntry> ranked, UUID playerId) {
        for (CombinedEntry row : ranked) {
            if (row.playerId().equals(playerId)) {
                return row.rank();
            }
        }
        return -1;
    }

    static CombinedEntry entryForPlayer(List<CombinedEntry> ranked, UUID playerId) {
        for (CombinedEntry row : ranked) {
            if (row.playerId().equals(playerId)) {
                return row;
            }
        }
        return null;
    }

    static int rankForPlayer(List<RankedEntry> ranked, UUID playerId) {
        for (RankedEntry row : ranked) {
            if (row.playerId().equals(playerId)) {
                return row.rank();
            }
        }
        return -1;
    }

    /**
     * Returns 0 for an absent player, which cannot be told apart from a real zero value.
     */
    static long valueForPlayer(List<RankedEntry> ranked, UUID playerId) {
        for (RankedEntry row : ranked) {
            if (row.playerId().equals(playerId)) {
                return row.value();
            }
        }
        return 0L;
    }

    record CombinedEntry(
            int rank,
            UUID playerId,
            String playerName,
            String teamName,
            long balanceMills,
            long dailyRevenueMills,
            long weeklyRevenueMills,
            double dailyRevenuePercent,
            double weeklyRevenuePercent) {
        /**
         * The shorter constructor sets rank to 0. Rows keep that rank until withRank assigns the
         * real one.
         */
        CombinedEntry(
                UUID playerId,
                String playerName,
                String teamName,
                long balanceMills,
                long dailyRevenueMills,
                long weeklyRevenueMills,
                double dailyRevenuePercent,
                double weeklyRevenuePercent) {
            this(0, playerId, playerName, teamName, balanceMills, dailyRevenueMills, weeklyRevenueMills, dailyRevenuePercent, weeklyRevenuePercent);
        }

        /**
         * The switch covers the three metrics and selects the mills field that sorting and build
         * use.
         */
        long sortValue(AdminPlayerRankingMetric metric) {
            return switch (metric) {
                case BALANCE -> balanceMills;
                case DAILY_REVENUE -> dailyRevenueMills;
                case WEEKLY_REVENUE -> weeklyRevenueMills;
            };
        }

        CombinedEntry withRank(int newRank) {
            return new CombinedEntry(newRank, playerId, playerName, teamName, balanceMills, dailyRevenueMills, weeklyRevenueMills,
                    dailyRevenuePercent, weeklyRevenuePercent);
        }
    }

    record RankedEntry(int rank, UUID playerId, String playerName, long value, String valueLabel) {
    }
}
