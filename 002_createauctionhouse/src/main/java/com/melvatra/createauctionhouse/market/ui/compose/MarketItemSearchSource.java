/*
 * Merges item-id suggestions from the Minecraft item source with catalog-key suggestions, scores
 * each one against the normalized query, and returns the highest-scoring distinct values. The
 * private constructor leaves the shared INSTANCE as the only object, and it keeps no state between
 * calls.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.platform.CatalogItemKeys;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.MinecraftItemSearchSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionSource;

import java.util.List;

/**
 * Item id and catalog key suggestions for market search fields, ranked by score.
 */
public final class MarketItemSearchSource implements SearchSuggestionSource {
    public static final MarketItemSearchSource INSTANCE = new MarketItemSearchSource();

    private MarketItemSearchSource() {}

    @Override
    public List<String> suggest(String query, int maxResults) {
        // The limit is at least 1, so maxResults 0 still returns up to one value. Each source is
        // asked for twice the limit, which gives the ranking more candidates than are returned.
        int limit = Math.max(1, maxResults);
        // q is used only for scoring; both sources receive the raw query.
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        java.util.List<com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked> matches = new java.util.ArrayList<>();
        // Each item id is scored on its display label and on the id itself.
        for (String id : MinecraftItemSearchSource.INSTANCE.suggest(query, limit * 2)) {
            String label = MarketUiFormatters.itemLabel(id);
            matches.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked(
                    id,
                    com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.score(label, id, q)));
        }
        for (String key : CatalogItemKeys.suggest(query, limit * 2)) {
            String label = CatalogItemKeys.labelForKey(key);
            // A catalog key with no catalog label falls back to the item label.
            if (label.isBlank()) {
                label = MarketUiFormatters.itemLabel(key);
            }
            matches.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked(
                    key,
                    com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.score(label, key, q)));
        }
        // Highest score comes first, and equal scores are ordered by value in natural string
        // order.
        matches.sort(java.util.Comparator.comparingInt(
                        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked::score)
                .reversed()
                .thenComparing(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked::value));
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search.SearchSuggestionRanker.Ranked ranked : matches) {
            // The same value can come from both sources. Because the list is sorted, only its
            // first, highest-scored occurrence is kept.
            if (seen.add(ranked.value())) {
                out.add(ranked.value());
            }
            // The size check comes after the add, so the loop stops as soon as limit distinct
            // values have been collected.
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }
}
