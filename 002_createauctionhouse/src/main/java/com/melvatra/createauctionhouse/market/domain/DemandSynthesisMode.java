package com.melvatra.createauctionhouse.market.domain;

/**
 * How synthetic demand or supply is added on top of the players' own trading.
 */
public enum DemandSynthesisMode {
    /**
     * OFF is also the fallback for names that cannot be read.
     */
    OFF,
    MULTIPLIER,
    NOISE,
    EXPONENTIAL,
    TREND_CONTINUATION;

    /**
     * Case and surrounding whitespace are ignored; null, blank and unknown names fall back to OFF.
     */
    public static DemandSynthesisMode fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return OFF;
        }
        try {
            // Trimmed and upper-cased, so " noise " gives NOISE.
            return DemandSynthesisMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return OFF;
        }
    }
}
