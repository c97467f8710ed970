/*
 * Builds a player's weekly exchange revenue and expense totals for the four most recent weeks,
 * plus per-item breakdowns for any time range. monthWeeks lays out four empty week buckets, oldest
 * first, anchored on the weekly period start from PlayerLeaderboardSnapshotService, and buildWeeks
 * fills them by scanning the whole ledger. expenseLines and revenueLines share detailLines, which
 * groups matching entries by item id and sorts them by total. An entry counts only if its system
 * is "exchange", its primary player matches and it has a non-blank item id; negative net values
 * count as zero.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Weekly exchange revenue/expense breakdown for the last ~month.
 */
public final class ExchangePlayerHistoryReport {
    private static final int WEEKS_VISIBLE = 4;
    /**
     * Formats in the server's default time zone, so week labels follow the server's local
     * calendar.
     */
    private static final DateTimeFormatter LABEL =
            DateTimeFormatter.ofPattern("MMM d").withZone(ZoneId.systemDefault());
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /**
     * A fixed 604,800,000 ms, so every past bucket is exactly this long even across clock changes.
     */
    private static final long WEEK_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Immutable result row; netSpur can be negative when expense exceeds revenue.
     */
    public record WeekSummary(
            String label,
            long startMs,
            long endMs,
            long revenueSpur,
            long expenseSpur
    ) {
        public long netSpur() {
            return revenueSpur - expenseSpur;
        }
    }

    public record DetailLine(String itemId, long quantity, long totalSpur, long avgCostSpur) {
    }

    private ExchangePlayerHistoryReport() {
    }

    /**
     * With i running 3 down to 0, each start is currentWeekStart minus i weeks, so the list runs
     * oldest to newest and the last bucket is the current, partial week.
     */
    public static List<WeekSummary> monthWeeks(long nowMs) {
        long currentWeekStart = PlayerLeaderboardSnapshotService.weeklyPeriodStartMs(nowMs);
        List<WeekSummary> out = new ArrayList<>();
        for (int i = WEEKS_VISIBLE - 1; i >= 0; i--) {
            long start = currentWeekStart - i * WEEK_MS;
            // The current week ends at nowMs rather than a full week later, so entries stamped at
            // or after nowMs fall in no bucket.
            long end = i == 0 ? nowMs : start + WEEK_MS;
            String label = LABEL.format(Instant.ofEpochMilli(start))
                    + " – " + LABEL.format(Instant.ofEpochMilli(end));
            out.add(new WeekSummary(label, start, end, 0L, 0L));
        }
        return out;
    }

    /**
     * Records are immutable, so the templates are copied into MutableWeek accumulators and turned
     * back into records at the end. Buckets are half-open [start, end) and touch without
     * overlapping, so an entry adds to at most one week.
     */
    public static List<WeekSummary> buildWeeks(MarketWorldState state, UUID playerId, long nowMs) {
        List<WeekSummary> templates = monthWeeks(nowMs);
        List<MutableWeek> mutable = new ArrayList<>();
        for (WeekSummary w : templates) {
            mutable.add(new MutableWeek(w.label(), w.startMs(), w.endMs()));
        }
        for (LedgerEntry entry : state.ledger().values()) {
            if (!playerId.equals(entry.primaryPlayerId())
                    || !"exchange".equals(entry.system())) {
                continue;
            }
            // A null item id is treated as empty and skipped, like a blank one.
            String itemId = entry.itemId() == null ? "" : entry.itemId();
            if (itemId.isBlank()) {
                continue;
            }
            for (MutableWeek week : mutable) {
                if (entry.timestamp() < week.startMs || entry.timestamp() >= week.endMs) {
                    continue;
                }
                if (entry.actionType() == LedgerEntry.ActionType.EXCHANGE_SUPPLIED) {
                    // Clamping to zero keeps a negative net value from lowering the week's revenue
                    // or expense.
                    week.revenue += Math.max(0L, entry.netSpurValue());
                } else if (entry.actionType() == LedgerEntry.ActionType.EXCHANGE_DEMANDED) {
                    week.expense += Math.max(0L, entry.netSpurValue());
                }
            }
        }
        List<WeekSummary> out = new ArrayList<>();
        for (MutableWeek week : mutable) {
            out.add(new WeekSummary(week.label, week.startMs, week.endMs, week.revenue, week.expense));
        }
        return out;
    }

    /**
     * Expense rows are EXCHANGE_DEMANDED entries in [startMs, endMs).
     */
    public static List<DetailLine> expenseLines(MarketWorldState state, UUID playerId, long startMs, long endMs) {
        return detailLines(state, playerId, startMs, endMs, true);
    }

    /**
     * Revenue rows are EXCHANGE_SUPPLIED entries in [startMs, endMs).
     */
    public static List<DetailLine> revenueLines(MarketWorldState state, UUID playerId, long startMs, long endMs) {
        return detailLines(state, playerId, startMs, endMs, false);
    }

    private static List<DetailLine> detailLines(
            MarketWorldState state, UUID playerId, long startMs, long endMs, boolean expense) {
        Map<String, MutableDetail> byItem = new HashMap<>();
        for (LedgerEntry entry : state.ledger().values()) {
            if (!playerId.equals(entry.primaryPlayerId())
                    || entry.timestamp() < startMs
                    || entry.timestamp() >= endMs
                    || !"exchange".equals(entry.system())) {
                continue;
            }
            String itemId = entry.itemId() == null ? "" : entry.itemId();
            if (itemId.isBlank()) {
                continue;
            }
            boolean match = expense
                    ? entry.actionType() == LedgerEntry.ActionType.EXCHANGE_DEMANDED
                    : entry.actionType() == LedgerEntry.ActionType.EXCHANGE_SUPPLIED;
            if (!match) {
                continue;
            }
            // The first entry for an item creates its row; later entries for the same item add to
            // it.
            MutableDetail row = byItem.computeIfAbsent(itemId, ignored -> new MutableDetail());
            row.quantity += entry.quantity();
            row.totalSpur += Math.max(0L, entry.netSpurValue());
        }
        List<DetailLine> lines = new ArrayList<>();
        for (var entry : byItem.entrySet()) {
            MutableDetail row = entry.getValue();
            // Integer division truncates: total 10 over quantity 3 gives 3. With no positive
            // quantity the average falls back to the total.
            long avg = row.quantity > 0L ? row.totalSpur / row.quantity : row.totalSpur;
            lines.add(new DetailLine(entry.getKey(), row.quantity, row.totalSpur, avg));
        }
        // Largest totals first; rows with equal totals keep the HashMap's iteration order, which
        // is not defined.
        lines.sort(Comparator.comparing(DetailLine::totalSpur).reversed());
        return lines;
    }

    /**
     * Per-week running totals used only while buildWeeks scans the ledger.
     */
    private static final class MutableWeek {
        final String label;
        final long startMs;
        final long endMs;
        long revenue;
        long expense;

        MutableWeek(String label, long startMs, long endMs) {
            this.label = label;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    /**
     * Per-item running quantity and clamped spur total used only inside detailLines.
     */
    private static final class MutableDetail {
        long quantity;
        long totalSpur;
    }
}
