/*
 * Imports a 1.6.5 auction-house world save and its JSON and TOML config files into the live market
 * state that MarketSavedData holds, and is run from a server command. run checks a marker file and
 * whether market data already exists, then calls migrateWorld, migrateJsonConfigs,
 * archiveLegacyConfigFiles and applyNeoForgeTomlHints in that order against one shared
 * MarketWorldState, which each step changes in place. A private Report gathers counts and notes
 * from every step and becomes the chat reply, a log line and the marker body. Legacy milli-unit
 * prices are rounded up to whole Spur and then passed to SpurMoney.toMills. The archive step has
 * to come before the TOML step, because the TOML step reads the archived copy first.
 */
package com.melvatra.createauctionhouse.legacy;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.persistence.MarketSavedData;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary migration of 1.6.5 world saves and config files into the 2.1 market state.
 *
 * <p>Remove {@code legacy/Legacy165Migration.java} and the {@code /ah migrate-legacy165} command once the
 * migration has been run.</p>
 */
public final class Legacy165Migration {

    private static final Logger LOGGER = LoggerFactory.getLogger(Legacy165Migration.class);
    /**
     * Base name of the legacy world data file, read as <world>/data/<name>.dat.
     */
    private static final String LEGACY_WORLD_ID = "create_auction_house";
    /**
     * File name of the marker under the config root; when that file exists, a run without force is
     * refused.
     */
    private static final String MARKER_FILE = ".legacy_165_migrated";

    /** 1.6.5 stored milli-Spur per unit; 2.1 prices are whole Spur stored as mills ({@link SpurMoney#MILLS_PER_SPUR}). */
    private static final int LEGACY_MILLI_PER_SPUR = SpurMoney.LEGACY_MILLS_PER_SPUR;

    /**
     * Not instantiable; all entry points are static.
     */
    private Legacy165Migration() {
    }

    /**
     * Brigadier command entry point; it only unwraps the source and delegates to the overload
     * below.
     */
    public static int run(CommandContext<CommandSourceStack> context, boolean force) {
        return run(context.getSource(), force);
    }

