package com.melvatra.createauctionhouse.market.domain;

/**
 * What a central exchange catalog entry trades: plain items, fluids (by the bucket) or stress
 * units.
 */
public enum ExchangeCatalogKind {
    ITEM,
    FLUID,
    SU;

    /**
     * Case and surrounding whitespace are ignored; null, blank and unknown names fall back to
     * ITEM.
     */
    public static ExchangeCatalogKind fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return ITEM;
        }
        try {
            // Trimmed and upper-cased, so " fluid " gives FLUID.
            return ExchangeCatalogKind.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return ITEM;
        }
    }
}
