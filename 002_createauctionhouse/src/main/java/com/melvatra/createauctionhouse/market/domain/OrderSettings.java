/*
 * Buy order configuration: permission toggles, escrow and refund rules, caps, offer and duration
 * bounds, fee, tax and item filter sets.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.LinkedHashSet;
import java.util.Set;

public record OrderSettings(
        boolean allowOrderCreation,
        boolean allowOrderCancellation,
        boolean allowPartialFulfillment,
        boolean allowSelfFill,
        boolean requireEscrowUpfront,
        boolean refundEscrowOnCancel,
        boolean refundEscrowOnExpire,
        int maxActiveOrdersPerPlayer,
        long minUnitOfferSpur,
        long maxUnitOfferSpur,
        long minDurationSeconds,
        long defaultDurationSeconds,
        long maxDurationSeconds,
        long orderCreationFeeSpur,
        int fulfillmentTaxPercent,
        boolean whitelistMode,
        Set<String> bannedItemIds,
        Set<String> allowedItemIds
) {
    public static OrderSettings defaults() {
        // Defaults allow 16 active orders and offers from 1 to 1,000,000 spur. Durations run from
        // 60 seconds to seven days with a one-day default. There is no creation fee, a 5%
        // fulfillment tax, blacklist mode with empty sets, and self-fill is off.
        return new OrderSettings(true, true, true, false, true, true, true, 16,
                1L, 1_000_000L,
                60L, 86_400L, 604_800L,
                0L, 5, false, new LinkedHashSet<>(), new LinkedHashSet<>());
    }
}
