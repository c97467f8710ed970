/*
 * Builds SearchSuggestionSource lambdas: ranked lookups over a fixed string array, and merges of
 * several sources into one list. The option sources delegate ranking to
 * SearchSuggestionRanker.rank. combine() keeps each source's own order, places earlier sources
 * first and drops later duplicates. mergeOptionsAnd puts the fixed options ahead of a supplemental
 * source such as item search.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Reusable suggestion sources: static options and merged lists. */
public final class SearchSuggestionSources {
    private SearchSuggestionSources() {
    }

    /** Ranked autocomplete over a fixed vocabulary. */
    public static SearchSuggestionSource fromOptions(String[] options) {
        // The array is cloned, so later edits to the caller's array don't change the suggestions.
        String[] copy = options == null ? new String[0] : options.clone();
        return (query, max) -> SearchSuggestionRanker.rank(copy, query, max, Function.identity());
    }

    /** Options with custom searchable text per id. */
    public static SearchSuggestionSource fromOptions(String[] options, Function<String, String> searchableText) {
        String[] copy = options == null ? new String[0] : options.clone();
        Function<String, String> text = searchableText == null
                ? Function.identity()
                : searchableText;
        return (query, max) -> SearchSuggestionRanker.rank(copy, query, max, text);
    }

    /** Merges sources in order, dropping duplicate values. */
    public static SearchSuggestionSource combine(SearchSuggestionSource... sources) {
        SearchSuggestionSource[] copy = sources == null ? new SearchSuggestionSource[0] : sources;
        return (query, max) -> {
            // The seen set drops any value an earlier source already returned, so the first source
            // wins.
            Set<String> seen = new LinkedHashSet<>();
            List<SearchSuggestionRanker.Ranked> merged = new ArrayList<>();
            for (SearchSuggestionSource source : copy) {
                if (source == null) {
                    continue;
                }
                // Each source is asked for up to max values, so up to sources × max values are
                // collected before the final limit.
                for (String value : source.suggest(query, max)) {
                    if (value != null && !value.isBlank() && seen.add(value)) {
                        // The score slot just holds the insertion index. No sort follows, so the
                        // merged order is source order.
                        merged.add(new SearchSuggestionRanker.Ranked(value, merged.size()));
                    }
                }
            }
            // Unlike rank, max is not raised to 1 here, so max 0 returns an empty list.
            return merged.stream().limit(max).map(SearchSuggestionRanker.Ranked::value).toList();
        };
    }

    /** Fixed options followed by a supplemental source. */
    public static SearchSuggestionSource mergeOptionsAnd(
            String[] options,
            Function<String, String> searchableText,
            SearchSuggestionSource supplemental) {
        // The fixed options come first, so they keep their place when the supplemental source
        // repeats them.
        return combine(fromOptions(options, searchableText), supplemental);
    }
}
