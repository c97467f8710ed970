/*
 * Side of a synthetic tick, either none, supply or demand, read from text with a fallback to NONE.
 */
package com.melvatra.createauctionhouse.market.domain;

public enum SyntheticTickSide {
    NONE,
    SUPPLY,
    DEMAND;

    /**
     * Null, blank or unrecognised text all map to NONE instead of throwing.
     */
    public static SyntheticTickSide fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return NONE;
        }
        try {
            return SyntheticTickSide.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }

    /**
     * Swaps supply and demand; NONE stays NONE.
     */
    public SyntheticTickSide inhibit() {
        return switch (this) {
            case NONE -> NONE;
            case SUPPLY -> DEMAND;
            case DEMAND -> SUPPLY;
        };
    }
}
