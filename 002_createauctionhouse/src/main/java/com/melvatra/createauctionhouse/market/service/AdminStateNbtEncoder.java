/*
 * Turns market settings and catalog records into Minecraft NBT CompoundTags, using fixed string
 * keys that are mostly the accessor names. Each static method builds a fresh tag from one object
 * and reads only that object's accessors, with no shared state. Value types follow the source:
 * booleans, ints, longs, doubles and enum constant names. Collections take two forms: dimension
 * ids become ListTags through encodeStringList, and item id collections become one comma-joined
 * string. Central exchange settings are passed on to CentralExchangeSettingsCodec, and the item
 * encoders write only the catalog definition fields.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.persistence.config.CentralExchangeSettingsCodec;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

final class AdminStateNbtEncoder {
    /**
     * The private constructor means the class only serves its static encoders and cannot be
     * instantiated.
     */
    private AdminStateNbtEncoder() {
    }

    /**
     * Writes one boolean per feature switch, each under the name of its accessor.
     */
    static CompoundTag encodeFeatureSettings(FeatureSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("auctionsEnabled", settings.auctionsEnabled());
        tag.putBoolean("ordersEnabled", settings.ordersEnabled());
        tag.putBoolean("serverShopEnabled", settings.serverShopEnabled());
        tag.putBoolean("serverSellEnabled", settings.serverSellEnabled());
        tag.putBoolean("centralExchangeEnabled", settings.centralExchangeEnabled());
        tag.putBoolean("dynamicPricingEnabled", settings.dynamicPricingEnabled());
        tag.putBoolean("historyEnabled", settings.historyEnabled());
        tag.putBoolean("mailboxEnabled", settings.mailboxEnabled());
        tag.putBoolean("dailyRewardsEnabled", settings.dailyRewardsEnabled());
        tag.putBoolean("numismaticsPhysicalCurrencyEnabled", settings.numismaticsPhysicalCurrencyEnabled());
        return tag;
    }

    /**
     * Delegates entirely to CentralExchangeSettingsCodec. The overload below also passes the
     * MarketWorldState for the codec to use.
     */
    static CompoundTag encodeCentralExchangeSettings(CentralExchangeSettings settings) {
        return CentralExchangeSettingsCodec.encode(settings);
    }

    static CompoundTag encodeCentralExchangeSettings(CentralExchangeSettings settings, MarketWorldState worldState) {
        return CentralExchangeSettingsCodec.encode(settings, worldState);
    }

    /**
     * Writes limits, fees, durations and formatting flags with their Java types kept, using
     * putInt, putLong or putBoolean. A reader must use the matching getter type for each key.
     */
    static CompoundTag encodeAdminSettings(AdminSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("adminPermissionLevel", settings.adminPermissionLevel());
        tag.putLong("expensiveConfirmationThresholdSpur", settings.expensiveConfirmationThresholdSpur());
        tag.putLong("maxTransactionSpur", settings.maxTransactionSpur());
        tag.putLong("defaultListingDurationSeconds", settings.defaultListingDurationSeconds());
        tag.putLong("defaultOrderDurationSeconds", settings.defaultOrderDurationSeconds());
        tag.putLong("maxListingDurationSeconds", settings.maxListingDurationSeconds());
        tag.putLong("maxOrderDurationSeconds", settings.maxOrderDurationSeconds());
        tag.putLong("listingCreationFeeSpur", settings.listingCreationFeeSpur());
        tag.putInt("listingSaleTaxPercent", settings.listingSaleTaxPercent());
        tag.putLong("orderCreationFeeSpur", settings.orderCreationFeeSpur());
        tag.putInt("orderFulfillmentTaxPercent", settings.orderFulfillmentTaxPercent());
        tag.putInt("maxActiveListingsPerPlayer", settings.maxActiveListingsPerPlayer());
        tag.putInt("maxActiveOrdersPerPlayer", settings.maxActiveOrdersPerPlayer());
        tag.putBoolean("dimensionWhitelistMode", settings.dimensionWhitelistMode());
        // Each dimension set is copied with List.copyOf, which throws NullPointerException on a
        // null element, and then written as a ListTag of StringTags in the set's iteration order.
        // These two keys are snake_case, unlike the others.
        tag.put("banned_dimension_ids", encodeStringList(List.copyOf(settings.bannedDimensionIds())));
        tag.put("allowed_dimension_ids", encodeStringList(List.copyOf(settings.allowedDimensionIds())));
        tag.putBoolean("showPlayerRankings", settings.showPlayerRankings());
        // The metric is stored by enum constant name, so renaming a constant changes the stored
        // string.
        tag.putString("playerRankingMetric", settings.playerRankingMetric().name());
        tag.putLong("balanceRefreshIntervalSeconds", settings.balanceRefreshIntervalSeconds());
        tag.putBoolean("compactNumberFormat", settings.compactNumberFormat());
        tag.putBoolean("adminCompactNumberFormat", settings.adminCompactNumberFormat());
        tag.putBoolean("useThousandsSeparators", settings.useThousandsSeparators());
        tag.putBoolean("newPlayerBankBonusEnabled", settings.newPlayerBankBonusEnabled());
        tag.putLong("newPlayerBankBonusSpur", settings.newPlayerBankBonusSpur());
        return tag;
    }

    /**
     * Writes only the two player-facing number-format flags, under the same keys that
     * encodeAdminSettings uses, so both tags expose them under identical names.
     */
    static CompoundTag encodePlayerDisplaySettings(AdminSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("compactNumberFormat", settings.compactNumberFormat());
        tag.putBoolean("useThousandsSeparators", settings.useThousandsSeparators());
        return tag;
    }

    /**
     * Writes the auction rule switches, price and duration bounds, and fees, using the accessor
     * names as keys.
     */
    static CompoundTag encodeAuctionSettings(AuctionSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("allowListingCreation", settings.allowListingCreation());
        tag.putBoolean("allowListingCancellation", settings.allowListingCancellation());
        tag.putBoolean("allowPartialPurchases", settings.allowPartialPurchases());
        tag.putBoolean("allowExpiredListingAutoReturn", settings.allowExpiredListingAutoReturn());
        tag.putBoolean("allowSelfBuy", settings.allowSelfBuy());
        tag.putInt("maxActiveListingsPerPlayer", settings.maxActiveListingsPerPlayer());
        tag.putLong("minUnitPriceSpur", settings.minUnitPriceSpur());
        tag.putLong("maxUnitPriceSpur", settings.maxUnitPriceSpur());
        tag.putLong("minDurationSeconds", settings.minDurationSeconds());
        tag.putLong("defaultDurationSeconds", settings.defaultDurationSeconds());
        tag.putLong("maxDurationSeconds", settings.maxDurationSeconds());
        tag.putLong("listingCreationFeeSpur", settings.listingCreationFeeSpur());
        tag.putInt("saleTaxPercent", settings.saleTaxPercent());
        tag.putBoolean("whitelistMode", settings.whitelistMode());
        // Item id collections are flattened into one comma-joined string instead of a ListTag. For
        // example, ["minecraft:stone","minecraft:dirt"] becomes "minecraft:stone,minecraft:dirt",
        // and an empty collection becomes "".
        tag.putString("bannedItemIds", String.join(",", settings.bannedItemIds()));
        tag.putString("allowedItemIds", String.join(",", settings.allowedItemIds()));
        return tag;
    }

    /**
     * Uses the same layout as the auction settings, with offer bounds, escrow and refund switches,
     * and the fulfillment tax.
     */
    static CompoundTag encodeOrderSettings(OrderSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("allowOrderCreation", settings.allowOrderCreation());
        tag.putBoolean("allowOrderCancellation", settings.allowOrderCancellation());
        tag.putBoolean("allowPartialFulfillment", settings.allowPartialFulfillment());
        tag.putBoolean("allowSelfFill", settings.allowSelfFill());
        tag.putBoolean("requireEscrowUpfront", settings.requireEscrowUpfront());
        tag.putBoolean("refundEscrowOnCancel", settings.refundEscrowOnCancel());
        tag.putBoolean("refundEscrowOnExpire", settings.refundEscrowOnExpire());
        tag.putInt("maxActiveOrdersPerPlayer", settings.maxActiveOrdersPerPlayer());
        tag.putLong("minUnitOfferSpur", settings.minUnitOfferSpur());
        tag.putLong("maxUnitOfferSpur", settings.maxUnitOfferSpur());
        tag.putLong("minDurationSeconds", settings.minDurationSeconds());
        tag.putLong("defaultDurationSeconds", settings.defaultDurationSeconds());
        tag.putLong("maxDurationSeconds", settings.maxDurationSeconds());
        tag.putLong("orderCreationFeeSpur", settings.orderCreationFeeSpur());
        tag.putInt("fulfillmentTaxPercent", settings.fulfillmentTaxPercent());
        tag.putBoolean("whitelistMode", settings.whitelistMode());
        // Item ids are joined with commas in the same way as the auction settings.
        tag.putString("bannedItemIds", String.join(",", settings.bannedItemIds()));
        tag.putString("allowedItemIds", String.join(",", settings.allowedItemIds()));
        return tag;
    }

    /**
     * Fractional tuning values such as smoothing, sensitivity and multipliers are stored as
     * doubles. Intervals, stock targets and limits are stored as longs.
     */
    static CompoundTag encodeDynamicSettings(DynamicPricingSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enabled", settings.enabled());
        tag.putLong("updateIntervalSeconds", settings.updateIntervalSeconds());
        tag.putDouble("smoothingFactor", settings.smoothingFactor());
        tag.putDouble("maxPercentChangePerUpdate", settings.maxPercentChangePerUpdate());
        tag.putDouble("sensitivity", settings.sensitivity());
        tag.putLong("defaultTargetStock", settings.defaultTargetStock());
        tag.putDouble("minMultiplier", settings.minMultiplier());
        tag.putDouble("maxMultiplier", settings.maxMultiplier());
        tag.putBoolean("freezeAllPrices", settings.freezeAllPrices());
        tag.putBoolean("allowNegativeStockByDefault", settings.allowNegativeStockByDefault());
        tag.putLong("defaultNegativeStockLimit", settings.defaultNegativeStockLimit());
        return tag;
    }

    /**
     * Writes only the catalog definition. itemKey contributes just its itemId, while displayStack,
     * globalPurchaseCounter and revenueCounter are not written, so this tag alone cannot rebuild a
     * full ServerShopItem.
     */
    static CompoundTag encodeShopItem(ServerShopItem item) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.id());
        tag.putString("itemId", item.itemKey().itemId());
        tag.putString("displayName", item.displayName());
        tag.putString("category", item.category());
        tag.putLong("basePriceSpur", item.basePriceSpur());
        tag.putLong("minPriceSpur", item.minPriceSpur());
        tag.putLong("maxPriceSpur", item.maxPriceSpur());
        tag.putBoolean("enabled", item.enabled());
        // Both requirement strings pass through MarketNbtHelper.defaultIfBlank with "" as the
        // fallback before being written.
        tag.putString("roleRequirement", MarketNbtHelper.defaultIfBlank(item.roleRequirement(), ""));
        tag.putString("permissionRequirement", MarketNbtHelper.defaultIfBlank(item.permissionRequirement(), ""));
        tag.putLong("cooldownSeconds", item.cooldownSeconds());
        tag.putLong("purchaseLimit", item.purchaseLimit());
        return tag;
    }

    /**
     * Mirrors encodeShopItem with payout fields and sellLimit. displayStack,
     * globalAcceptedQuantity and totalPayoutCounter are not written.
     */
    static CompoundTag encodeSellItem(ServerSellItem item) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.id());
        tag.putString("itemId", item.itemKey().itemId());
        tag.putString("displayName", item.displayName());
        tag.putString("category", item.category());
        tag.putLong("basePayoutSpur", item.basePayoutSpur());
        tag.putLong("minPayoutSpur", item.minPayoutSpur());
        tag.putLong("maxPayoutSpur", item.maxPayoutSpur());
        tag.putBoolean("enabled", item.enabled());
        tag.putString("roleRequirement", MarketNbtHelper.defaultIfBlank(item.roleRequirement(), ""));
        tag.putString("permissionRequirement", MarketNbtHelper.defaultIfBlank(item.permissionRequirement(), ""));
        tag.putLong("cooldownSeconds", item.cooldownSeconds());
        tag.putLong("sellLimit", item.sellLimit());
        return tag;
    }

    /**
     * Writes the pricing bounds, the current price, supply and demand counters, per-item tuning
     * and the trade switches for one exchange item.
     */
    static CompoundTag encodeExchangeState(CentralExchangeItemState item) {
        CompoundTag tag = new CompoundTag();
        tag.putString("itemId", item.itemId());
        // The display stack is reduced to its item id under a separate key from itemId.
        tag.putString("displayItemId", item.displayStack().itemId());
        tag.putLong("basePriceSpur", item.basePriceSpur());
        tag.putLong("minPriceSpur", item.minPriceSpur());
        tag.putLong("maxPriceSpur", item.maxPriceSpur());
        tag.putLong("currentPriceSpur", item.currentPriceSpur());
        tag.putLong("signedCentralQuantity", item.signedCentralQuantity());
        tag.putLong("totalSuppliedLifetime", item.totalSuppliedLifetime());
        tag.putLong("totalDemandedLifetime", item.totalDemandedLifetime());
        tag.putLong("recentSupplied", item.recentSupplied());
        tag.putLong("recentDemanded", item.recentDemanded());
        tag.putLong("targetStock", item.targetStock());
        tag.putDouble("sensitivity", item.sensitivity());
        tag.putDouble("maxChangePerUpdate", item.maxChangePerUpdate());
        tag.putDouble("smoothingFactor", item.smoothingFactor());
        tag.putBoolean("buyEnabled", item.buyEnabled());
        tag.putBoolean("sellEnabled", item.sellEnabled());
        tag.putBoolean("allowNegativeStock", item.allowNegativeStock());
        tag.putLong("negativeStockLimit", item.negativeStockLimit());
        tag.putBoolean("enabled", item.enabled());
        // Both priceMode and catalogKind (below) are stored by enum constant name.
        tag.putString("priceMode", item.priceMode().name());
        tag.putDouble("priceDeltaOrPercent", item.priceDeltaOrPercent());
        tag.putDouble("volatilityWeight", item.volatilityWeight());
        tag.putString("catalogKind", item.catalogKind().name());
        return tag;
    }

    /**
     * Adds each string as a StringTag in list order. An empty list gives an empty ListTag.
     */
    static ListTag encodeStringList(List<String> values) {
        ListTag tag = new ListTag();
        for (String value : values) {
            tag.add(StringTag.valueOf(value));
        }
        return tag;
    }
}
