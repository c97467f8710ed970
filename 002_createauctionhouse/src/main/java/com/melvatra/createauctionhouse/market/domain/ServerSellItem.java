/*
 * Server sell catalogue entry: accepted item, display data, base payout with bounds, access
 * requirements, cooldown, limit and running acceptance and payout counters.
 */
package com.melvatra.createauctionhouse.market.domain;

public record ServerSellItem(
        String id,
        MarketItemKey itemKey,
        StoredItemStack displayStack,
        String displayName,
        String category,
        long basePayoutSpur,
        long minPayoutSpur,
        long maxPayoutSpur,
        boolean enabled,
        String roleRequirement,
        String permissionRequirement,
        long cooldownSeconds,
        long sellLimit,
        long globalAcceptedQuantity,
        long totalPayoutCounter
) {
}
