/*
 * Immutable record of one market event. It holds who took part, which system and action, the item
 * and quantity, and the spur values charged, taxed and netted, along with a currency, a result and
 * a free-text note.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record LedgerEntry(
        long id,
        long timestamp,
        UUID primaryPlayerId,
        UUID secondaryPlayerId,
        String system,
        ActionType actionType,
        String itemId,
        long quantity,
        long unitSpurValue,
        long grossSpurValue,
        long taxOrFeeSpurValue,
        long netSpurValue,
        String currency,
        String result,
        String note
) {
    /**
     * Action kinds are grouped by subsystem: listings, orders, server shop and sell, roles and
     * central exchange, then mailbox, daily rewards and admin or config changes.
     */
    public enum ActionType {
        LISTING_CREATED, LISTING_BOUGHT, LISTING_CANCELED, LISTING_EXPIRED,
        ORDER_CREATED, ORDER_FULFILLED, ORDER_CANCELED, ORDER_EXPIRED,
        SERVER_SHOP_PURCHASE, SERVER_SELL_PAYOUT, ROLE_SELECTED, ROLE_CHANGED_BY_ADMIN, ROLE_CLEARED, ROLE_SWITCH_COST_PAID, ROLE_PREFIX_UPDATED, ROLE_CONFIG_CHANGED, ROLE_PROGRESSION_UNLOCKED, ROLE_BOOST_APPLIED_AGGREGATE,
        EXCHANGE_RULE_CONFIGURED, EXCHANGE_SUPPLIED, EXCHANGE_DEMANDED, EXCHANGE_SYNTHETIC_DEMAND_FILLED, EXCHANGE_SUPPLY_BLOCKED, EXCHANGE_DEMAND_BLOCKED, EXCHANGE_PRICE_SNAPSHOT,
        MAILBOX_CLAIMED, DAILY_REWARD_CLAIMED, ADMIN_ADJUSTMENT, CONFIG_CHANGED
    }
}
