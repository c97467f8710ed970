/*
 * Immutable record describing one server shop entry: the item and its display stack, price bounds,
 * enable flag, role and permission requirements, cooldown, purchase limit and running counters.
 */
package com.melvatra.createauctionhouse.market.domain;

public record ServerShopItem(
        String id,
        MarketItemKey itemKey,
        StoredItemStack displayStack,
        String displayName,
        String category,
        long basePriceSpur,
        long minPriceSpur,
        long maxPriceSpur,
        boolean enabled,
        String roleRequirement,
        String permissionRequirement,
        long cooldownSeconds,
        long purchaseLimit,
        long globalPurchaseCounter,
        long revenueCounter
) {
}