    /**
     * Returns 1 on success and 0 when refused or failed, which serves as the command result. An
     * exception from any step is caught here, but changes already made to the state are not
     * undone, and neither setDirty nor the marker runs. A later run without force can then be
     * refused by hasMarketData.
     */
    public static int run(CommandSourceStack source, boolean force) {
        MinecraftServer server = source.getServer();
        // The marker sits under the shared config directory, not inside the world folder.
        Path marker = configRoot().resolve(MARKER_FILE);
        if (!force && Files.isRegularFile(marker)) {
            source.sendFailure(Component.literal("Legacy 1.6.5 migration already ran (marker " + marker + "). Use /ah migrate-legacy165 force to run again."));
            return 0;
        }

        // The second guard, skipped when force is set; only listings, orders, shop items and sell
        // items count as existing data.
        MarketWorldState state = MarketSavedData.get(server).state();
        if (!force && hasMarketData(state)) {
            source.sendFailure(Component.literal("2.1 market already has listings, orders, or catalog entries. Use force to replace transactional data."));
            return 0;
        }

        Report report = new Report();
        // The registry lookup is needed to parse item NBT from the save into ItemStacks.
        HolderLookup.Provider registries = server.registryAccess();
        try {
            // migrateWorld must run before the TOML step, because importDynamicPricingJson reads
            // the dynamic pricing flag that migrateWorld may have just set in the feature
            // settings.
            migrateWorld(server, registries, state, report, force);
            migrateJsonConfigs(server, state, registries, report, force);
            // Copies the flat config files into the config root, so applyNeoForgeTomlHints then
            // finds the archived TOML at its first-choice path.
            archiveLegacyConfigFiles(server, report);
            applyNeoForgeTomlHints(server, state, report);

            state.setLastReloadStatus("Legacy 1.6.5 migration at " + System.currentTimeMillis());
            // Marks the saved data dirty so the state changed above is written with the world.
            MarketSavedData.get(server).setDirty();
            // Written only after every step has succeeded, so a failed run leaves no marker
            // behind.
            writeMarker(marker, report);

            // Each loop variable is effectively final, so it can be captured by the Supplier that
            // sendSuccess takes; false keeps the lines from being broadcast to other operators.
            for (String line : report.summaryLines()) {
                source.sendSuccess(() -> Component.literal(line), false);
            }
            LOGGER.info("Legacy 1.6.5 migration complete: {}", report.summaryOneLine());
            return 1;
        } catch (Exception ex) {
            LOGGER.error("Legacy 1.6.5 migration failed", ex);
            source.sendFailure(Component.literal("Migration failed: " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Mailbox entries, profiles and bank balances are not checked, so data of those kinds alone
     * does not block a run without force.
     */
    private static boolean hasMarketData(MarketWorldState state) {
        return !state.listings().isEmpty()
            || !state.orders().isEmpty()
            || !state.serverShopItems().isEmpty()
            || !state.serverSellItems().isEmpty();
    }

    /**
     * Holds the marker, the archived config copies and the first-choice location of each config
     * file that is read.
     */
    private static Path configRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("create_auction_house");
    }

    private static void migrateWorld(
        MinecraftServer server,
        HolderLookup.Provider registries,
        MarketWorldState state,
        Report report,
        boolean force
    ) throws IOException {
        // Resolves to <world>/data/create_auction_house.dat.
        Path legacyFile = server.getWorldPath(LevelResource.ROOT)
            .resolve("data")
            .resolve(LEGACY_WORLD_ID + ".dat");
        if (!Files.isRegularFile(legacyFile)) {
            report.note("No legacy world file at " + legacyFile + " (skipped world import)");
            return;
        }

        // Reads the file as GZIP-compressed NBT with no size limit on the accounter.
        CompoundTag root = NbtIo.readCompressed(legacyFile, NbtAccounter.unlimitedHeap());
        // A missing data_version becomes 0, which counts as older than 4, so listing and order
        // prices are later scaled as whole-Spur values.
        int dataVersion = root.contains("data_version") ? root.getInt("data_version") : 0;
        report.note("Loaded legacy world save (data_version=" + dataVersion + ")");

        // Under force, the world-owned maps are emptied before import. Without force they keep
        // their entries, and imported listings, orders and bank balances replace any entry with
        // the same key.
        if (force) {
            state.listings().clear();
            state.orders().clear();
            state.mailbox().clear();
            state.profiles().clear();
            state.exchangeBankMills().clear();
        }

        // The counters start at 1 so the next-id values are at least 1 even when the save has no
        // rows. The mailbox counter starts past any mailbox entry that is already present.
        long maxListing = 1;
        long maxOrder = 1;
        // Example: existing mailbox keys {3, 7} give 7 + 1 = 8; no keys give orElse(0) + 1 = 1.
        // Under force the mailbox was just cleared, so this is 1.
        long maxMailbox = Math.max(1L, state.mailbox().keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);

        // getList returns an empty list when the key is missing or holds another type, so an
        // absent section imports nothing.
        ListTag listingsTag = root.getList("listings", Tag.TAG_COMPOUND);
        for (Tag entry : listingsTag) {
            // A null result means the stored item had no usable id; that row is dropped and does
            // not move the counter.
            Listing listing = readLegacyListing((CompoundTag) entry, dataVersion, registries);
            if (listing != null) {
                state.listings().put(listing.id(), listing);
                // Tracks the highest id plus one; for ids 5 and 12 this ends at 13.
                maxListing = Math.max(maxListing, listing.id() + 1);
                report.listings++;
            }
        }

        ListTag ordersTag = root.getList("orders", Tag.TAG_COMPOUND);
        for (Tag entry : ordersTag) {
            Order order = readLegacyOrder((CompoundTag) entry, dataVersion, registries);
            if (order != null) {
                state.orders().put(order.id(), order);
                maxOrder = Math.max(maxOrder, order.id() + 1);
                report.orders++;
            }
        }

        // All mailbox entries created in this run share this one timestamp.
        long now = System.currentTimeMillis();
        ListTag pendingTag = root.getList("pending_items", Tag.TAG_COMPOUND);
        for (Tag entry : pendingTag) {
            CompoundTag row = (CompoundTag) entry;
            UUID playerId = row.getUUID("uuid");
            ListTag items = row.getList("items", Tag.TAG_COMPOUND);
            for (Tag itemTag : items) {
                StoredItemStack stack = storedFromLegacyItem(((CompoundTag) itemTag).copy(), registries);
                // Stacks that failed to parse but still carry an "id" string are kept with an
                // empty tag; only rows with no id at all are skipped.
                if (stack.itemId() == null || stack.itemId().isBlank()) {
                    continue;
                }
                // Pending items get fresh ids after the highest mailbox id already in use, so they
                // never replace existing entries.
                long id = maxMailbox++;
                // Each item becomes a pending ITEM_RETURN with amount 0 and a fixed reason string,
                // so the player can claim it through the mailbox.
                state.mailbox().put(id, new MailboxEntry(
                    id,
                    playerId,
                    MailboxEntry.Type.ITEM_RETURN,
                    MailboxEntry.Status.PENDING,
                    stack,
                    0,
                    "legacy165_pending_item",
                    now
                ));
                report.mailboxItems++;
            }
        }

        ListTag namesTag = root.getList("player_names", Tag.TAG_COMPOUND);
        for (Tag entry : namesTag) {
            CompoundTag row = (CompoundTag) entry;
            UUID playerId = row.getUUID("uuid");
            String name = row.getString("name");
            // putIfAbsent keeps any profile already present, but the counter still counts every
            // row read, including those that were not inserted.
            state.profiles().putIfAbsent(playerId, PlayerMarketProfile.empty(playerId, name));
            report.profiles++;
        }

        // Each positive remainder is multiplied by the integer ratio MILLS_PER_SPUR /
        // LEGACY_MILLI_PER_SPUR and replaces that player's bank balance; rows of zero or below are
        // skipped.
        ListTag milliListTag = root.getList("milli_remainders", Tag.TAG_COMPOUND);
        for (Tag entry : milliListTag) {
            CompoundTag row = (CompoundTag) entry;
            long milli = row.getLong("milli");
            if (milli > 0) {
                state.exchangeBankMills().put(row.getUUID("uuid"), milli * (SpurMoney.MILLS_PER_SPUR / LEGACY_MILLI_PER_SPUR));
                report.bankMills++;
            }
        }

        // The flag is copied only when the save has the key; every other feature flag is rebuilt
        // from the current settings.
        if (root.contains("dynamic_pricing_enabled")) {
            FeatureSettings features = state.featureSettings();
            state.setFeatureSettings(new FeatureSettings(
                features.auctionsEnabled(),
                features.ordersEnabled(),
                features.serverShopEnabled(),
                features.serverSellEnabled(),
                features.centralExchangeEnabled(),
                root.getBoolean("dynamic_pricing_enabled"),
                features.historyEnabled(),
                features.mailboxEnabled(),
                features.dailyRewardsEnabled(),
                features.numismaticsPhysicalCurrencyEnabled()
            ));
        }

        // The mailbox counter comes from the existing and newly created entries, since the legacy
        // save has no mailbox counter.
        state.setNextIds(
            counterValue(root, "next_listing_id", maxListing),
            counterValue(root, "next_order_id", maxOrder),
            maxMailbox,
            Math.max(1L, state.ledger().keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1)
        );
    }

    /**
     * The legacy counter is a compound holding a long "value". The result is never below the
     * fallback: a saved value of 10 with 13 derived from the rows gives 13, and a missing or
     * non-compound entry gives 13 as well.
     */
    private static long counterValue(CompoundTag root, String key, long fallback) {
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            return fallback;
        }
        return Math.max(fallback, root.getCompound(key).getLong("value"));
    }

    /**
     * Runs the shop import and then the pricing import; a missing pricing file is skipped without
     * a note, unlike the shop file.
     */
    private static void migrateJsonConfigs(
        MinecraftServer server,
        MarketWorldState state,
        HolderLookup.Provider registries,
        Report report,
        boolean force
    ) throws IOException {
        Path shopJson = resolveConfigFile(server, "create_auction_house_server_shop.json");
        if (shopJson != null) {
            importServerShopJson(state, shopJson, registries, report, force);
        } else {
            report.note("No server shop JSON found");
        }

        Path pricingJson = resolveConfigFile(server, "create_auction_house_dynamic_pricing.json");
        if (pricingJson != null) {
            importDynamicPricingJson(state, pricingJson, report);
        }
    }

    /**
     * Looks in config/create_auction_house/<name> first, then <server>/config/<name>, and returns
     * null when neither is a regular file.
     */
    private static Path resolveConfigFile(MinecraftServer server, String fileName) {
        Path sub = configRoot().resolve(fileName);
        if (Files.isRegularFile(sub)) {
            return sub;
        }
        Path flat = server.getServerDirectory().resolve("config").resolve(fileName);
        if (Files.isRegularFile(flat)) {
            return flat;
        }
        return null;
    }

    private static void importServerShopJson(
        MarketWorldState state,
        Path jsonPath,
        HolderLookup.Provider registries,
        Report report,
        boolean force
    ) throws IOException {
        // Under force, both catalogs are emptied. Otherwise new ids go on from the current map
        // sizes, so three existing shop items make the first import shop_4.
        if (force) {
            state.serverShopItems().clear();
            state.serverSellItems().clear();
        }
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(jsonPath)) {
            // getAsJsonObject throws when the top level is not an object; the exception reaches
            // run and fails the migration.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        int shopIndex = state.serverShopItems().size();
        int sellIndex = state.serverSellItems().size();

        // Entries under "buy" become ServerShopItems; entries that are not objects, or whose item
        // does not resolve, are skipped without taking an index.
        if (root.has("buy")) {
            for (JsonElement el : root.getAsJsonArray("buy")) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject o = el.getAsJsonObject();
                ItemStack stack = parseJsonItem(o, registries);
                if (stack.isEmpty()) {
                    continue;
                }
                // The explicit count wins, then the count that parseJsonItem built, with a floor
                // of 1.
                int count = Math.max(1, o.has("count") ? o.get("count").getAsInt() : stack.getCount());
                // The legacy "price" is the total for the whole count.
                long totalMilli = parseDecimalSpursToMilli(o.get("price"));
                // Ceiling division gives the unit price: a total of 10 milli for a count of 4
                // gives (10 + 3) / 4 = 3. The floor of 1 means a missing or unreadable price (0)
                // becomes 1 milli, which milliToWholeSpur turns into 1 whole Spur.
                long unitMilli = Math.max(1L, (totalMilli + count - 1) / count);
                long unitSpur = SpurMoney.toMills(milliToWholeSpur(unitMilli));
                shopIndex++;
                String id = "shop_" + shopIndex;
                MarketItemKey key = itemKeyFromStack(stack);
                // Each offer stores the unit price, followed by half of it (at least 1) and twice
                // it, is created with its boolean set to true, and starts its trailing counters at
                // 0.
                state.serverShopItems().put(id, new ServerShopItem(
                    id,
                    key,
                    storedFromStack(stack, count),
                    jsonString(o, "label"),
                    "legacy",
                    unitSpur,
                    Math.max(1, unitSpur / 2),
                    unitSpur * 2,
                    true,
                    null,
                    null,
                    0,
                    0,
                    0,
                    0
                ));
                report.shopOffers++;
            }
        }

        // Entries under "sell" become ServerSellItems; here "price" is already per unit, and the
        // stored stack always has a count of 1.
        if (root.has("sell")) {
            for (JsonElement el : root.getAsJsonArray("sell")) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject o = el.getAsJsonObject();
                ItemStack stack = parseJsonItem(o, registries);
                if (stack.isEmpty()) {
                    continue;
                }
                // A missing or unreadable price gives 0 here, and milliToWholeSpur passes 0 on to
                // SpurMoney.toMills, since sell offers have no floor of 1 milli.
                long unitMilli = parseDecimalSpursToMilli(o.get("price"));
                long unitSpur = SpurMoney.toMills(milliToWholeSpur(unitMilli));
                sellIndex++;
                String id = "sell_" + sellIndex;
                MarketItemKey key = itemKeyFromStack(stack);
                state.serverSellItems().put(id, new ServerSellItem(
                    id,
                    key,
                    storedFromStack(stack, 1),
                    jsonString(o, "label"),
                    "legacy",
                    unitSpur,
                    Math.max(1, unitSpur / 2),
                    unitSpur * 2,
                    true,
                    null,
                    null,
                    0,
                    0,
                    0,
                    0
                ));
                report.sellOffers++;
            }
        }
        // Added whenever the file was parsed, even when it had neither array.
        report.note("Imported server shop JSON from " + jsonPath);
    }

