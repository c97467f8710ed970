/*
 * Builds a player's exchange balance sheet from the ledger. It collects entries from a recent time
 * window into one row per item, then returns the rows sorted by item id; the totals methods add up
 * those rows.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Player-facing income/expense lines from the ledger. */
public final class ExchangePlayerBalanceSheet {
    /**
     * netSpur is negative when expenses are higher than revenue.
     */
    public record ItemLine(
        String itemId,
        long suppliedQty,
        long demandedQty,
        long revenueSpur,
        long expenseSpur
    ) {
        public long netSpur() {
            return revenueSpur - expenseSpur;
        }
    }

    private ExchangePlayerBalanceSheet() {
    }

    public static List<ItemLine> lines(MarketWorldState state, UUID playerId, int windowHours) {
        // windowHours below 1 is raised to 1; multiplying by a long literal keeps the result in
        // long. Example: 24 hours gives 86,400,000 ms.
        long windowMs = Math.max(1, windowHours) * 3_600_000L;
        long cutoff = System.currentTimeMillis() - windowMs;
        Map<String, Mutable> byItem = new HashMap<>();
        for (LedgerEntry entry : state.ledger().values()) {
            // playerId must not be null. Only entries where the player is the primary player
            // count, and an entry exactly at the cutoff is kept.
            if (!playerId.equals(entry.primaryPlayerId()) || entry.timestamp() < cutoff) {
                continue;
            }
            if (!"exchange".equals(entry.system())) {
                continue;
            }
            // Entries with a null or blank item id are skipped.
            String itemId = entry.itemId() == null ? "" : entry.itemId();
            if (itemId.isBlank()) {
                continue;
            }
            // The row is created before the action type is checked, so an exchange entry of any
            // other type still produces a row of zeros.
            Mutable row = byItem.computeIfAbsent(itemId, ignored -> new Mutable(itemId));
            if (entry.actionType() == LedgerEntry.ActionType.EXCHANGE_SUPPLIED) {
                row.suppliedQty += entry.quantity();
                // Quantity is always added, but a negative net value adds zero to revenue; the
                // same holds for expense below.
                row.revenueSpur += Math.max(0L, entry.netSpurValue());
            } else if (entry.actionType() == LedgerEntry.ActionType.EXCHANGE_DEMANDED) {
                row.demandedQty += entry.quantity();
                row.expenseSpur += Math.max(0L, entry.netSpurValue());
            }
        }
        List<ItemLine> lines = new ArrayList<>();
        for (Mutable row : byItem.values()) {
            lines.add(new ItemLine(row.itemId, row.suppliedQty, row.demandedQty, row.revenueSpur, row.expenseSpur));
        }
        // Sorted because HashMap iteration order is not defined.
        lines.sort(Comparator.comparing(ItemLine::itemId));
        return lines;
    }

    public static long totalRevenue(List<ItemLine> lines) {
        return lines.stream().mapToLong(ItemLine::revenueSpur).sum();
    }

    public static long totalExpense(List<ItemLine> lines) {
        return lines.stream().mapToLong(ItemLine::expenseSpur).sum();
    }

    /**
     * Mutable accumulator for one item, copied into an immutable ItemLine once all entries have
     * been read.
     */
    private static final class Mutable {
        final String itemId;
        long suppliedQty;
        long demandedQty;
        long revenueSpur;
        long expenseSpur;

        Mutable(String itemId) {
            this.itemId = itemId;
        }
    }
}
