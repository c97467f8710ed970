/*
 * Result codes shared by market operations, where OK marks success and every other value names why
 * a request was refused or failed.
 */
package com.melvatra.createauctionhouse.market.domain;

public enum MarketErrorCode {
    /**
     * The only success value, used by MarketResult.ok.
     */
    OK,
    FEATURE_DISABLED,
    PERMISSION_DENIED,
    NOT_FOUND,
    STALE_STATE,
    INVALID_ITEM,
    INVALID_QUANTITY,
    INVALID_PRICE,
    INVALID_DURATION,
    DUPLICATE_ENTRY,
    INSUFFICIENT_FUNDS,
    INSUFFICIENT_ITEMS,
    INVENTORY_FULL,
    CURRENCY_UNAVAILABLE,
    ROLE_REQUIRED,
    ROLE_NOT_ALLOWED,
    ROLE_COOLDOWN_ACTIVE,
    ROLE_FULL,
    ROLE_PROGRESS_LOCKED,
    COOLDOWN_ACTIVE,
    LIMIT_REACHED,
    CONFIG_INVALID,
    DEPENDENCY_MISSING,
    OVERFLOW,
    CREATE_HOOK_UNAVAILABLE,
    INTERNAL_ERROR
}