    /**
     * Defaults: k 1.0, margin 0.6, interval 3600 seconds; an explicit interval is raised to at
     * least 60.
     */
    private static void importDynamicPricingJson(MarketWorldState state, Path jsonPath, Report report) throws IOException {
        try (Reader reader = Files.newBufferedReader(jsonPath)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            double k = root.has("k") ? root.get("k").getAsDouble() : 1.0;
            double marginPct = root.has("margin_pct") ? root.get("margin_pct").getAsDouble() : 0.6;
            long intervalSec = root.has("rebalance_interval_sec")
                ? Math.max(60, root.get("rebalance_interval_sec").getAsLong())
                : 3600;

            DynamicPricingSettings current = state.dynamicPricingSettings();
            // The enabled flag comes from the feature settings, which migrateWorld may have set
            // from the save. The margin becomes a lower factor 1 - margin (at least 0.01) and an
            // upper factor 1 + margin (at least 1.01): 0.6 gives 0.4 and 1.6, 1.5 gives 0.01 and
            // 2.5, and 0 gives 1.0 and 1.01. The remaining fields keep their current values.
            state.setDynamicPricingSettings(new DynamicPricingSettings(
                state.featureSettings().dynamicPricingEnabled(),
                intervalSec,
                current.smoothingFactor(),
                current.maxPercentChangePerUpdate(),
                Math.max(0.01, k),
                current.defaultTargetStock(),
                Math.max(0.01, 1.0 - marginPct),
                Math.max(1.01, 1.0 + marginPct),
                current.freezeAllPrices(),
                current.allowNegativeStockByDefault(),
                current.defaultNegativeStockLimit()
            ));
            report.note("Applied dynamic pricing JSON (k=" + k + ", margin=" + marginPct + ")");
        }
    }

