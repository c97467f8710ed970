/*
 * Turns admin form submissions, delivered as NBT compounds, into new settings and catalog records,
 * and stores them straight into the shared market state held by the runtime. Most fields read the
 * current configured value as their fallback, so a missing or unparseable entry keeps what is
 * already set. The whole record is then replaced with one set or put call. Six of the nine apply
 * methods end by running the injected validation callback, which therefore checks values that are
 * already stored. The shop, sell and exchange editors also record the edited entry as the player's
 * selected target, keyed by player UUID.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.DailyRewardSettings;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTier;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTierGlow;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.SpurParseResult;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.platform.CatalogItemKeys;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no state of its own. Every read and write goes through the runtime's state, services and
 * selected-target map.
 */
final class AdminFormParser {
/**
 * Shared runtime that supplies the live settings, the catalog maps, the inventory and pricing
 * services, and the per-player selection map this parser writes into.
 */
private final MarketRuntime runtime;
/**
 * Check run after the auction, order, shop, sell and exchange writes. It runs after the new values
 * are already in state, so a throw reaches the caller after the store has happened.
 */
private final Runnable validateOrThrow;

AdminFormParser(MarketRuntime runtime, Runnable validateOrThrow) {
    this.runtime = runtime;
    this.validateOrThrow = validateOrThrow;
}

/**
 * Tests for the key first, because CompoundTag.getBoolean reads a missing key as false and would
 * silently switch off a flag the form never sent.
 */
private static boolean boolValue(CompoundTag data, String key, boolean fallback) {
    return data.contains(key) ? data.getBoolean(key) : fallback;
}

/**
 * Below-minimum input falls back, not to the minimum itself, but to the larger of minimum and
 * fallback. For example, 30 with minimum 60 and fallback 3600 yields 3600, while 30 with fallback
 * 10 yields 60.
 */
private static long positiveLong(CompoundTag data, String key, long fallback, long minimum) {
    long parsed = MarketNbtHelper.parseLong(data, key, fallback);
    return parsed >= minimum ? parsed : Math.max(minimum, fallback);
}

/**
 * Any negative parse result is raised to 0, and zero or positive values pass through unchanged.
 */
private static long nonNegativeLong(CompoundTag data, String key, long fallback) {
    long parsed = MarketNbtHelper.parseLong(data, key, fallback);
    return Math.max(0L, parsed);
}

/**
 * Int twin of positiveLong. A value under minimum is replaced by max(minimum, fallback), so 0 with
 * minimum 1 and fallback 5 gives 5.
 */
private static int positiveInt(CompoundTag data, String key, int fallback, int minimum) {
    int parsed = MarketNbtHelper.parseInt(data, key, fallback);
    return parsed >= minimum ? parsed : Math.max(minimum, fallback);
}

/**
 * Pins value into the inclusive range [min, max]. For example, 150 in the range 0 to 100 gives
 * 100, and -3 gives 0.
 */
private static int clampInt(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
}

/**
 * Rebuilds both the feature toggles and the admin settings from the general form, then pushes the
 * duration defaults and maxima into the auction and order settings. It never calls the validation
 * callback.
 */
void applyGeneralForm(CompoundTag data) {
    // Each toggle keeps its current value unless the form carries that key, so a partial form
    // changes only the flags it sends.
    var currentFeatures = runtime.state.featureSettings();
    var features = new FeatureSettings(
            boolValue(data, "auctionsEnabled", currentFeatures.auctionsEnabled()),
            boolValue(data, "ordersEnabled", currentFeatures.ordersEnabled()),
            boolValue(data, "serverShopEnabled", currentFeatures.serverShopEnabled()),
            boolValue(data, "serverSellEnabled", currentFeatures.serverSellEnabled()),
            boolValue(data, "centralExchangeEnabled", currentFeatures.centralExchangeEnabled()),
            boolValue(data, "dynamicPricingEnabled", currentFeatures.dynamicPricingEnabled()),
            boolValue(data, "historyEnabled", currentFeatures.historyEnabled()),
            boolValue(data, "mailboxEnabled", currentFeatures.mailboxEnabled()),
            boolValue(data, "dailyRewardsEnabled", currentFeatures.dailyRewardsEnabled()),
            boolValue(data, "numismaticsPhysicalCurrencyEnabled", currentFeatures.numismaticsPhysicalCurrencyEnabled())
    );
    var current = runtime.state.adminSettings();
    // Defaults must be at least 60 seconds. A smaller value falls back to the current default, or
    // to 60 if the current default is itself smaller.
    long listingDefault = positiveLong(data, "defaultListingDurationSeconds", current.defaultListingDurationSeconds(), 60L);
    long orderDefault = positiveLong(data, "defaultOrderDurationSeconds", current.defaultOrderDurationSeconds(), 60L);
    // The maximum can never undercut the default. With a default of 3600, a submitted max of 1800
    // and a current max of 86400, the parse rejects 1800 and returns 86400. If the current max
    // were 1800, the outer Math.max would lift it to 3600.
    long listingMax = Math.max(listingDefault, positiveLong(data, "maxListingDurationSeconds", current.maxListingDurationSeconds(), listingDefault));
    long orderMax = Math.max(orderDefault, positiveLong(data, "maxOrderDurationSeconds", current.maxOrderDurationSeconds(), orderDefault));
    // Dimension lists are resolved together so that an id appearing in both lists is settled
    // before the record is built.
    DimensionSettings dimensions = parseDimensionSettings(data, current);
    // Permission level is clamped to 0..4 and both tax percents to 0..100. maxTransactionSpur is
    // floored at MILLS_PER_SPUR mills, and the balance refresh interval has a 5 second floor.
    var settings = new AdminSettings(
            clampInt(MarketNbtHelper.parseInt(data, "adminPermissionLevel", current.adminPermissionLevel()), 0, 4),
            MarketNbtHelper.parseAdminSpurMills(data, "expensiveConfirmationThresholdSpur", current.expensiveConfirmationThresholdSpur()),
            Math.max(SpurMoney.MILLS_PER_SPUR, MarketNbtHelper.parseAdminSpurMills(data, "maxTransactionSpur", current.maxTransactionSpur())),
            listingDefault,
            orderDefault,
            listingMax,
            orderMax,
            MarketNbtHelper.parseAdminSpurMills(data, "listingCreationFeeSpur", current.listingCreationFeeSpur()),
            clampInt(MarketNbtHelper.parseInt(data, "listingSaleTaxPercent", current.listingSaleTaxPercent()), 0, 100),
            MarketNbtHelper.parseAdminSpurMills(data, "orderCreationFeeSpur", current.orderCreationFeeSpur()),
            clampInt(MarketNbtHelper.parseInt(data, "orderFulfillmentTaxPercent", current.orderFulfillmentTaxPercent()), 0, 100),
            positiveInt(data, "maxActiveListingsPerPlayer", current.maxActiveListingsPerPlayer(), 1),
            positiveInt(data, "maxActiveOrdersPerPlayer", current.maxActiveOrdersPerPlayer(), 1),
            dimensions.whitelistMode(),
            dimensions.banned(),
            dimensions.allowed(),
            boolValue(data, "showPlayerRankings", current.showPlayerRankings()),
            resolveRankingMetric(data.getString("playerRankingMetric"), current.playerRankingMetric()),
            positiveLong(data, "balanceRefreshIntervalSeconds", current.balanceRefreshIntervalSeconds(), 5L),
            boolValue(data, "compactNumberFormat", current.compactNumberFormat()),
            boolValue(data, "adminCompactNumberFormat", current.adminCompactNumberFormat()),
            boolValue(data, "useThousandsSeparators", current.useThousandsSeparators()),
            boolValue(data, "newPlayerBankBonusEnabled", current.newPlayerBankBonusEnabled()),
            MarketNbtHelper.parseAdminSpurMills(data, "newPlayerBankBonusSpur", current.newPlayerBankBonusSpur())
    );
    // Both records are stored before the sync. The sync then reads the auction and order settings
    // from state and patches only their duration fields.
    runtime.state.setFeatureSettings(features);
    runtime.state.setAdminSettings(settings);
    syncFeatureDurationSettings(listingDefault, listingMax, orderDefault, orderMax);
}

/**
 * Keeps the auction and order duration limits consistent with the admin defaults. The minimum is
 * lowered to the default if it is higher, the default is copied over, and the maximum is raised to
 * at least the default. Every other field is carried over unchanged.
 */
private void syncFeatureDurationSettings(long listingDefault, long listingMax, long orderDefault, long orderMax) {
    var auctions = runtime.state.auctionSettings();
    runtime.state.setAuctionSettings(new AuctionSettings(
            auctions.allowListingCreation(), auctions.allowListingCancellation(), auctions.allowPartialPurchases(),
            auctions.allowExpiredListingAutoReturn(), auctions.allowSelfBuy(), auctions.maxActiveListingsPerPlayer(),
            auctions.minUnitPriceSpur(), auctions.maxUnitPriceSpur(), Math.min(auctions.minDurationSeconds(), listingDefault),
            listingDefault, Math.max(listingMax, listingDefault), auctions.listingCreationFeeSpur(), auctions.saleTaxPercent(),
            auctions.whitelistMode(), auctions.bannedItemIds(), auctions.allowedItemIds()));
    // Same adjustment for orders. For example, with an order minimum of 7200 and a default of
    // 3600, the stored minimum becomes 3600.
    var orders = runtime.state.orderSettings();
    runtime.state.setOrderSettings(new OrderSettings(
            orders.allowOrderCreation(), orders.allowOrderCancellation(), orders.allowPartialFulfillment(),
            orders.allowSelfFill(), orders.requireEscrowUpfront(), orders.refundEscrowOnCancel(),
            orders.refundEscrowOnExpire(), orders.maxActiveOrdersPerPlayer(), orders.minUnitOfferSpur(),
            orders.maxUnitOfferSpur(), Math.min(orders.minDurationSeconds(), orderDefault),
            orderDefault, Math.max(orderMax, orderDefault), orders.orderCreationFeeSpur(), orders.fulfillmentTaxPercent(),
            orders.whitelistMode(), orders.bannedItemIds(), orders.allowedItemIds()));
}

/**
 * Updates only the two ranking controls through withRankingControls and leaves the other admin
 * settings untouched.
 */
void applyRankingSettings(CompoundTag data) {
    AdminSettings current = runtime.state.adminSettings();
    // Accepts the metric under its named key or under a generic "value" key. When neither key
    // exists, getString yields an empty string, and resolveRankingMetric then decides between the
    // current metric and BALANCE.
    String metricRaw = data.contains("playerRankingMetric")
            ? data.getString("playerRankingMetric")
            : data.getString("value");
    runtime.state.setAdminSettings(current.withRankingControls(
            boolValue(data, "showPlayerRankings", current.showPlayerRankings()),
            resolveRankingMetric(metricRaw, current.playerRankingMetric())));
}


/**
 * Replaces the entire daily reward tier list with the rows submitted in "tiers". Any tier not
 * resent is dropped.
 */
void applyDailyRewardSettings(CompoundTag data) {
    List<DailyRewardTier> tiers = new ArrayList<>();
    ListTag rawTiers = data.getList("tiers", Tag.TAG_COMPOUND);
    for (Tag raw : rawTiers) {
        // The cast holds because the list was requested with TAG_COMPOUND as its element type.
        CompoundTag row = (CompoundTag) raw;
        String id = row.getString("id");
        // Rows without an id are ignored rather than rejected. A form of only blank rows therefore
        // ends in the empty-list error below.
        if (id.isBlank()) {
            continue;
        }
        // balancePercent defaults to 1 and is floored at 0. weight defaults to 1 and is floored at
        // 1, so no tier can carry a zero weight.
        tiers.add(new DailyRewardTier(
                id,
                row.getString("label"),
                Math.max(0, MarketNbtHelper.parseInt(row, "balancePercent", 1)),
                Math.max(1, MarketNbtHelper.parseInt(row, "weight", 1)),
                DailyRewardTierGlow.fromString(row.getString("glow"))));
    }
    // Throwing here happens before any state write, so the current tiers stay in place.
    if (tiers.isEmpty()) {
        throw new MarketException(MarketErrorCode.CONFIG_INVALID, "At least one daily reward tier is required");
    }
    // Copies into an unmodifiable list so later edits to the local list cannot reach the stored
    // settings.
    runtime.state.setDailyRewardSettings(new DailyRewardSettings(List.copyOf(tiers)));
}

/**
 * Rebuilds the auction settings from a full form. Boolean keys missing from the compound become
 * false. Numeric and price fields fall back to the current auction settings. The ban and allow CSV
 * strings become insertion-ordered sets with duplicates merged.
 */
void applyAuctionForm(CompoundTag data) {
    runtime.state.setAuctionSettings(new AuctionSettings(
            data.getBoolean("allowListingCreation"),
            data.getBoolean("allowListingCancellation"),
            data.getBoolean("allowPartialPurchases"),
            data.getBoolean("allowExpiredListingAutoReturn"),
            data.getBoolean("allowSelfBuy"),
            MarketNbtHelper.parseInt(data, "maxActiveListingsPerPlayer", runtime.state.auctionSettings().maxActiveListingsPerPlayer()),
            parseUnitPriceMills(data, "minUnitPriceSpur", runtime.state.auctionSettings().minUnitPriceSpur()),
            parseUnitPriceMills(data, "maxUnitPriceSpur", runtime.state.auctionSettings().maxUnitPriceSpur()),
            MarketNbtHelper.parseLong(data, "minDurationSeconds", runtime.state.auctionSettings().minDurationSeconds()),
            MarketNbtHelper.parseLong(data, "defaultDurationSeconds", runtime.state.auctionSettings().defaultDurationSeconds()),
            MarketNbtHelper.parseLong(data, "maxDurationSeconds", runtime.state.auctionSettings().maxDurationSeconds()),
            MarketNbtHelper.parseOptionalNonNegativeSpurMills(data, "listingCreationFeeSpur", runtime.state.auctionSettings().listingCreationFeeSpur()),
            MarketNbtHelper.parseInt(data, "saleTaxPercent", runtime.state.auctionSettings().saleTaxPercent()),
            data.getBoolean("whitelistMode"),
            new LinkedHashSet<>(MarketNbtHelper.decodeCsv(data.getString("bannedItemIds"))),
            new LinkedHashSet<>(MarketNbtHelper.decodeCsv(data.getString("allowedItemIds")))
    ));
    // Validation runs against the record just stored in state.
    validateOrThrow.run();
}

/**
 * Order counterpart of applyAuctionForm with the same rules: absent booleans read false, numbers
 * fall back to the current order settings, and the CSV lists become ordered sets.
 */
void applyOrderForm(CompoundTag data) {
    runtime.state.setOrderSettings(new OrderSettings(
            data.getBoolean("allowOrderCreation"),
            data.getBoolean("allowOrderCancellation"),
            data.getBoolean("allowPartialFulfillment"),
            data.getBoolean("allowSelfFill"),
            data.getBoolean("requireEscrowUpfront"),
            data.getBoolean("refundEscrowOnCancel"),
            data.getBoolean("refundEscrowOnExpire"),
            MarketNbtHelper.parseInt(data, "maxActiveOrdersPerPlayer", runtime.state.orderSettings().maxActiveOrdersPerPlayer()),
            parseUnitPriceMills(data, "minUnitOfferSpur", runtime.state.orderSettings().minUnitOfferSpur()),
            parseUnitPriceMills(data, "maxUnitOfferSpur", runtime.state.orderSettings().maxUnitOfferSpur()),
            MarketNbtHelper.parseLong(data, "minDurationSeconds", runtime.state.orderSettings().minDurationSeconds()),
            MarketNbtHelper.parseLong(data, "defaultDurationSeconds", runtime.state.orderSettings().defaultDurationSeconds()),
            MarketNbtHelper.parseLong(data, "maxDurationSeconds", runtime.state.orderSettings().maxDurationSeconds()),
            MarketNbtHelper.parseOptionalNonNegativeSpurMills(data, "orderCreationFeeSpur", runtime.state.orderSettings().orderCreationFeeSpur()),
            MarketNbtHelper.parseInt(data, "fulfillmentTaxPercent", runtime.state.orderSettings().fulfillmentTaxPercent()),
            data.getBoolean("whitelistMode"),
            new LinkedHashSet<>(MarketNbtHelper.decodeCsv(data.getString("bannedItemIds"))),
            new LinkedHashSet<>(MarketNbtHelper.decodeCsv(data.getString("allowedItemIds")))
    ));
    validateOrThrow.run();
}

/**
 * Creates or replaces one server shop entry. The chosen item id is resolved against the player's
 * level registries, then snapshotted, and the edited id becomes the player's selected target.
 */
void applyShopEditor(ServerPlayer player, CompoundTag data) {
    // A blank id makes a new entry with the first free "shop_N" id. A non-blank id overwrites that
    // entry, or creates it if absent.
    String id = resolveCatalogId(data.getString("id"), "shop_", runtime.state.serverShopItems().keySet());
    ServerShopItem current = runtime.state.serverShopItems().get(id);
    // An edit that leaves the item field blank keeps the entry's current item. A new entry with no
    // item ends up blank and is rejected below.
    String itemId = normalizeConfiguredItemId(data.getString("itemId"), current == null ? "" : current.itemKey().itemId());
    if (itemId.isBlank()) {
        throw new MarketException(MarketErrorCode.INVALID_ITEM, "Select a valid non-air shop item");
    }
    // Both the blank-id check and the empty-stack check raise the same INVALID_ITEM error, so the
    // player sees one message for either cause.
    ItemStack resolved = CatalogItemKeys.resolveStack(player.serverLevel().registryAccess(), itemId);
    if (resolved.isEmpty()) {
        throw new MarketException(MarketErrorCode.INVALID_ITEM, "Select a valid non-air shop item");
    }
    // The stored stack snapshot and the lookup key are both derived from the same resolved stack.
    StoredItemStack stack = runtime.inventoryService.snapshot(resolved, player.serverLevel().registryAccess());
    MarketItemKey key = runtime.inventoryService.normalizeItemKey(resolved);
    // New entries default to MILLS_PER_SPUR mills, which is one spur. A malformed user price
    // throws CONFIG_INVALID before anything is stored.
    long base = parseRequiredCatalogPriceMills(data, "basePriceSpur", current == null ? SpurMoney.MILLS_PER_SPUR : current.basePriceSpur());
    // The shop price is fixed: the minimum and maximum are set equal to the base.
    long min = base;
    long max = base;
    // Purchase and revenue counters are copied from the existing entry, or start at 0, so editing
    // never resets accumulated statistics.
    ServerShopItem updated = new ServerShopItem(id, key, stack,
            displayName(data.getString("displayName"), key.itemId(), current == null ? resolved.getHoverName().getString() : current.displayName()),
            MarketNbtHelper.blankTo(data.getString("category"), current == null ? "uncategorized" : current.category()),
            base, min, max, data.getBoolean("enabled"), MarketNbtHelper.blankToNull(data.getString("roleRequirement")),
            MarketNbtHelper.blankToNull(data.getString("permissionRequirement")),
            MarketNbtHelper.parseLong(data, "cooldownSeconds", current == null ? 0L : current.cooldownSeconds()),
            MarketNbtHelper.parseLong(data, "purchaseLimit", current == null ? 0L : current.purchaseLimit()),
            current == null ? 0L : current.globalPurchaseCounter(),
            current == null ? 0L : current.revenueCounter());
    // Stored before validation, so a validation failure is raised after the entry is already in
    // the map.
    runtime.state.serverShopItems().put(id, updated);
    runtime.selectedTarget.put(player.getUUID(), id);
    validateOrThrow.run();
}

/**
 * Mirror of applyShopEditor for sell entries. It uses the "sell_" id prefix, basePayoutSpur and
 * sellLimit, and keeps the accepted-quantity and payout counters.
 */
void applySellEditor(ServerPlayer player, CompoundTag data) {
    String id = resolveCatalogId(data.getString("id"), "sell_", runtime.state.serverSellItems().keySet());
    ServerSellItem current = runtime.state.serverSellItems().get(id);
    String itemId = normalizeConfiguredItemId(data.getString("itemId"), current == null ? "" : current.itemKey().itemId());
    if (itemId.isBlank()) {
        throw new MarketException(MarketErrorCode.INVALID_ITEM, "Select a valid non-air sell item");
    }
    ItemStack resolved = CatalogItemKeys.resolveStack(player.serverLevel().registryAccess(), itemId);
    if (resolved.isEmpty()) {
        throw new MarketException(MarketErrorCode.INVALID_ITEM, "Select a valid non-air sell item");
    }
    StoredItemStack stack = runtime.inventoryService.snapshot(resolved, player.serverLevel().registryAccess());
    MarketItemKey key = runtime.inventoryService.normalizeItemKey(resolved);
    // Payout uses the same parsing rules as the shop price, with one spur in mills for new
    // entries.
    long base = parseRequiredCatalogPriceMills(data, "basePayoutSpur", current == null ? SpurMoney.MILLS_PER_SPUR : current.basePayoutSpur());
    long min = base;
    long max = base;
    ServerSellItem updated = new ServerSellItem(id, key, stack,
            displayName(data.getString("displayName"), key.itemId(), current == null ? resolved.getHoverName().getString() : current.displayName()),
            MarketNbtHelper.blankTo(data.getString("category"), current == null ? "uncategorized" : current.category()),
            base, min, max, data.getBoolean("enabled"), MarketNbtHelper.blankToNull(data.getString("roleRequirement")),
            MarketNbtHelper.blankToNull(data.getString("permissionRequirement")),
            MarketNbtHelper.parseLong(data, "cooldownSeconds", current == null ? 0L : current.cooldownSeconds()),
            MarketNbtHelper.parseLong(data, "sellLimit", current == null ? 0L : current.sellLimit()),
            current == null ? 0L : current.globalAcceptedQuantity(),
            current == null ? 0L : current.totalPayoutCounter());
    runtime.state.serverSellItems().put(id, updated);
    runtime.selectedTarget.put(player.getUUID(), id);
    validateOrThrow.run();
}

/**
 * Returns an empty string when the result would be blank, "-" or air. Callers treat that empty
 * string as "no item selected".
 */
private static String normalizeConfiguredItemId(String raw, String fallback) {
    String candidate = MarketNbtHelper.normalizeItemId(MarketNbtHelper.blankTo(raw, fallback));
    if (candidate.isBlank() || "-".equals(candidate) || "minecraft:air".equals(candidate)) {
        return "";
    }
    return candidate;
}

/**
 * Uses the typed name unless it is blank or starts with "admin_". Otherwise it falls back to a
 * label derived from the item id, and finally to the given fallback when that label is blank or
 * the placeholder label.
 */
private static String displayName(String rawName, String itemId, String fallback) {
    if (rawName != null && !rawName.isBlank() && !rawName.startsWith("admin_")) {
        return MarketUiFormatters.words(rawName);
    }
    String readable = MarketUiFormatters.itemLabel(itemId);
    return readable.isBlank() || "\u2014".equals(readable) ? fallback : readable;
}

/**
 * Result of parseDimensionSettings. The sets are mutable and are passed straight into
 * AdminSettings.
 */
private record DimensionSettings(boolean whitelistMode, LinkedHashSet<String> banned, LinkedHashSet<String> allowed) {}

/**
 * Resolves ids present in both lists according to the mode. In whitelist mode the allowed entry
 * wins and the id leaves the banned list. Otherwise the ban wins and the id leaves the allowed
 * list.
 */
private static DimensionSettings parseDimensionSettings(CompoundTag data, AdminSettings current) {
    boolean whitelistMode = boolValue(data, "dimensionWhitelistMode", current.dimensionWhitelistMode());
    LinkedHashSet<String> banned = readDimensionIdList(data, "banned_dimension_ids", "bannedDimensionIds", current.bannedDimensionIds());
    LinkedHashSet<String> allowed = readDimensionIdList(data, "allowed_dimension_ids", "allowedDimensionIds", current.allowedDimensionIds());
    // Iterates over a copy because entries are removed from banned inside the loop.
    for (String overlap : new ArrayList<>(banned)) {
        if (allowed.contains(overlap)) {
            if (whitelistMode) {
                banned.remove(overlap);
            } else {
                allowed.remove(overlap);
            }
        }
    }
    return new DimensionSettings(whitelistMode, banned, allowed);
}

/**
 * Reads one dimension id list with a priority chain. An empty result at any stage, including an
 * explicitly empty list, falls through to the next source. Submitting an empty list therefore
 * keeps the current ids.
 */
private static LinkedHashSet<String> readDimensionIdList(CompoundTag data, String listKey, String legacyCsvKey, Set<String> fallback) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    // First choice: a list of strings under listKey.
    if (data.contains(listKey, Tag.TAG_LIST)) {
        // getList with TAG_STRING returns an empty list if the elements are of another type, and
        // the chain then moves on to the CSV key.
        ListTag list = data.getList(listKey, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String normalized = normalizeDimensionId(list.getString(i));
            if (!normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }
    // Otherwise a CSV string under legacyCsvKey, then the current settings.
    if (out.isEmpty() && data.contains(legacyCsvKey)) {
        out.addAll(normalizeDimensionIds(MarketNbtHelper.decodeCsv(data.getString(legacyCsvKey))));
    }
    // Current ids are re-normalized as well, so stored entries that no longer parse are dropped.
    if (out.isEmpty() && fallback != null) {
        for (String value : fallback) {
            String normalized = normalizeDimensionId(value);
            if (!normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }
    return out;
}

/**
 * Builds the first unused id by counting up from 0. With "shop_0" and "shop_1" already taken, the
 * result is "shop_2". Gaps are reused, so with only "shop_1" taken the result is "shop_0".
 */
private static String resolveCatalogId(String explicitId, String prefix, Set<String> existing) {
    if (explicitId != null && !explicitId.isBlank()) {
        return explicitId;
    }
    int index = 0;
    String candidate;
    do {
        candidate = prefix + (index++);
    } while (existing.contains(candidate));
    return candidate;
}

/**
 * Normalizes each CSV entry and skips any that do not parse; the set removes duplicates that
 * normalize to the same id.
 */
private static LinkedHashSet<String> normalizeDimensionIds(List<String> raw) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (String value : raw) {
        String normalized = normalizeDimensionId(value);
        if (!normalized.isBlank()) {
            out.add(normalized);
        }
    }
    return out;
}

/**
 * Canonicalizes through ResourceLocation.tryParse. An id without a namespace, such as
 * "the_nether", gains "minecraft:", and text that is not a valid location becomes an empty string.
 */
private static String normalizeDimensionId(String raw) {
    if (raw == null) return "";
    String trimmed = raw.trim();
    if (trimmed.isBlank()) return "";
    ResourceLocation parsed = ResourceLocation.tryParse(trimmed);
    return parsed == null ? "" : parsed.toString();
}

/**
 * If the requested metric is not available, the current metric is kept when it is available, and
 * BALANCE is used otherwise.
 */
private static AdminPlayerRankingMetric resolveRankingMetric(String raw, AdminPlayerRankingMetric fallback) {
    AdminPlayerRankingMetric metric = AdminPlayerRankingMetric.fromId(raw);
    if (!metric.available()) {
        return fallback.available() ? fallback : AdminPlayerRankingMetric.BALANCE;
    }
    return metric;
}

/**
 * Edits one central exchange item's pricing parameters and then recomputes its current price. An
 * unknown or empty item id returns without any change or validation.
 */
void applyExchangeEditor(ServerPlayer player, CompoundTag data) {
    // The item id comes from the form, or falls back to the player's selected target when the form
    // leaves it blank.
    String itemId = MarketNbtHelper.blankTo(MarketNbtHelper.defaultIfBlank(data.getString("itemId"), runtime.selectedTarget.getOrDefault(player.getUUID(), "")), "");
    if (itemId.isBlank()) return;
    CentralExchangeItemState current = runtime.state.exchangeStates().get(itemId);
    if (current == null) return;
    long base = parseRequiredCatalogPriceMills(data, "basePriceSpur", current.basePriceSpur());
    // A changed base price discards the item's candle history, because earlier candles were built
    // on the old base.
    if (base != current.basePriceSpur()) {
        runtime.exchangeOhlcvService.resetCandles(itemId, "item");
    }
    long min = parseRequiredCatalogPriceMills(data, "minPriceSpur", current.minPriceSpur());
    long max = parseRequiredCatalogPriceMills(data, "maxPriceSpur", current.maxPriceSpur());
    // Target stock is floored at 1. The negative stock limit is capped at 0, so a submitted 50
    // becomes 0 and -50 stays -50.
    long targetStock = Math.max(1L, MarketNbtHelper.parseLong(data, "targetStock", current.targetStock()));
    double sensitivity = parseDouble(data, "sensitivity", current.sensitivity());
    double maxChange = parseDouble(data, "maxChangePerUpdate", current.maxChangePerUpdate());
    double smoothing = parseDouble(data, "smoothingFactor", current.smoothingFactor());
    long negativeLimit = Math.min(0L, MarketNbtHelper.parseLong(data, "negativeStockLimit", current.negativeStockLimit()));
    // Stock quantity is changed only when the form sends the key, which lets a plain edit leave
    // the live stock alone.
    long signedQty = data.contains("signedCentralQuantity")
            ? MarketNbtHelper.parseLong(data, "signedCentralQuantity", current.signedCentralQuantity())
            : current.signedCentralQuantity();
    ExchangePriceMode priceMode = data.contains("priceMode")
            ? ExchangePriceMode.fromString(data.getString("priceMode"))
            : current.priceMode();
    double priceDelta = data.contains("priceDeltaOrPercent")
            ? parseDouble(data, "priceDeltaOrPercent", current.priceDeltaOrPercent())
            : current.priceDeltaOrPercent();
    // The global sensitivity falls back to 0.001 whenever the configured value is 0 or negative.
    boolean dynamic = runtime.featureConfigService.settings().dynamicPricingEnabled();
    double global = runtime.state.dynamicPricingSettings().sensitivity() > 0 ? runtime.state.dynamicPricingSettings().sensitivity() : 0.001d;
    // Draft that holds the new parameters with its current price set to base. It exists only so
    // the pricing service can compute a price from the edited values.
    CentralExchangeItemState draft = new CentralExchangeItemState(current.itemId(), current.displayStack(), base, min, max, base,
            signedQty, current.totalSuppliedLifetime(), current.totalDemandedLifetime(),
            data.getBoolean("resetRecentCounters") ? 0L : current.recentSupplied(),
            data.getBoolean("resetRecentCounters") ? 0L : current.recentDemanded(), current.totalSyntheticQuantityLifetime(),
            current.totalPayoutSpur(), current.totalDemandSpendSpur(),
            targetStock, sensitivity, maxChange, smoothing, data.getBoolean("buyEnabled"), data.getBoolean("sellEnabled"),
            data.getBoolean("allowNegativeStock"), negativeLimit, System.currentTimeMillis(), current.pricingSettings(),
            data.getBoolean("enabled"), priceMode, priceDelta, current.volatilityWeight(),
            current.windowPlayerDemand(), current.windowSyntheticDemand(), current.windowSyntheticSupply(), current.lastSyntheticNoiseSide(),
            current.catalogKind());
    // resetCurrentPrice snaps the price to the new base. Otherwise the price is recomputed from
    // the draft at the current signed stock.
    long nextPrice = data.getBoolean("resetCurrentPrice")
            ? base
            : runtime.centralExchangePricingService.price(draft, signedQty, dynamic, global);
    // Stored record equals the draft except for the computed current price. Lifetime totals are
    // kept, and the recent counters are zeroed only when resetRecentCounters is set.
    runtime.state.exchangeStates().put(itemId, new CentralExchangeItemState(
            current.itemId(), current.displayStack(), base, min, max, nextPrice,
            signedQty, current.totalSuppliedLifetime(), current.totalDemandedLifetime(),
            data.getBoolean("resetRecentCounters") ? 0L : current.recentSupplied(),
            data.getBoolean("resetRecentCounters") ? 0L : current.recentDemanded(), current.totalSyntheticQuantityLifetime(),
            current.totalPayoutSpur(), current.totalDemandSpendSpur(),
            targetStock, sensitivity, maxChange, smoothing, data.getBoolean("buyEnabled"), data.getBoolean("sellEnabled"),
            data.getBoolean("allowNegativeStock"), negativeLimit, System.currentTimeMillis(), current.pricingSettings(),
            data.getBoolean("enabled"), priceMode, priceDelta, current.volatilityWeight(),
            current.windowPlayerDemand(), current.windowSyntheticDemand(), current.windowSyntheticSupply(), current.lastSyntheticNoiseSide(),
            current.catalogKind()));
    runtime.selectedTarget.put(player.getUUID(), itemId);
    validateOrThrow.run();
}

/**
 * Updates the enabled, freeze and sensitivity fields of the global dynamic pricing settings, then
 * reprices every exchange item with the new global sensitivity.
 */
void applyExchangeGlobalSettings(CompoundTag data) {
    var current = runtime.state.dynamicPricingSettings();
    double sensitivity = parseDouble(data, "sensitivity", current.sensitivity());
    boolean enabled = data.contains("enabled") ? data.getBoolean("enabled") : current.enabled();
    boolean freeze = data.contains("freezeAllPrices") ? data.getBoolean("freezeAllPrices") : current.freezeAllPrices();
    // Sensitivity is stored as 0.001 when the parsed value is 0 or negative, matching the fallback
    // the per-item editor uses.
    runtime.state.setDynamicPricingSettings(new DynamicPricingSettings(enabled, current.updateIntervalSeconds(), current.smoothingFactor(),
            current.maxPercentChangePerUpdate(), sensitivity > 0 ? sensitivity : 0.001d, current.defaultTargetStock(),
            current.minMultiplier(), current.maxMultiplier(), freeze, current.allowNegativeStockByDefault(),
            current.defaultNegativeStockLimit()));
    // Each item is repriced at its own current signed stock. Only the price and the update
    // timestamp change; every other field is copied from the existing record.
    for (Map.Entry<String, CentralExchangeItemState> entry : runtime.state.exchangeStates().entrySet()) {
        CentralExchangeItemState item = entry.getValue();
        boolean dynamic = runtime.featureConfigService.settings().dynamicPricingEnabled();
        long price = runtime.centralExchangePricingService.price(item, item.signedCentralQuantity(), dynamic,
                sensitivity > 0 ? sensitivity : 0.001d);
        runtime.state.exchangeStates().put(entry.getKey(), new CentralExchangeItemState(item.itemId(), item.displayStack(),
                item.basePriceSpur(), item.minPriceSpur(), item.maxPriceSpur(), price, item.signedCentralQuantity(),
                item.totalSuppliedLifetime(), item.totalDemandedLifetime(), item.recentSupplied(), item.recentDemanded(),
                item.totalSyntheticQuantityLifetime(), item.totalPayoutSpur(), item.totalDemandSpendSpur(),
                item.targetStock(), item.sensitivity(), item.maxChangePerUpdate(), item.smoothingFactor(),
                item.buyEnabled(), item.sellEnabled(), item.allowNegativeStock(), item.negativeStockLimit(),
                System.currentTimeMillis(), item.pricingSettings(), item.enabled(), item.priceMode(), item.priceDeltaOrPercent(),
                item.volatilityWeight(), item.windowPlayerDemand(), item.windowSyntheticDemand(), item.windowSyntheticSupply(),
                item.lastSyntheticNoiseSide(), item.catalogKind()));
    }
    validateOrThrow.run();
}

/**
 * Reads a decimal sent as a string. A missing key, blank text, unparsable text or a non-string tag
 * all return fallback; getString yields an empty string for a tag of another type.
 */
private double parseDouble(CompoundTag data, String key, double fallback) {
    if (!data.contains(key)) {
        return fallback;
    }
    String raw = data.getString(key);
    if (raw == null || raw.isBlank()) {
        return fallback;
    }
    try {
        return Double.parseDouble(raw.trim());
    } catch (NumberFormatException ignored) {
        return fallback;
    }
}

/**
 * Price parser for catalog edits. Typed text must be a valid positive spur amount or the edit is
 * rejected with the key in the message. A missing key keeps fallbackMills.
 */
private long parseRequiredCatalogPriceMills(CompoundTag data, String key, long fallbackMills) {
    new LinkedHashMap<>();
    if (!data.contains(key)) {
        return fallbackMills;
    }
    String raw = data.getString(key);
    // A blank string also covers a numeric tag, since getString returns empty for non-string tags.
    // That value is read as a stored mills amount rather than as user text.
    if (raw == null || raw.isBlank()) {
        long parsed = MarketNbtHelper.parseLong(data, key, fallbackMills);
        return SpurInputParser.parseStoredMills(parsed);
    }
    // Non-blank text goes through the user-input parser, which converts spur text into mills.
    SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
    if (!parsed.ok()) {
        throw new MarketException(MarketErrorCode.CONFIG_INVALID, key + ": " + parsed.error());
    }
    return parsed.mills();
}

/**
 * Same two input paths as parseRequiredCatalogPriceMills. Invalid typed text here quietly keeps
 * fallbackMills instead of throwing, so a bad unit price leaves the current limit in place.
 */
private long parseUnitPriceMills(CompoundTag data, String key, long fallbackMills) {
    if (!data.contains(key)) {
        return fallbackMills;
    }
    String raw = data.getString(key);
    if (raw == null || raw.isBlank()) {
        long stored = MarketNbtHelper.parseLong(data, key, fallbackMills);
        return SpurInputParser.parseStoredMills(stored);
    }
    SpurParseResult parsed = SpurInputParser.parseRequiredPositiveUserSpurToMills(raw);
    if (!parsed.ok()) {
        return fallbackMills;
    }
    return parsed.mills();
}
}
