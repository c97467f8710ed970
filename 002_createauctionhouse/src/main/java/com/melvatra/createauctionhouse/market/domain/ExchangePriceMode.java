package com.melvatra.createauctionhouse.market.domain;

/**
 * How an exchange price moves with signed stock: a fixed Spur delta per unit, or a compounding
 * percent per unit (of the base or of the current price).
 */
public enum ExchangePriceMode {
    FIXED_DELTA,
    PERCENT_OF_BASE,
    PERCENT_OF_CURRENT;

    /**
     * Case and surrounding whitespace are ignored; null, blank and unknown names fall back to
     * PERCENT_OF_BASE, the global default mode.
     */
    public static ExchangePriceMode fromString(String raw) {
        // A missing mode means the global default.
        if (raw == null || raw.isBlank()) {
            return PERCENT_OF_BASE;
        }
        try {
            // Trimmed and upper-cased, so "fixed_delta" gives FIXED_DELTA.
            return ExchangePriceMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return PERCENT_OF_BASE;
        }
    }
}