    /**
     * Copies only from the flat <server>/config folder into the config root, overwriting earlier
     * copies and leaving the originals where they are; files already only in the config root are
     * not counted.
     */
    private static void archiveLegacyConfigFiles(MinecraftServer server, Report report) throws IOException {
        Path destDir = configRoot();
        Files.createDirectories(destDir);
        List<String> names = List.of(
            "create_auction_house_server_shop.json",
            "create_auction_house_dynamic_pricing.json",
            "create_auction_house_server_shop.toml"
        );
        Path flatConfig = server.getServerDirectory().resolve("config");
        for (String name : names) {
            Path src = flatConfig.resolve(name);
            if (Files.isRegularFile(src)) {
                Path dest = destDir.resolve(name);
                Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                report.archivedFiles++;
            }
        }
        // Archive a copy of the NeoForge server TOML as well
        Path neoToml = flatConfig.resolve("create_auction_house-server.toml");
        if (Files.isRegularFile(neoToml)) {
            Files.copy(neoToml, destDir.resolve("create_auction_house-server.toml"), StandardCopyOption.REPLACE_EXISTING);
            report.archivedFiles++;
        }
    }

    /** Best-effort read of 1.6.5 NeoForge TOML hints into 2.1 admin and auction settings. */
    private static void applyNeoForgeTomlHints(MinecraftServer server, MarketWorldState state, Report report) throws IOException {
        // Prefers the config-root copy, which archiveLegacyConfigFiles has just refreshed whenever
        // a flat copy existed, and falls back to the flat path.
        Path toml = configRoot().resolve("create_auction_house-server.toml");
        if (!Files.isRegularFile(toml)) {
            toml = server.getServerDirectory().resolve("config").resolve("create_auction_house-server.toml");
        }
        if (!Files.isRegularFile(toml)) {
            return;
        }
        // The TOML is scanned as plain text by the helpers below, not parsed as TOML.
        String text = Files.readString(toml, StandardCharsets.UTF_8);
        // A non-empty list switches dimension handling to blacklist mode (whitelist false) and
        // replaces the banned dimension set, leaving the allowed set unchanged.
        Set<String> dims = parseTomlStringList(text, "blacklist_dimensions");
        if (!dims.isEmpty()) {
            AdminSettings admin = state.adminSettings();
            state.setAdminSettings(new AdminSettings(
                admin.adminPermissionLevel(),
                admin.expensiveConfirmationThresholdSpur(),
                admin.maxTransactionSpur(),
                admin.defaultListingDurationSeconds(),
                admin.defaultOrderDurationSeconds(),
                admin.maxListingDurationSeconds(),
                admin.maxOrderDurationSeconds(),
                admin.listingCreationFeeSpur(),
                admin.listingSaleTaxPercent(),
                admin.orderCreationFeeSpur(),
                admin.orderFulfillmentTaxPercent(),
                admin.maxActiveListingsPerPlayer(),
                admin.maxActiveOrdersPerPlayer(),
                false,
                new LinkedHashSet<>(dims),
                admin.allowedDimensionIds(),
                admin.showPlayerRankings(),
                admin.playerRankingMetric(),
                admin.balanceRefreshIntervalSeconds(),
                admin.compactNumberFormat(),
                admin.adminCompactNumberFormat(),
                admin.useThousandsSeparators(),
                admin.newPlayerBankBonusEnabled(),
                admin.newPlayerBankBonusSpur()
            ));
            report.note("Applied dimension blacklist from NeoForge server config (" + dims.size() + " entries)");
        }

        // Only positive values are applied; clamping to Integer.MAX_VALUE first means toIntExact
        // cannot throw.
        Long maxListings = parseTomlLong(text, "max_listings_per_player");
        if (maxListings != null && maxListings > 0) {
            // Re-reads the admin settings so the dimension change made just above is kept.
            AdminSettings admin = state.adminSettings();
            state.setAdminSettings(new AdminSettings(
                admin.adminPermissionLevel(),
                admin.expensiveConfirmationThresholdSpur(),
                admin.maxTransactionSpur(),
                admin.defaultListingDurationSeconds(),
                admin.defaultOrderDurationSeconds(),
                admin.maxListingDurationSeconds(),
                admin.maxOrderDurationSeconds(),
                admin.listingCreationFeeSpur(),
                admin.listingSaleTaxPercent(),
                admin.orderCreationFeeSpur(),
                admin.orderFulfillmentTaxPercent(),
                Math.toIntExact(Math.min(maxListings, Integer.MAX_VALUE)),
                admin.maxActiveOrdersPerPlayer(),
                admin.dimensionWhitelistMode(),
                admin.bannedDimensionIds(),
                admin.allowedDimensionIds(),
                admin.showPlayerRankings(),
                admin.playerRankingMetric(),
                admin.balanceRefreshIntervalSeconds(),
                admin.compactNumberFormat(),
                admin.adminCompactNumberFormat(),
                admin.useThousandsSeparators(),
                admin.newPlayerBankBonusEnabled(),
                admin.newPlayerBankBonusSpur()
            ));
        }

        // A positive value is written both to the auction settings and to the admin default
        // listing duration.
        Long listingDuration = parseTomlLong(text, "listing_duration_sec");
        if (listingDuration != null && listingDuration > 0) {
            AuctionSettings auction = state.auctionSettings();
            // Sets the duration field after minDurationSeconds and raises the maximum to at least
            // that value: 7200 against a current maximum of 3600 makes the maximum 7200.
            state.setAuctionSettings(new AuctionSettings(
                auction.allowListingCreation(),
                auction.allowListingCancellation(),
                auction.allowPartialPurchases(),
                auction.allowExpiredListingAutoReturn(),
                auction.allowSelfBuy(),
                auction.maxActiveListingsPerPlayer(),
                auction.minUnitPriceSpur(),
                auction.maxUnitPriceSpur(),
                auction.minDurationSeconds(),
                listingDuration,
                Math.max(listingDuration, auction.maxDurationSeconds()),
                auction.listingCreationFeeSpur(),
                auction.saleTaxPercent(),
                auction.whitelistMode(),
                auction.bannedItemIds(),
                auction.allowedItemIds()
            ));
            // Re-reads the admin settings so the earlier blocks' changes survive; the maximum
            // listing duration is raised in the same way.
            AdminSettings admin = state.adminSettings();
            state.setAdminSettings(new AdminSettings(
                admin.adminPermissionLevel(),
                admin.expensiveConfirmationThresholdSpur(),
                admin.maxTransactionSpur(),
                listingDuration,
                admin.defaultOrderDurationSeconds(),
                Math.max(listingDuration, admin.maxListingDurationSeconds()),
                admin.maxOrderDurationSeconds(),
                admin.listingCreationFeeSpur(),
                admin.listingSaleTaxPercent(),
                admin.orderCreationFeeSpur(),
                admin.orderFulfillmentTaxPercent(),
                admin.maxActiveListingsPerPlayer(),
                admin.maxActiveOrdersPerPlayer(),
                admin.dimensionWhitelistMode(),
                admin.bannedDimensionIds(),
                admin.allowedDimensionIds(),
                admin.showPlayerRankings(),
                admin.playerRankingMetric(),
                admin.balanceRefreshIntervalSeconds(),
                admin.compactNumberFormat(),
                admin.adminCompactNumberFormat(),
                admin.useThousandsSeparators(),
                admin.newPlayerBankBonusEnabled(),
                admin.newPlayerBankBonusSpur()
            ));
        }
    }

