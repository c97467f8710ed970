/*
 * Maps a raw leaderboard tab label to "players" or "companies" after trimming and lowercasing.
 * Null, blank and unrecognized labels fall back to "players".
 */
package com.melvatra.createauctionhouse.market.ui.compose;

public final class LeaderboardSubview {
    public static final String PLAYERS = "players";
    public static final String COMPANIES = "companies";

    private LeaderboardSubview() {
    }

    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) return PLAYERS;
        return switch (raw.trim().toLowerCase()) {
            case "company", COMPANIES -> COMPANIES;
            case "player", PLAYERS -> PLAYERS;
            default -> PLAYERS;
        };
    }
}
