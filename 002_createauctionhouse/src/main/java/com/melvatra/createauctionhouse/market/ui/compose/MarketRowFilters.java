/*
 * Filters market listing, order, shop and sell rows by a search query. Every filter returns the
 * input list itself when the query is null or blank, and otherwise a new list from Stream.toList.
 * Shop and sell rows can also match on their display name; listing and order rows match only on
 * their item.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;

import java.util.List;
import java.util.Locale;

/**
 * Applies search text to market row lists without mutating source data.
 */
public final class MarketRowFilters {
    private MarketRowFilters() {}

    public static List<MarketListingRow> listings(List<MarketListingRow> rows, String query) {
        // A blank query returns the same list instance, not a copy.
        if (query == null || query.isBlank()) {
            return rows;
        }
        // Stream.toList returns an unmodifiable list, so the filtered result cannot be added to or
        // removed from.
        return rows.stream().filter(row -> matchesItem(query, row.item())).toList();
    }

    public static List<MarketOrderRow> orders(List<MarketOrderRow> rows, String query) {
        if (query == null || query.isBlank()) {
            return rows;
        }
        return rows.stream().filter(row -> matchesItem(query, row.item())).toList();
    }

    public static List<MarketShopRow> shop(List<MarketShopRow> rows, String query) {
        if (query == null || query.isBlank()) {
            return rows;
        }
        return rows.stream()
                .filter(row -> matchesItem(query, row.item()) || matchesText(query, row.displayName()))
                .toList();
    }

    public static List<MarketSellRow> sell(List<MarketSellRow> rows, String query) {
        if (query == null || query.isBlank()) {
            return rows;
        }
        return rows.stream()
                .filter(row -> matchesItem(query, row.item()) || matchesText(query, row.displayName()))
                .toList();
    }

    /**
     * The trimmed, lowercased query must appear in the full id, in the path after the first colon
     * with underscores turned into spaces, or in the display label. For example, "oak log" matches
     * "minecraft:oak_log" through the path form.
     */
    private static boolean matchesItem(String query, String itemId) {
        // Rows with no item id never match by item. In shop and sell they can still match by
        // display name.
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        String label = MarketUiFormatters.itemLabel(itemId).toLowerCase(Locale.ROOT);
        return itemId.toLowerCase(Locale.ROOT).contains(normalized)
                || path.toLowerCase(Locale.ROOT).replace('_', ' ').contains(normalized)
                || label.contains(normalized);
    }

    private static boolean matchesText(String query, String text) {
        // Null text never matches. The query is normalized the same way as in matchesItem.
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }
}