    // --- Parsers ---

    private static Listing readLegacyListing(CompoundTag tag, int dataVersion, HolderLookup.Provider registries) {
        // The legacy price is milli-Spur per unit.
        long priceMilli = tag.getLong("price_per_unit");
        // Saves before data_version 4 stored whole Spur in the milli field.
        if (dataVersion < 4) {
            priceMilli *= LEGACY_MILLI_PER_SPUR;
        }
        // Rounded up to whole Spur before conversion, so any fraction of a Spur costs one more
        // whole Spur.
        long unitSpur = SpurMoney.toMills(milliToWholeSpur(priceMilli));
        int qty = tag.getInt("qty");
        long expiresAt = tag.getLong("expires_at");
        long createdAt = tag.getLong("created_at");
        long now = System.currentTimeMillis();
        Listing.Status status;
        // Status comes only from the stored quantity and the expiry: a quantity of 0 or below
        // means SOLD, a positive expiry already past means EXPIRED, and an expiry of 0 never
        // expires.
        if (qty <= 0) {
            status = Listing.Status.SOLD;
        } else if (expiresAt > 0 && expiresAt < now) {
            status = Listing.Status.EXPIRED;
        } else {
            status = Listing.Status.ACTIVE;
        }
        StoredItemStack display = storedFromLegacyItem(tag.getCompound("item").copy(), registries);
        // Returning null makes migrateWorld skip the row; the key always uses the EXACT mode with
        // an empty extra value.
        if (display.itemId().isBlank()) {
            return null;
        }
        MarketItemKey key = new MarketItemKey(display.itemId(), "EXACT", "");
        return new Listing(
            tag.getLong("id"),
            tag.getUUID("seller"),
            key,
            display,
            qty,
            Math.max(0, qty),
            unitSpur,
            createdAt,
            expiresAt,
            status,
            0
        );
    }

