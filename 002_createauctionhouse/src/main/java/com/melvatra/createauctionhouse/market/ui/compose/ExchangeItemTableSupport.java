/*
 * Filters and sorts exchange market rows for the central table and lists the distinct item ids for
 * an item filter. prepare runs the text filter first and then the sort, normalizing the sort key
 * so that a null, blank or unknown key falls back to name ascending.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Filter, sort, and item-filter helpers for the central exchange market table.
 */
public final class ExchangeItemTableSupport {
    /**
     * Eight display labels, one for each entry of SORT_VALUES at the same position.
     */
    public static final String[] SORT_LABELS = {
            "Name A→Z", "Name Z→A", "Price ↑", "Price ↓", "24h % ↑", "24h % ↓", "Supply ↓", "Demand ↓"
    };

    public static final String[] SORT_VALUES = {
            "name_asc", "name_desc", "price_asc", "price_desc",
            "change_desc", "change_asc", "supply_desc", "demand_desc"
    };

    private ExchangeItemTableSupport() {
    }

    /**
     * Matching is exact and case-sensitive. "PRICE_ASC", null, blank and unknown keys all become
     * "name_asc".
     */
    public static String normalizeSort(String raw) {
        if (raw == null || raw.isBlank()) {
            return "name_asc";
        }
        for (String value : SORT_VALUES) {
            if (value.equals(raw)) {
                return raw;
            }
        }
        return "name_asc";
    }

    public static List<ExchangeMarketRow> prepare(List<ExchangeMarketRow> rows, String filter, String sortKey) {
        return sort(filter(rows, filter), normalizeSort(sortKey));
    }

    /**
     * A blank filter returns the same list instance. Otherwise the query is trimmed and
     * lower-cased, so " Iron " keeps any row whose id, name or industry contains "iron".
     */
    public static List<ExchangeMarketRow> filter(List<ExchangeMarketRow> rows, String filter) {
        if (filter == null || filter.isBlank()) {
            return rows;
        }
        String q = filter.trim().toLowerCase(Locale.ROOT);
        List<ExchangeMarketRow> out = new ArrayList<>();
        for (ExchangeMarketRow row : rows) {
            if (matches(row, q)) {
                out.add(row);
            }
        }
        return out;
    }

    public static List<ExchangeMarketRow> sort(List<ExchangeMarketRow> rows, String sortKey) {
        // The name-ascending and price sorts break ties by item id. The other sorts rely on
        // List.sort being stable, so equal rows keep their filtered order. prepare always passes a
        // normalized key.
        Comparator<ExchangeMarketRow> comparator = switch (sortKey) {
            case "name_desc" -> Comparator.comparing(ExchangeMarketRow::displayName, String.CASE_INSENSITIVE_ORDER).reversed();
            case "price_asc" -> Comparator.comparingLong(ExchangeMarketRow::currentPriceMills)
                    .thenComparing(ExchangeMarketRow::itemId);
            // reversed() applies only to the price, so the item-id tie-break stays ascending.
            case "price_desc" -> Comparator.comparingLong(ExchangeMarketRow::currentPriceMills).reversed()
                    .thenComparing(ExchangeMarketRow::itemId);
            case "change_desc" -> Comparator.comparingDouble(ExchangeMarketRow::change24hPercent).reversed();
            case "change_asc" -> Comparator.comparingDouble(ExchangeMarketRow::change24hPercent);
            case "supply_desc" -> Comparator.comparingLong(ExchangeMarketRow::supply24hQty).reversed();
            case "demand_desc" -> Comparator.comparingLong(ExchangeMarketRow::demand24hQty).reversed();
            default -> Comparator.comparing(ExchangeMarketRow::displayName, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(ExchangeMarketRow::itemId);
        };
        // Sorts a copy, so the caller's list keeps its order.
        List<ExchangeMarketRow> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return sorted;
    }

    /**
     * distinct() keeps the first-seen order of item ids.
     */
    public static String[] itemFilterOptions(List<ExchangeMarketRow> rows) {
        return rows.stream()
                .map(ExchangeMarketRow::itemId)
                .distinct()
                .toArray(String[]::new);
    }

    /**
     * The query is already lower-cased by filter. A row matches if any of its three fields
     * contains the query as a substring.
     */
    private static boolean matches(ExchangeMarketRow row, String q) {
        return row.itemId().toLowerCase(Locale.ROOT).contains(q)
                || row.displayName().toLowerCase(Locale.ROOT).contains(q)
                || row.industry().toLowerCase(Locale.ROOT).contains(q);
    }
}
