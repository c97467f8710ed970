package com.melvatra.createauctionhouse.market.domain;

/**
 * The area an action belongs to; it travels by name in ClientActionPayload.
 */
public enum AdminActionCategory {
    GENERAL,
    AUCTIONS,
    ORDERS,
    SERVER_SHOP,
    SERVER_SELL,
    CENTRAL_EXCHANGE,
    DYNAMIC_PRICING,
    PLAYERS,
    LEDGER,
    MAINTENANCE,
    COMPANIES;

    /**
     * Blank or unknown names decode to GENERAL, so a bad category never stops an action from
     * being handled.
     */
    public static AdminActionCategory fromWire(String name) {
        if (name == null || name.isBlank()) {
            return GENERAL;
        }
        try {
            // Only trimmed: the match keeps case, so "auctions" decodes to GENERAL.
            return AdminActionCategory.valueOf(name.trim());
        } catch (IllegalArgumentException e) {
            return GENERAL;
        }
    }
}
