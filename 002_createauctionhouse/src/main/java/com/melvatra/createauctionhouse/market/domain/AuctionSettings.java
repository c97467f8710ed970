/*
 * Rules for auction listings: which player actions are allowed, per-player listing cap, price and
 * duration bounds, creation fee, sale tax, and an item filter that lists either banned or allowed
 * ids depending on whitelistMode. Prices are in spur and durations in seconds.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.LinkedHashSet;
import java.util.Set;

public record AuctionSettings(
    boolean allowListingCreation,
    boolean allowListingCancellation,
    boolean allowPartialPurchases,
    boolean allowExpiredListingAutoReturn,
    boolean allowSelfBuy,
    int maxActiveListingsPerPlayer,
    long minUnitPriceSpur,
    long maxUnitPriceSpur,
    long minDurationSeconds,
    long defaultDurationSeconds,
    long maxDurationSeconds,
    long listingCreationFeeSpur,
    int saleTaxPercent,
    boolean whitelistMode,
    Set<String> bannedItemIds,
    Set<String> allowedItemIds
) {
    /**
     * Defaults allow everything except buying your own listing. Prices run from 1 to 1,000,000
     * spur, and durations from 60 s up to seven days, one day by default. The item filter sets
     * start empty and stay mutable.
     */
    public static AuctionSettings defaults() {
        return new AuctionSettings(
            true,
            true,
            true,
            true,
            false,
            16,
            1L,
            1_000_000L,
            60L,
            86_400L,
            604_800L,
            0L,
            5,
            false,
            new LinkedHashSet<>(),
            new LinkedHashSet<>()
        );
    }
}
