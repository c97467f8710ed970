package com.melvatra.createauctionhouse.market.domain;

/**
 * How free claims are valued. {@link #FIXED_SPUR} gives the tier's fixed payout; {@link #PERCENT_OF_BALANCE}
 * uses the tier's balance percent of the player's balance.
 */
public enum DailyRewardMode {
    /** Tier balance percent of the player's balance. */
    PERCENT_OF_BALANCE,
    /** Fixed Spur per tier (default). */
    FIXED_SPUR;

    /**
     * Blank or unrecognised input falls back to FIXED_SPUR; the short aliases are checked only
     * after valueOf rejects the text.
     */
    public static DailyRewardMode fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return FIXED_SPUR;
        }
        try {
            return DailyRewardMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            // The aliases are compared untrimmed, so " pct" with a leading space falls through to
            // FIXED_SPUR.
            if ("percent".equalsIgnoreCase(raw) || "pct".equalsIgnoreCase(raw) || "%".equals(raw)) {
                return PERCENT_OF_BALANCE;
            }
            return FIXED_SPUR;
        } 
    }
}
