/*
 * Applies admin toggles and numeric changes to the auction settings held in world state.
 * AuctionSettings is never changed in place. Each branch passes every constructor argument from
 * the current value, changes one, and stores the new object with setAuctionSettings. The
 * dispatcher marks the runtime dirty after each of these calls.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

final class AdminAuctionSettingsActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminAuctionSettingsActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    /**
     * Only "create", "cancel", "partial" and "selfBuy" flip a flag. Any other key stores the
     * current object back unchanged, so a toggle for auto-return or whitelist mode has no effect
     * here.
     */
    void toggleAuctionSetting(String key) {
        AuctionSettings s = runtime.state.auctionSettings();
        MarketWorldState state = runtime.state;
        // Arguments are positional and must follow the constructor's order. Several are booleans
        // or numbers of the same type, so a swapped pair would still compile.
        AuctionSettings next = switch (key) {
            case "create" -> new AuctionSettings(!s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "cancel" -> new AuctionSettings(s.allowListingCreation(), !s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "partial" -> new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), !s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "selfBuy" -> new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), !s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            default -> s;
        };
        state.setAuctionSettings(next);
    }

    /**
     * Adds delta to one long setting ("minPrice", "maxPrice" or "fee"). Other keys store the
     * current object back unchanged.
     */
    void adjustAuctionLong(String key, long delta) {
        AuctionSettings s = runtime.state.auctionSettings();
        MarketWorldState state = runtime.state;
        AuctionSettings next = switch (key) {
            // The minimum price never drops below 1: with a minimum of 5 and delta -10, max(1, -5)
            // gives 1.
            case "minPrice" -> new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), Math.max(1, s.minUnitPriceSpur() + delta), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            // The maximum is floored at the current minimum. With a minimum of 10, a maximum of 15
            // and delta -20, max(10, -5) gives 10.
            case "maxPrice" -> new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), Math.max(s.minUnitPriceSpur(), s.maxUnitPriceSpur() + delta), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            // The listing fee is floored at 0, so a fee of 3 with delta -5 becomes 0.
            case "fee" -> new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), Math.max(0, s.listingCreationFeeSpur() + delta), s.saleTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            default -> s;
        };
        state.setAuctionSettings(next);
    }

    /**
     * Only "tax" is handled. Unlike the other two methods, any other key writes nothing at all.
     */
    void adjustAuctionInt(String key, long delta) {
        AuctionSettings s = runtime.state.auctionSettings();
        if ("tax".equals(key)) {
            // The int tax plus the long delta is computed as a long, so a large delta cannot
            // overflow before the clamp to 0 to 100. For example, tax 95 with delta +10 gives 100,
            // and tax 3 with delta -5 gives 0. The int cast then always fits.
            runtime.state.setAuctionSettings(new AuctionSettings(s.allowListingCreation(), s.allowListingCancellation(), s.allowPartialPurchases(), s.allowExpiredListingAutoReturn(), s.allowSelfBuy(), s.maxActiveListingsPerPlayer(), s.minUnitPriceSpur(), s.maxUnitPriceSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.listingCreationFeeSpur(), (int) Math.max(0, Math.min(100, s.saleTaxPercent() + delta)), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds()));
        }
    }

}
