package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.search;

import java.util.List;

/** Provides ranked search suggestions for a query. */
@FunctionalInterface
public interface SearchSuggestionSource {
    /**
     * The list is ordered best first and holds at most maxResults entries.
     */
    List<String> suggest(String query, int maxResults);
}