    /**
     * Mirrors readLegacyListing. The item comes from filter.stack, and the escrow balance is
     * scaled and rounded up to whole Spur just like the unit price.
     */
    private static Order readLegacyOrder(CompoundTag tag, int dataVersion, HolderLookup.Provider registries) {
        CompoundTag filterTag = tag.getCompound("filter");
        CompoundTag stackTag = filterTag.getCompound("stack");
        StoredItemStack display = storedFromLegacyItem(stackTag.copy(), registries);
        if (display.itemId().isBlank()) {
            return null;
        }
        long priceMilli = tag.getLong("price_per_unit");
        long escrowMilli = tag.getLong("escrow_balance");
        if (dataVersion < 4) {
            priceMilli *= LEGACY_MILLI_PER_SPUR;
            escrowMilli *= LEGACY_MILLI_PER_SPUR;
        }
        int remaining = tag.getInt("remaining_qty");
        long expiresAt = tag.getLong("expires_at");
        long createdAt = tag.getLong("created_at");
        long now = System.currentTimeMillis();
        Order.Status status;
        // remaining_qty of 0 or below means FILLED; otherwise the expiry rule matches the one for
        // listings.
        if (remaining <= 0) {
            status = Order.Status.FILLED;
        } else if (expiresAt > 0 && expiresAt < now) {
            status = Order.Status.EXPIRED;
        } else {
            status = Order.Status.ACTIVE;
        }
        // The remaining quantity is passed for both quantity fields.
        return new Order(
            tag.getLong("id"),
            tag.getUUID("buyer"),
            new MarketItemKey(display.itemId(), "EXACT", ""),
            display,
            remaining,
            remaining,
            SpurMoney.toMills(milliToWholeSpur(priceMilli)),
            SpurMoney.toMills(milliToWholeSpur(escrowMilli)),
            createdAt,
            expiresAt,
            status
        );
    }

