package com.melvatra.createauctionhouse.market.service;

/** Tab labels used by player and admin menus. */
public final class MarketTabs {

    private MarketTabs() {
    }

    /** Tabs that show shared market data. */
    public static boolean isSharedMarketTab(String tab) {
        // Null or blank means no tab is selected, so there is nothing to sync.
        if (tab == null || tab.isBlank()) {
            return false;
        }
        return switch (tab) {
            // Both current labels and alternate labels such as "Browse" and "Exchange" are
            // accepted, so a session storing either form is still refreshed.
            case "Auctions", "Browse", "Sell / My Listings", "Orders", "My Orders",
                    "Exchange", "Central Exchange", "Server Shop", "Server Sell" -> true;
            default -> false;
        };
    }

    public static boolean isCentralExchangeTab(String tab) {
        if (tab == null || tab.isBlank()) {
            return false;
        }
        // "Exchange" is treated the same as "Central Exchange".
        return "Exchange".equals(tab) || "Central Exchange".equals(tab);
    }

    /** Leaderboard tab labels, accepting {@code Rankings} as an alias. */
    public static boolean isLeaderboardTab(String tab) {
        if (tab == null || tab.isBlank()) {
            return false;
        }
        return "Leaderboard".equals(tab) || "Rankings".equals(tab);
    }

    /** Maps the {@code Rankings} alias to {@code Leaderboard}; other tabs are returned unchanged. */
    public static String normalizePlayerTab(String tab) {
        // Null and blank pass through unchanged, so callers must still handle a missing tab.
        if (tab == null || tab.isBlank()) {
            return tab;
        }
        if ("Rankings".equals(tab)) {
            return "Leaderboard";
        }
        return tab;
    }
}
