/*
 * Collects suggestion lists for item and category fields from the current market snapshot. Each
 * row-based method puts ids into an insertion-ordered set, which removes duplicates and keeps
 * first-seen order, then drops invalid ids and cuts the result to the limit. Category methods
 * instead sort the set case-insensitively before cutting it. Item search goes to one shared
 * catalog source that does not depend on the snapshot.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionSource;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Suggestion sources for item/category fields based on snapshot rows. */
public final class MarketSuggestionProvider {
    private MarketSuggestionProvider() {
    }

    /** Shared item catalog search source; the given state is not consulted. */
    public static SearchSuggestionSource itemSearchSource(MarketUiState state) {
        return MarketItemSearchSource.INSTANCE;
    }

    /**
     * Asks the shared source for an empty query and returns its first limit suggestions as an
     * array.
     */
    @Deprecated
    public static String[] itemSuggestions(MarketUiState state, int limit) {
        return itemSearchSource(state).suggest("", limit).toArray(String[]::new);
    }

    @Deprecated
    public static String[] registryItemSuggestions(int limit) {
        return MarketItemSearchSource.INSTANCE.suggest("", limit).toArray(String[]::new);
    }

    /**
     * Public market listings are added before the player's own listings, so when the limit is
     * reached, ids from market listings win.
     */
    public static String[] listingSuggestions(MarketUiState state, int limit) {
        Set<String> ids = new LinkedHashSet<>();
        CompoundTag raw = state.raw();
        collectItemIds(ids, MarketUiRowCodec.listings(raw, "market_listings"));
        collectItemIds(ids, MarketUiRowCodec.listings(raw, "my_listings"));
        // Filtering happens before limit, so rejected ids never use up a slot; limit must not be
        // negative, or the stream throws.
        return ids.stream().filter(MarketSuggestionProvider::validItemId).limit(limit).toArray(String[]::new);
    }

    public static String[] orderSuggestions(MarketUiState state, int limit) {
        Set<String> ids = new LinkedHashSet<>();
        CompoundTag raw = state.raw();
        // Market orders come first and the player's own orders second, in the same order as for
        // listings.
        collectOrderIds(ids, MarketUiRowCodec.orders(raw, "market_orders"));
        collectOrderIds(ids, MarketUiRowCodec.orders(raw, "my_orders"));
        return ids.stream().filter(MarketSuggestionProvider::validItemId).limit(limit).toArray(String[]::new);
    }

    public static String[] shopSuggestions(MarketUiState state, int limit) {
        Set<String> ids = new LinkedHashSet<>();
        collectShopIds(ids, MarketUiRowCodec.shop(state));
        return ids.stream().filter(MarketSuggestionProvider::validItemId).limit(limit).toArray(String[]::new);
    }

    public static String[] sellSuggestions(MarketUiState state, int limit) {
        Set<String> ids = new LinkedHashSet<>();
        collectSellIds(ids, MarketUiRowCodec.sell(state));
        return ids.stream().filter(MarketSuggestionProvider::validItemId).limit(limit).toArray(String[]::new);
    }

    /**
     * Skips null or blank categories. Duplicate checks are case-sensitive, so "Tools" and "tools"
     * are both kept, next to each other after the case-insensitive sort.
     */
    public static String[] shopCategories(MarketUiState state, int limit) {
        Set<String> categories = new LinkedHashSet<>();
        for (MarketShopRow row : MarketUiRowCodec.shop(state)) {
            if (row.category() != null && !row.category().isBlank()) {
                categories.add(row.category());
            }
        }
        // Sorting happens before limit, so the result is the alphabetically first categories, not
        // the first ones seen.
        return categories.stream().sorted(String.CASE_INSENSITIVE_ORDER).limit(limit).toArray(String[]::new);
    }

    public static String[] sellCategories(MarketUiState state, int limit) {
        Set<String> categories = new LinkedHashSet<>();
        for (MarketSellRow row : MarketUiRowCodec.sell(state)) {
            if (row.category() != null && !row.category().isBlank()) {
                categories.add(row.category());
            }
        }
        return categories.stream().sorted(String.CASE_INSENSITIVE_ORDER).limit(limit).toArray(String[]::new);
    }

    private static void collectItemIds(Set<String> ids, List<MarketListingRow> rows) {
        for (MarketListingRow row : rows) {
            if (validItemId(row.item())) {
                ids.add(row.item());
            }
        }
    }

    private static void collectOrderIds(Set<String> ids, List<MarketOrderRow> rows) {
        for (MarketOrderRow row : rows) {
            if (validItemId(row.item())) {
                ids.add(row.item());
            }
        }
    }

    private static void collectShopIds(Set<String> ids, List<MarketShopRow> rows) {
        for (MarketShopRow row : rows) {
            if (validItemId(row.item())) {
                ids.add(row.item());
            }
        }
    }

    private static void collectSellIds(Set<String> ids, List<MarketSellRow> rows) {
        for (MarketSellRow row : rows) {
            if (validItemId(row.item())) {
                ids.add(row.item());
            }
        }
    }

    /**
     * Rejects null, blank, the "-" placeholder and "minecraft:air", so empty slots never appear as
     * suggestions.
     */
    private static boolean validItemId(String itemId) {
        return itemId != null && !itemId.isBlank() && !"-".equals(itemId) && !"minecraft:air".equals(itemId);
    }
}
