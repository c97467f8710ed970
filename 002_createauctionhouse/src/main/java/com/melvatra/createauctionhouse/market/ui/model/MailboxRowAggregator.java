/*
 * Collapses mailbox rows into one row per group that shares the same type, item and sender label
 * (sender compared case-insensitively), and sums the money spur across rows. aggregate feeds every
 * row into a per-group Agg in encounter order, then turns each Agg into a new MarketMailboxRow.
 * The first row of a group supplies its descriptive fields, while quantity, money, claimability,
 * creation time and claim ids are merged across all rows of that group.
 */
package com.melvatra.createauctionhouse.market.ui.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MailboxRowAggregator {
    private MailboxRowAggregator() {}

    /**
     * Group order follows the first appearance of each key, because the map is a LinkedHashMap.
     * Null rows are dropped. A null or empty input returns an immutable empty list.
     */
    public static List<MarketMailboxRow> aggregate(List<MarketMailboxRow> rows) {
        if (rows == null || rows.isEmpty()) return List.of();
        Map<String, Agg> groups = new LinkedHashMap<>();
        for (MarketMailboxRow row : rows) {
            if (row == null) continue;
            String key = groupKey(row);
            // computeIfAbsent only seeds the Agg, and its constructor adds nothing, so the add
            // call below is what counts the first row as well.
            Agg agg = groups.computeIfAbsent(key, k -> new Agg(row));
            agg.add(row);
        }
        List<MarketMailboxRow> out = new ArrayList<>(groups.size());
        for (Agg agg : groups.values()) {
            out.add(agg.toRow());
        }
        return out;
    }

    /**
     * Negative spur values are clamped to zero before summing, so the total never drops below zero
     * unless the long overflows.
     */
    public static long totalReturnsMills(List<MarketMailboxRow> rows) {
        if (rows == null || rows.isEmpty()) return 0L;
        long sum = 0L;
        for (MarketMailboxRow row : rows) {
            if (row != null) sum += Math.max(0L, row.moneySpur());
        }
        return sum;
    }

    private static String groupKey(MarketMailboxRow row) {
        String type = row.type() == null ? "" : row.type();
        String item = row.item() == null ? "" : row.item();
        // Lower-casing the label means "ABC" and "abc" fall into one group; a null field is
        // treated like an empty one.
        String party = row.fromLabel() == null ? "" : row.fromLabel().toLowerCase(Locale.ROOT);
        return type + "|" + item + "|" + party;
    }

    private static final class Agg {
        private final MarketMailboxRow first;
        private long qty;
        private long money;
        private boolean claimable;
        private long createdAt;
        private final List<Long> ids = new ArrayList<>();

        /**
         * createdAt starts from the first row so that the later Math.min has a real baseline
         * rather than zero.
         */
        private Agg(MarketMailboxRow first) {
            this.first = first;
            this.createdAt = first.createdAt();
        }

        private void add(MarketMailboxRow row) {
            qty += Math.max(0L, row.qty());
            money += Math.max(0L, row.moneySpur());
            claimable = claimable || row.claimable();
            createdAt = Math.min(createdAt, row.createdAt());
            // Claim ids keep first-seen order without duplicates; contains is a linear scan per
            // id.
            for (long id : row.claimIds()) {
                if (!ids.contains(id)) ids.add(id);
            }
        }

        private MarketMailboxRow toRow() {
            // The first collected claim id becomes the row id, falling back to the first row's own
            // id when no row carried claim ids.
            long primaryId = ids.isEmpty() ? first.id() : ids.getFirst();
            return new MarketMailboxRow(
                    primaryId,
                    first.type(),
                    first.item(),
                    qty,
                    money,
                    first.source(),
                    first.status(),
                    createdAt,
                    claimable,
                    first.playerId(),
                    first.playerName(),
                    first.displayStack(),
                    first.counterpartyName(),
                    List.copyOf(ids)
            );
        }
    }
}