    /**
     * parseOptional yields an empty stack when the tag cannot be read, and then the raw "id" and
     * "Count" are kept with an empty tag; a tag with no "id" gives a blank id, which callers treat
     * as unusable. On success it keeps the registry id, the parsed count and a full copy of the
     * tag.
     */
    private static StoredItemStack storedFromLegacyItem(CompoundTag itemTag, HolderLookup.Provider registries) {
        ItemStack stack = ItemStack.parseOptional(registries, itemTag);
        if (stack.isEmpty()) {
            String id = itemTag.contains("id") ? itemTag.getString("id") : "";
            int count = itemTag.contains("Count") ? itemTag.getInt("Count") : 1;
            return new StoredItemStack(id, count, new CompoundTag());
        }
        return new StoredItemStack(
            BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
            stack.getCount(),
            itemTag.copy()
        );
    }

    /**
     * Keeps only the registry id and the given count; the tag is always empty.
     */
    private static StoredItemStack storedFromStack(ItemStack stack, int count) {
        return new StoredItemStack(
            BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
            count,
            new CompoundTag()
        );
    }

    private static MarketItemKey itemKeyFromStack(ItemStack stack) {
        return new MarketItemKey(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), "EXACT", "");
    }

    /**
     * Requires a namespaced id such as "minecraft:stone"; ids without a colon return EMPTY.
     */
    private static ItemStack parseJsonItem(JsonObject o, HolderLookup.Provider registries) {
        String itemId = jsonString(o, "item");
        if (itemId.isBlank() || !itemId.contains(":")) {
            return ItemStack.EMPTY;
        }
        // The item registry returns air for unknown ids, so comparing with air also rejects ids
        // that are not registered.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        if (item == null || item == BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))) {
            return ItemStack.EMPTY;
        }
        int count = o.has("count") ? Math.max(1, o.get("count").getAsInt()) : 1;
        return new ItemStack(item, count);
    }

    private static String jsonString(JsonObject o, String key) {
        // A missing key or JSON null gives ""; anything else is read as a string and trimmed.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    /** Parses 1.6.5 decimal Spur price (e.g. 1.20) into legacy milli-units. */
    private static long parseDecimalSpursToMilli(JsonElement el) {
        // A missing or JSON-null price gives 0, the same result as a value that cannot be parsed.
        if (el == null || el.isJsonNull()) {
            return 0;
        }
        try {
            BigDecimal value;
            if (el.isJsonPrimitive()) {
                JsonPrimitive p = el.getAsJsonPrimitive();
                if (p.isNumber()) {
                    // BigDecimal.valueOf uses the double's shortest decimal form, so 1.2 stays 1.2
                    // rather than its full binary expansion; strings are parsed exactly.
                    value = BigDecimal.valueOf(p.getAsDouble());
                } else {
                    value = new BigDecimal(p.getAsString().trim());
                }
            } else {
                value = new BigDecimal(el.getAsString().trim());
            }
            // Rounds half up to whole milli; longValueExact throws on overflow, and the catch
            // turns that into 0.
            return value.multiply(BigDecimal.valueOf(LEGACY_MILLI_PER_SPUR)).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Ceiling division by LEGACY_MILLI_PER_SPUR: one milli above a whole Spur rounds up to 2 Spur,
     * and any positive input gives at least 1, while zero or negative input gives 0.
     */
    private static long milliToWholeSpur(long milli) {
        if (milli <= 0) {
            return 0;
        }
        return Math.max(1L, (milli + LEGACY_MILLI_PER_SPUR - 1) / LEGACY_MILLI_PER_SPUR);
    }

    /**
     * Finds the first occurrence of the key anywhere in the text, including comments, and takes
     * what lies between the next '[' and the ']' after it. Each comma-separated part has its
     * quotes removed and is trimmed, blanks are skipped and duplicates collapse in order. For
     * example, ["minecraft:the_nether", "minecraft:the_end"] gives two entries.
     */
    private static Set<String> parseTomlStringList(String text, String key) {
        Set<String> out = new LinkedHashSet<>();
        int idx = text.indexOf(key);
        if (idx < 0) {
            return out;
        }
        int bracket = text.indexOf('[', idx);
        if (bracket < 0) {
            return out;
        }
        int end = text.indexOf(']', bracket);
        if (end < 0) {
            return out;
        }
        String section = text.substring(bracket + 1, end);
        for (String part : section.split(",")) {
            String trimmed = part.trim().replace("\"", "");
            if (!trimmed.isBlank()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /**
     * Tries "key =" first and then "key=", then reads the rest of that line. "listing_duration_sec
     * = 86400" gives 86400; a trailing comment, a quoted value or a decimal makes parseLong fail,
     * so the result is null and the setting is left unchanged.
     */
    private static Long parseTomlLong(String text, String key) {
        String needle = key + " =";
        int idx = text.indexOf(needle);
        if (idx < 0) {
            needle = key + "=";
            idx = text.indexOf(needle);
        }
        if (idx < 0) {
            return null;
        }
        int start = idx + needle.length();
        int end = text.indexOf('\n', start);
        if (end < 0) {
            end = text.length();
        }
        try {
            return Long.parseLong(text.substring(start, end).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Creates the config root if needed and overwrites any earlier marker, as happens on a forced
     * rerun; the body is a timestamp plus the one-line summary.
     */
    private static void writeMarker(Path marker, Report report) throws IOException {
        Files.createDirectories(marker.getParent());
        String body = "migrated_at=" + System.currentTimeMillis() + "\n" + report.summaryOneLine() + "\n";
        Files.writeString(marker, body, StandardCharsets.UTF_8);
    }

    /**
     * Counters are filled in by each step. bankMills counts players given a remainder, not mills,
     * and profiles counts rows read.
     */
    private static final class Report {
        int listings;
        int orders;
        int mailboxItems;
        int profiles;
        int bankMills;
        int shopOffers;
        int sellOffers;
        int archivedFiles;
        final List<String> notes = new ArrayList<>();

        void note(String line) {
            notes.add(line);
        }

        /**
         * Puts a header, the counts, fixed paths, each note as a bullet and a closing reminder, in
         * that order, for the chat reply.
         */
        List<String> summaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Legacy 1.6.5 migration finished.");
            lines.add("Listings=" + listings + " Orders=" + orders + " Mailbox=" + mailboxItems + " Profiles=" + profiles + " Bank mills=" + bankMills + " Shop=" + shopOffers + " Sell=" + sellOffers);
            lines.add("2.1 world data: <world>/data/create_auction_house_market.dat");
            lines.add("Config archive: " + configRoot());
            for (String note : notes) {
                lines.add("• " + note);
            }
            lines.add("Remove legacy/Legacy165Migration.java and /ah migrate-legacy165 when done.");
            return lines;
        }

        /**
         * Locale.ROOT keeps the format stable for the log and the marker file; the profile and
         * bank counts are not included here.
         */
        String summaryOneLine() {
            return String.format(Locale.ROOT, "listings=%d orders=%d mailbox=%d shop=%d sell=%d archived=%d",
                listings, orders, mailboxItems, shopOffers, sellOffers, archivedFiles);
        }
    }
}
