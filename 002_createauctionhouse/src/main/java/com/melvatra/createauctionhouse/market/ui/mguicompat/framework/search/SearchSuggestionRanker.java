/*
 * Scores candidate strings against a query in fixed tiers and sorts them into ranked suggestion
 * lists. rank() normalizes the query, scores each option's searchable text and id with score(),
 * keeps the matches and orders them by score, then value. score() is also called directly by item
 * search, and its callers must pass an already trimmed, lowercased query.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class SearchSuggestionRanker {
    private SearchSuggestionRanker() {
    }

    /**
     * Pairs a suggestion value with the number it is sorted by.
     */
    public record Ranked(String value, int score) {
    }

    public static List<String> rank(String[] options, String query, int maxResults, Function<String, String> searchableText) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Without a text function, each option is matched against itself.
        Function<String, String> textFn = searchableText == null ? Function.identity() : searchableText;
        List<Ranked> ranked = new ArrayList<>();
        for (String option : options) {
            if (option == null || option.isBlank()) {
                continue;
            }
            int score = score(textFn.apply(option), option, q);
            // An empty query keeps every non-blank option, because score returns 1 for it.
            if (q.isEmpty() || score > 0) {
                ranked.add(new Ranked(option, score));
            }
        }
        ranked.sort(Comparator.comparingInt(Ranked::score).reversed().thenComparing(Ranked::value));
        return ranked.stream().limit(Math.max(1, maxResults)).map(Ranked::value).toList();
    }

    /**
     * Tiers from best to worst: exact path or text is 120, path prefix followed by "_" or text
     * prefix is 100, path prefix is 90, path substring is 70, text substring is 50, full-id
     * substring is 30, no match is 0.
     */
    public static int score(String searchableText, String value, String query) {
        if (query == null || query.isEmpty()) {
            return 1;
        }
        String haystack = (searchableText == null ? "" : searchableText).toLowerCase(Locale.ROOT);
        String id = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // The path is everything after the first colon: "minecraft:iron_ingot" gives "iron_ingot".
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (path.equals(query) || haystack.equals(query)) {
            return 120;
        }
        // Query "iron" against "minecraft:iron_ingot" hits "iron_" here and scores 100, while
        // "iro" falls through to the plain prefix tier for 90.
        if (path.startsWith(query + "_") || haystack.startsWith(query)) {
            return 100;
        }
        if (path.startsWith(query)) {
            return 90;
        }
        if (path.contains(query)) {
            return 70;
        }
        if (haystack.contains(query)) {
            return 50;
        }
        // Only this last tier searches the namespace, so "minecraft" matches every vanilla id with
        // a low score of 30.
        if (id.contains(query)) {
            return 30;
        }
        return 0;
    }
}
