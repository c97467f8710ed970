/*
 * Glow colours for reward tiers, each kept as an opaque ARGB int and parsed from text with GRAY as
 * the fallback.
 */
package com.melvatra.createauctionhouse.market.domain;

public enum DailyRewardTierGlow {
    PURPLE(0xAA55FF),
    GOLD(0xFFD700),
    GREEN(0x55FF55),
    BLUE(0x5588FF),
    GRAY(0xAAAAAA);

    private final int argb;

    DailyRewardTierGlow(int rgb) {
        // ORing in 0xFF000000 sets the alpha byte to fully opaque, so GOLD's 0xFFD700 is stored as
        // 0xFFFFD700.
        this.argb = 0xFF000000 | rgb;
    }

    public int argb() {
        return argb;
    }

    /**
     * Matches a trimmed name in any letter case, so " gold " gives GOLD; null, blank or unknown
     * text gives GRAY.
     */
    public static DailyRewardTierGlow fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return GRAY;
        }
        try {
            return DailyRewardTierGlow.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return GRAY;
        }
    }
}
