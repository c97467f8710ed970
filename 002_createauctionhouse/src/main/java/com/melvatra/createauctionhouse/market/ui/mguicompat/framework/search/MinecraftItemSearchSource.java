/*
 * Suggests item registry ids for a query by scoring every registered item's localized name and id,
 * then returning the best ids first. Scoring is delegated to SearchSuggestionRanker.score, and
 * this class only filters, sorts and truncates the results. The whole registry is walked on every
 * call.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Ranked search of all registered items by id and localized name substring. */
public final class MinecraftItemSearchSource implements SearchSuggestionSource {
    /**
     * Holds no state, so the one shared instance serves all callers.
     */
    public static final MinecraftItemSearchSource INSTANCE = new MinecraftItemSearchSource();

    private MinecraftItemSearchSource() {
    }

    @Override
    public List<String> suggest(String query, int maxResults) {
        // The query is trimmed and lowercased here because score compares it against lowercased
        // text and does not normalize it itself.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Requests for zero or fewer results still return at least one match.
        int limit = Math.max(1, maxResults);
        List<SearchSuggestionRanker.Ranked> matches = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            if (key == null) {
                continue;
            }
            String id = key.toString();
            // The air item is left out of suggestions.
            if (id.isBlank() || "minecraft:air".equals(id)) {
                continue;
            }
            // The searchable label is the hover name of a fresh one-item stack.
            String label = new ItemStack(item).getHoverName().getString();
            int score = SearchSuggestionRanker.score(label, id, q);
            // An empty query gets score 1 for every item, so all items are kept. Otherwise
            // non-matches are dropped.
            if (!q.isEmpty() && score <= 0) {
                continue;
            }
            matches.add(new SearchSuggestionRanker.Ranked(id, score));
        }
        // Higher scores come first, and ties are broken by ascending id so the order is stable
        // between calls.
        matches.sort(
                Comparator.comparingInt(SearchSuggestionRanker.Ranked::score)
                        .reversed()
                        .thenComparing(SearchSuggestionRanker.Ranked::value));
        return matches.stream().limit(limit).map(SearchSuggestionRanker.Ranked::value).toList();
    }
}
