/*
 * Converts the whole market world state into one NBT compound and rebuilds it again. encode writes
 * each section under a fixed key, passing settings to their own codecs and flattening maps into
 * lists of small compounds. decode starts from a new MarketWorldState and calls the matching
 * decode helpers, keeping the state's defaults when an optional key is absent so older saves still
 * load. Order inside decode matters: profiles are read before the standalone claim list, output
 * sessions before the legacy-grant migration, and the pricing flags before the three price
 * migrations that end the load.
 */
package com.melvatra.createauctionhouse.market.persistence;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeRule;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.domain.DailyRewardHistoryEntry;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.ExchangeSyntheticRollup;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.PlayerBalanceSnapshot;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.domain.SyntheticTickSide;
import com.melvatra.createauctionhouse.market.persistence.config.AdminSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.AuctionSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.CentralExchangeSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.CompanyStockStateCodec;
import com.melvatra.createauctionhouse.market.persistence.config.DailyRewardSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.DynamicPricingSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.ExchangeOhlcvCandleCodec;
import com.melvatra.createauctionhouse.market.persistence.config.FeatureSettingsCodec;
import com.melvatra.createauctionhouse.market.persistence.config.OrderSettingsCodec;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.ExchangeSuRuntimeService;
import com.melvatra.createauctionhouse.market.service.PriceMillsMigration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Holds only static methods; the private constructor stops instances, and no field is shared
 * between calls, so each encode or decode works only on the state or tag it is given.
 */
public final class MarketNbtCodec {
	private MarketNbtCodec() {}

	/**
	 * Builds the save tag by reading every section of the given state; apart from the network id
	 * below, it only reads the state. Entities are written as lists of their values because each
	 * value carries its own id or key, which decode uses to rebuild the maps.
	 */
	public static CompoundTag encode(MarketWorldState state) {
		CompoundTag root = new CompoundTag();
		// Writes the schema number for this layout; decode does not read it.
		root.putInt("schema", MarketSchemaVersion.V1.version());
		root.put("features", FeatureSettingsCodec.encode(state.featureSettings()));
		root.put("admin", AdminSettingsCodec.encode(state.adminSettings()));
		root.put("auctions", AuctionSettingsCodec.encode(state.auctionSettings()));
		root.put("orders_cfg", OrderSettingsCodec.encode(state.orderSettings()));
		// The prefix compound is put as the state's own tag, while decode stores a copy of what it
		// reads.
		root.put("prefix", state.legacyRolePrefix());
		root.put("pricing", DynamicPricingSettingsCodec.encode(state.dynamicPricingSettings()));

		// Each counter is one past the largest id in use, and at least 1. For example, listing ids
		// {3, 7} give 8, and no listings give 1. This means a restored state never hands out an id
		// that is already taken.
		root.putLong("next_listing", max(1L, state.listings().keySet()));
		root.putLong("next_order", max(1L, state.orders().keySet()));
		root.putLong("next_mailbox", max(1L, state.mailbox().keySet()));
		root.putLong("next_ledger", max(1L, state.ledger().keySet()));

		// The status strings and flags are stored so that diagnostics and migration markers
		// survive a restart; decode reads them back with the NBT defaults of empty string and
		// false when they are missing.
		root.putBoolean("dirty", state.dirty());
		root.putString("last_save_status", state.lastSaveStatus());
		root.putString("last_reload_status", state.lastReloadStatus());
		root.putString("last_rebuild_status", state.lastIndexRebuildStatus());
		root.putString("last_error", state.lastErrorMessage());
		root.putBoolean("pricing_uses_mills", state.pricingUsesMills());
		root.putBoolean("min_price_mills_normalized", state.minPriceMillsNormalized());
		root.putBoolean("pricing_micro_mills_normalized", state.pricingMicroMillsNormalized());

		root.put("listings", encodeListings(state.listings().values()));
		root.put("orders", encodeOrders(state.orders().values()));
		root.put("mailbox", encodeMailbox(state.mailbox().values()));
		root.put("ledger", encodeLedger(state.ledger().values()));
		root.put("shop", encodeServerShop(state.serverShopItems().values()));
		root.put("sell", encodeServerSell(state.serverSellItems().values()));
		// Legacy role data is kept as raw NBT, and each list is deep-copied so the saved tag does
		// not share child tags with the live state.
		root.put("roles", copyListTag(state.legacyRoles()));
		root.put("role_item_rules", copyListTag(state.legacyRoleItemRules()));
		root.put("role_boost_rules", copyListTag(state.legacyRoleBoostRules()));
		root.put("role_cost_rules", copyListTag(state.legacyRoleCostRules()));
		root.put("role_trees", copyListTag(state.legacyRoleTrees()));
		root.put("exchange_rules", encodeExchangeRules(state.exchangeRules().values()));
		root.put("exchange_states", encodeExchangeStates(state.exchangeStates().values()));
		root.put("exchange_snapshots", encodeExchangeSnapshots(state.exchangeSnapshots()));
		root.put("exchange_synthetic_rollups", encodeExchangeSyntheticRollups(state.exchangeSyntheticRollups()));
		// Profiles need the whole state, not just the profile map, because each profile tag also
		// carries that player's claim day and chart preferences from other maps.
		root.put("profiles", encodeProfiles(state));
		root.put("exchange_bank", encodeExchangeBank(state.exchangeBankMills()));
		root.put("role_economy", state.legacyRoleEconomy().copy());
		root.put("role_player_stats", copyListTag(state.legacyRolePlayerStats()));
		root.put("snapshot_watermarks", encodeSnapshotWatermarks(state.snapshotWatermarks()));
		root.put("central_exchange_settings", CentralExchangeSettingsCodec.encode(state.centralExchangeSettings()));
		// This getter may create and store a network id if the state has none, so saving can give
		// a state its first id.
		root.putUUID("exchange_automation_network", state.exchangeAutomationNetworkIdOrCreate());
		root.put("new_player_bank_bonus_granted", encodeUuidSet(state.newPlayerBankBonusGranted()));
		root.putLong("exchange_volume_day_start", state.exchangeVolumeDayStartMs());
		root.put("exchange_ohlcv", ExchangeOhlcvCandleCodec.encodeMap(state.exchangeOhlcvCandles()));
		root.put("company_stocks", CompanyStockStateCodec.encodeMap(state.companyStocks()));
		// The five string-to-long maps below all use the same key/value compound layout.
		root.put("team_ptr_playtime", encodeTeamPtrPlaytime(state.teamPtrPlaytimeSeconds()));
		root.put("exchange_deferred_mills", encodeStringLongMap(state.exchangeDeferredAccruedMills()));
		root.put("exchange_deferred_player_mills", encodeStringLongMap(state.exchangeDeferredPlayerPayoutMills()));
		root.put("exchange_window_demand", encodeStringLongMap(state.exchangeWindowDemandRevenueMills()));
		root.put("exchange_supply_participation", encodeStringLongMap(state.exchangeSupplyParticipation()));
		root.put("history_cleared_at", encodeStringLongMap(state.historyClearedAt()));
		root.put("leaderboard_daily_snapshots", encodePlayerBalanceSnapshots(state.leaderboardDailySnapshots()));
		root.put("leaderboard_weekly_snapshots", encodePlayerBalanceSnapshots(state.leaderboardWeeklySnapshots()));
		root.put("company_daily_price_snapshots", encodeTeamPriceSnapshots(state.companyDailyPriceSnapshots()));
		root.put("company_weekly_price_snapshots", encodeTeamPriceSnapshots(state.companyWeeklyPriceSnapshots()));
		root.put("daily_reward_settings", DailyRewardSettingsCodec.encode(state.dailyRewardSettings()));
		root.put("daily_reward_claims", encodeDailyRewardClaims(state.dailyRewardLastClaimEpochDay()));
		root.put("daily_reward_history", encodeDailyRewardHistory(state.dailyRewardHistory()));
		// These node and SU sections need the whole state because they read nested lists or two
		// maps together.
		root.put("player_exchange_schedules", encodePlayerExchangeSchedules(state));
		root.put("node_su_output_grants", encodeNodeSuOutputGrants(state));
		root.put("node_su_output_sessions", encodeNodeSuOutputSessions(state));
		root.put("node_su_demand_sessions", encodeNodeSuDemandSessions(state));
		root.put("player_exchange_node_links", encodePlayerExchangeNodeLinks(state));
		return root;
	}

	/**
	 * Reads a save into a new state. Keys that are always written are read directly and fall back
	 * to NBT defaults when missing: an empty list, empty compound, 0, false or "". Keys added to
	 * the layout later are guarded with contains so that an older save keeps the state's own
	 * defaults. An unknown enum name in an entity throws from valueOf and stops the load.
	 */
	public static MarketWorldState decode(CompoundTag root) {
		MarketWorldState state = new MarketWorldState();
		if (root.contains("features")) state.setFeatureSettings(FeatureSettingsCodec.decode(root.getCompound("features")));
		if (root.contains("admin")) state.setAdminSettings(AdminSettingsCodec.decode(root.getCompound("admin")));
		if (root.contains("auctions")) state.setAuctionSettings(AuctionSettingsCodec.decode(root.getCompound("auctions")));
		if (root.contains("orders_cfg")) state.setOrderSettings(OrderSettingsCodec.decode(root.getCompound("orders_cfg")));
		// The prefix compound is copied, so the new state does not share it with the tag being
		// read.
		if (root.contains("prefix")) state.setLegacyRolePrefix(root.getCompound("prefix").copy());
		if (root.contains("pricing")) state.setDynamicPricingSettings(DynamicPricingSettingsCodec.decode(root.getCompound("pricing")));
		state.setDirty(root.getBoolean("dirty"));
		state.setLastSaveStatus(root.getString("last_save_status"));
		state.setLastReloadStatus(root.getString("last_reload_status"));
		state.setLastIndexRebuildStatus(root.getString("last_rebuild_status"));
		state.setLastErrorMessage(root.getString("last_error"));

		// getList with TAG_COMPOUND gives back an empty list when the key is missing or holds
		// another element type, so each decode helper then adds nothing.
		decodeListings(root.getList("listings", Tag.TAG_COMPOUND), state);
		decodeOrders(root.getList("orders", Tag.TAG_COMPOUND), state);
		decodeMailbox(root.getList("mailbox", Tag.TAG_COMPOUND), state);
		decodeLedger(root.getList("ledger", Tag.TAG_COMPOUND), state);
		decodeServerShop(root.getList("shop", Tag.TAG_COMPOUND), state);
		decodeServerSell(root.getList("sell", Tag.TAG_COMPOUND), state);
		// storeLegacyList clears each target first, so after loading, the legacy lists hold
		// exactly the saved entries.
		storeLegacyList(root.getList("roles", Tag.TAG_COMPOUND), state.legacyRoles());
		storeLegacyList(root.getList("role_item_rules", Tag.TAG_COMPOUND), state.legacyRoleItemRules());
		storeLegacyList(root.getList("role_boost_rules", Tag.TAG_COMPOUND), state.legacyRoleBoostRules());
		storeLegacyList(root.getList("role_cost_rules", Tag.TAG_COMPOUND), state.legacyRoleCostRules());
		storeLegacyList(root.getList("role_trees", Tag.TAG_COMPOUND), state.legacyRoleTrees());
		decodeExchangeRules(root.getList("exchange_rules", Tag.TAG_COMPOUND), state);
		decodeExchangeStates(root.getList("exchange_states", Tag.TAG_COMPOUND), state);
		decodeExchangeSnapshots(root.getList("exchange_snapshots", Tag.TAG_COMPOUND), state);
		// Only replaced when present, because decodeExchangeSyntheticRollups clears the map first.
		if (root.contains("exchange_synthetic_rollups")) {
			decodeExchangeSyntheticRollups(root.getList("exchange_synthetic_rollups", Tag.TAG_COMPOUND), state);
		}
		decodeProfiles(root.getList("profiles", Tag.TAG_COMPOUND), state);
		// The bank is always cleared and refilled, so a save without this key ends with an empty
		// bank.
		decodeExchangeBank(root.getList("exchange_bank", Tag.TAG_COMPOUND), state);
		if (root.contains("role_economy")) {
			state.setLegacyRoleEconomy(root.getCompound("role_economy").copy());
		}
		storeLegacyList(root.getList("role_player_stats", Tag.TAG_COMPOUND), state.legacyRolePlayerStats());
		decodeSnapshotWatermarks(root.getList("snapshot_watermarks", Tag.TAG_COMPOUND), state);
		if (root.contains("central_exchange_settings")) {
			state.setCentralExchangeSettings(CentralExchangeSettingsCodec.decode(root.getCompound("central_exchange_settings")));
		}
		if (root.hasUUID("exchange_automation_network")) {
			state.setExchangeAutomationNetworkId(root.getUUID("exchange_automation_network"));
		}
		// The type check means the set is only cleared and refilled when the key really holds a
		// list; any other tag under this name leaves the state's set as it is.
		if (root.contains("new_player_bank_bonus_granted", Tag.TAG_LIST)) {
			decodeUuidSet(root.getList("new_player_bank_bonus_granted", Tag.TAG_STRING), state.newPlayerBankBonusGranted());
		}
		if (root.contains("exchange_volume_day_start")) {
			state.setExchangeVolumeDayStartMs(root.getLong("exchange_volume_day_start"));
		}
		if (root.contains("exchange_ohlcv")) {
			// Candles and company stocks are merged into the state's maps with putAll and are not
			// cleared first.
			state.exchangeOhlcvCandles().putAll(ExchangeOhlcvCandleCodec.decodeMap(root.getList("exchange_ohlcv", Tag.TAG_COMPOUND)));
		}
		if (root.contains("company_stocks")) {
			state.companyStocks().putAll(CompanyStockStateCodec.decodeMap(root.getList("company_stocks", Tag.TAG_COMPOUND)));
		}
		if (root.contains("team_ptr_playtime")) {
			decodeTeamPtrPlaytime(root.getList("team_ptr_playtime", Tag.TAG_COMPOUND), state);
		}
		if (root.contains("exchange_deferred_mills")) {
			decodeStringLongMap(root.getList("exchange_deferred_mills", Tag.TAG_COMPOUND), state.exchangeDeferredAccruedMills());
		}
		if (root.contains("exchange_deferred_player_mills")) {
			decodeStringLongMap(root.getList("exchange_deferred_player_mills", Tag.TAG_COMPOUND), state.exchangeDeferredPlayerPayoutMills());
		}
		if (root.contains("exchange_window_demand")) {
			decodeStringLongMap(root.getList("exchange_window_demand", Tag.TAG_COMPOUND), state.exchangeWindowDemandRevenueMills());
		}
		if (root.contains("exchange_supply_participation")) {
			decodeStringLongMap(root.getList("exchange_supply_participation", Tag.TAG_COMPOUND), state.exchangeSupplyParticipation());
		}
		if (root.contains("history_cleared_at")) {
			decodeStringLongMap(root.getList("history_cleared_at", Tag.TAG_COMPOUND), state.historyClearedAt());
		}
		if (root.contains("leaderboard_daily_snapshots")) {
			decodePlayerBalanceSnapshots(root.getList("leaderboard_daily_snapshots", Tag.TAG_COMPOUND), state.leaderboardDailySnapshots());
		}
		if (root.contains("leaderboard_weekly_snapshots")) {
			decodePlayerBalanceSnapshots(root.getList("leaderboard_weekly_snapshots", Tag.TAG_COMPOUND), state.leaderboardWeeklySnapshots());
		}
		if (root.contains("company_daily_price_snapshots")) {
			decodeTeamPriceSnapshots(root.getList("company_daily_price_snapshots", Tag.TAG_COMPOUND), state.companyDailyPriceSnapshots());
		}
		if (root.contains("company_weekly_price_snapshots")) {
			decodeTeamPriceSnapshots(root.getList("company_weekly_price_snapshots", Tag.TAG_COMPOUND), state.companyWeeklyPriceSnapshots());
		}
		if (root.contains("daily_reward_settings")) {
			state.setDailyRewardSettings(DailyRewardSettingsCodec.decode(root.getCompound("daily_reward_settings")));
		}
		// Runs after decodeProfiles: claim days read from profile tags went in with putIfAbsent,
		// and this list overwrites them with put, so the standalone list wins when a player has
		// both.
		if (root.contains("daily_reward_claims")) {
			decodeDailyRewardClaims(root.getList("daily_reward_claims", Tag.TAG_COMPOUND), state);
		}
		if (root.contains("daily_reward_history")) {
			decodeDailyRewardHistory(root.getList("daily_reward_history", Tag.TAG_COMPOUND), state);
		}
		if (root.contains("player_exchange_schedules")) {
			decodePlayerExchangeSchedules(root.getList("player_exchange_schedules", Tag.TAG_COMPOUND), state);
		}
		if (root.contains("node_su_output_grants")) {
			decodeNodeSuOutputGrants(root.getList("node_su_output_grants", Tag.TAG_COMPOUND), state);
		}
		if (root.contains("node_su_output_sessions")) {
			decodeNodeSuOutputSessions(root.getList("node_su_output_sessions", Tag.TAG_COMPOUND), state);
		}
		// When demand sessions are saved they are loaded as they are; when the key is missing,
		// each output node's legacy grants are migrated instead. That is why output sessions and
		// grants are decoded just above.
		if (root.contains("node_su_demand_sessions")) {
			decodeNodeSuDemandSessions(root.getList("node_su_demand_sessions", Tag.TAG_COMPOUND), state);
		} else {
			// Saves without demand sessions: migrate legacy grants for each output node
			for (String nodeKey : state.nodeSuOutputSessions().keySet()) {
				// Uses the keys of output sessions already loaded, so a save with grants but no
				// output sessions migrates nothing here.
				ExchangeSuRuntimeService.migrateLegacyGrants(state, nodeKey, 0L);
			}
		}
		if (root.contains("player_exchange_node_links")) {
			decodePlayerExchangeNodeLinks(root.getList("player_exchange_node_links", Tag.TAG_COMPOUND), state);
		}
		// The id counters are set after all collections are loaded; a save without these keys
		// passes 0 for each.
		state.setNextIds(root.getLong("next_listing"), root.getLong("next_order"), root.getLong("next_mailbox"), root.getLong("next_ledger"));
		// The three pricing flags must be in place before the migrations below, which are given
		// the state after them and run in this fixed order: mills conversion, minimum-price
		// normalization, then the micro-mills upgrade.
		state.setPricingUsesMills(root.getBoolean("pricing_uses_mills"));
		state.setMinPriceMillsNormalized(root.getBoolean("min_price_mills_normalized"));
		state.setPricingMicroMillsNormalized(root.getBoolean("pricing_micro_mills_normalized"));
		PriceMillsMigration.applyIfNeeded(state);
		PriceMillsMigration.normalizeMinimumPrices(state);
		PriceMillsMigration.applyMicroMillsUpgradeIfNeeded(state);
		return state;
	}

	/**
	 * Returns one more than the largest id, or base if that is larger. With base 1 and ids {0}, it
	 * gives 1; with ids {9}, it gives 10. An id of Long.MAX_VALUE would wrap when 1 is added.
	 */
	private static long max(long base, java.util.Set<Long> ids) {
		long max = base;
		for (Long id : ids) max = Math.max(max, id + 1L);
		return max;
	}

	/**
	 * Stores the stack's components compound as it is, next to the item id and count.
	 */
	private static CompoundTag encodeStoredItem(StoredItemStack stack) {
		CompoundTag tag = new CompoundTag();
		tag.putString("item", stack.itemId());
		tag.putInt("count", stack.count());
		tag.put("components", stack.components());
		return tag;
	}

	/**
	 * Falls back to an "id" key when "item" is missing or blank, so stack tags written with that
	 * key still decode. A missing count reads as 0, and missing components as an empty compound.
	 */
	private static StoredItemStack decodeStoredItem(CompoundTag tag) {
		String itemId = tag.getString("item");
		if (itemId.isBlank()) itemId = tag.getString("id");
		return new StoredItemStack(itemId, tag.getInt("count"), tag.getCompound("components"));
	}

	/**
	 * Item keys are stored as three plain strings: item id, match mode and component fingerprint.
	 */
	private static CompoundTag encodeItemKey(MarketItemKey key) {
		CompoundTag tag = new CompoundTag();
		tag.putString("item", key.itemId());
		tag.putString("mode", key.matchMode());
		tag.putString("fingerprint", key.componentFingerprint());
		return tag;
	}

	/**
	 * Missing fields come back as empty strings.
	 */
	private static MarketItemKey decodeItemKey(CompoundTag tag) {
		return new MarketItemKey(tag.getString("item"), tag.getString("mode"), tag.getString("fingerprint"));
	}

	/**
	 * One compound per listing; the status enum is stored by its name.
	 */
	private static ListTag encodeListings(Iterable<Listing> values) {
		ListTag list = new ListTag();
		for (Listing value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putLong("id", value.id());
			tag.putUUID("seller", value.sellerId());
			tag.put("key", encodeItemKey(value.itemKey()));
			tag.put("display", encodeStoredItem(value.displayStack()));
			tag.putLong("original", value.originalQuantity());
			tag.putLong("remaining", value.remainingQuantity());
			tag.putLong("unit", value.unitPriceSpur());
			tag.putLong("created", value.createdAt());
			tag.putLong("expires", value.expiresAt());
			tag.putString("status", value.status().name());
			tag.putLong("sales", value.saleCount());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Each listing is put under its own id, so a later entry with the same id replaces an earlier
	 * one. An unknown status name throws from valueOf, and a missing seller UUID fails in getUUID.
	 */
	private static void decodeListings(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			// The arguments are read in the order of the Listing constructor, and each matches the
			// key written by encodeListings.
			Listing value = new Listing(tag.getLong("id"), tag.getUUID("seller"), decodeItemKey(tag.getCompound("key")), decodeStoredItem(tag.getCompound("display")), tag.getLong("original"), tag.getLong("remaining"), tag.getLong("unit"), tag.getLong("created"), tag.getLong("expires"), Listing.Status.valueOf(tag.getString("status")), tag.getLong("sales"));
			state.listings().put(value.id(), value);
		}
	}

	/**
	 * Like listings, but with the buyer and the escrow still held for the order.
	 */
	private static ListTag encodeOrders(Iterable<Order> values) {
		ListTag list = new ListTag();
		for (Order value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putLong("id", value.id());
			tag.putUUID("buyer", value.buyerId());
			tag.put("key", encodeItemKey(value.itemKey()));
			tag.put("display", encodeStoredItem(value.displayStack()));
			tag.putLong("original", value.originalQuantity());
			tag.putLong("remaining", value.remainingQuantity());
			tag.putLong("unit", value.unitOfferSpur());
			tag.putLong("escrow", value.escrowRemainingSpur());
			tag.putLong("created", value.createdAt());
			tag.putLong("expires", value.expiresAt());
			tag.putString("status", value.status().name());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Orders are keyed by id; as with listings, an unknown status name stops the decode.
	 */
	private static void decodeOrders(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			Order value = new Order(tag.getLong("id"), tag.getUUID("buyer"), decodeItemKey(tag.getCompound("key")), decodeStoredItem(tag.getCompound("display")), tag.getLong("original"), tag.getLong("remaining"), tag.getLong("unit"), tag.getLong("escrow"), tag.getLong("created"), tag.getLong("expires"), Order.Status.valueOf(tag.getString("status")));
			state.orders().put(value.id(), value);
		}
	}

	/**
	 * The item stack is written only when present. The three sale fields are written together, and
	 * only when the sale item id is neither null nor blank.
	 */
	private static ListTag encodeMailbox(Iterable<MailboxEntry> values) {
		ListTag list = new ListTag();
		for (MailboxEntry value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putLong("id", value.id());
			tag.putUUID("player", value.playerId());
			tag.putString("type", value.type().name());
			tag.putString("status", value.status().name());
			if (value.itemStack() != null) tag.put("item", encodeStoredItem(value.itemStack()));
			tag.putLong("money", value.moneyAmountSpur());
			tag.putString("source", value.source());
			tag.putLong("created", value.createdAt());
			if (value.saleItemId() != null && !value.saleItemId().isBlank()) {
				tag.putString("sale_item", value.saleItemId());
				tag.putLong("sale_qty", value.saleQuantity());
				tag.putLong("sale_unit", value.saleUnitMills());
			}
			list.add(tag);
		}
		return list;
	}

	/**
	 * Optional fields use contains so that absent data maps back to null or 0: no "item" gives a
	 * null stack, and no sale data gives a null sale item with quantity and unit 0.
	 */
	private static void decodeMailbox(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			MailboxEntry value = new MailboxEntry(tag.getLong("id"), tag.getUUID("player"), MailboxEntry.Type.valueOf(tag.getString("type")), MailboxEntry.Status.valueOf(tag.getString("status")), tag.contains("item") ? decodeStoredItem(tag.getCompound("item")) : null, tag.getLong("money"), tag.getString("source"), tag.getLong("created"), tag.contains("sale_item") ? tag.getString("sale_item") : null, tag.contains("sale_qty") ? tag.getLong("sale_qty") : 0L, tag.contains("sale_unit") ? tag.getLong("sale_unit") : 0L);
			state.mailbox().put(value.id(), value);
		}
	}

	/**
	 * A null secondary player is written by leaving the key out; a null item id is written as an
	 * empty string.
	 */
	private static ListTag encodeLedger(Iterable<LedgerEntry> values) {
		ListTag list = new ListTag();
		for (LedgerEntry value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putLong("id", value.id());
			tag.putLong("timestamp", value.timestamp());
			tag.putUUID("primary", value.primaryPlayerId());
			if (value.secondaryPlayerId() != null) tag.putUUID("secondary", value.secondaryPlayerId());
			tag.putString("system", value.system());
			tag.putString("action", value.actionType().name());
			tag.putString("item", value.itemId() == null ? "" : value.itemId());
			tag.putLong("qty", value.quantity());
			tag.putLong("unit", value.unitSpurValue());
			tag.putLong("gross", value.grossSpurValue());
			tag.putLong("fee", value.taxOrFeeSpurValue());
			tag.putLong("net", value.netSpurValue());
			tag.putString("currency", value.currency());
			tag.putString("result", value.result());
			tag.putString("note", value.note());
			list.add(tag);
		}
		return list;
	}

	/**
	 * An empty item string reads back as null, the reverse of the encode step, so an item id that
	 * really is "" also comes back as null.
	 */
	private static void decodeLedger(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			// The constructor arguments follow the same field order as encodeLedger, so a new
			// field must be added in both places.
			LedgerEntry value = new LedgerEntry(tag.getLong("id"), tag.getLong("timestamp"), tag.getUUID("primary"), tag.contains("secondary") ? tag.getUUID("secondary") : null, tag.getString("system"), LedgerEntry.ActionType.valueOf(tag.getString("action")), tag.getString("item").isEmpty() ? null : tag.getString("item"), tag.getLong("qty"), tag.getLong("unit"), tag.getLong("gross"), tag.getLong("fee"), tag.getLong("net"), tag.getString("currency"), tag.getString("result"), tag.getString("note"));
			state.ledger().put(value.id(), value);
		}
	}

	/**
	 * Null role and permission requirements are stored as empty strings, because NBT strings
	 * cannot be null.
	 */
	private static ListTag encodeServerShop(Iterable<ServerShopItem> values) {
		ListTag list = new ListTag();
		for (ServerShopItem value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putString("id", value.id());
			tag.put("key", encodeItemKey(value.itemKey()));
			tag.put("display", encodeStoredItem(value.displayStack()));
			tag.putString("display_name", value.displayName());
			tag.putString("category", value.category());
			tag.putLong("base", value.basePriceSpur());
			tag.putLong("min", value.minPriceSpur());
			tag.putLong("max", value.maxPriceSpur());
			tag.putBoolean("enabled", value.enabled());
			tag.putString("role", value.roleRequirement() == null ? "" : value.roleRequirement());
			tag.putString("perm", value.permissionRequirement() == null ? "" : value.permissionRequirement());
			tag.putLong("cooldown", value.cooldownSeconds());
			tag.putLong("limit", value.purchaseLimit());
			tag.putLong("count", value.globalPurchaseCounter());
			tag.putLong("revenue", value.revenueCounter());
			list.add(tag);
		}
		return list;
	}

	/**
	 * blankToNull turns the empty strings back into null. A whitespace-only requirement also
	 * becomes null on load.
	 */
	private static void decodeServerShop(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			ServerShopItem value = new ServerShopItem(tag.getString("id"), decodeItemKey(tag.getCompound("key")), decodeStoredItem(tag.getCompound("display")), tag.getString("display_name"), tag.getString("category"), tag.getLong("base"), tag.getLong("min"), tag.getLong("max"), tag.getBoolean("enabled"), blankToNull(tag.getString("role")), blankToNull(tag.getString("perm")), tag.getLong("cooldown"), tag.getLong("limit"), tag.getLong("count"), tag.getLong("revenue"));
			state.serverShopItems().put(value.id(), value);
		}
	}

	/**
	 * Mirrors the shop layout, with payout bounds, sell limit, accepted quantity and a payout
	 * total in place of price and revenue counters.
	 */
	private static ListTag encodeServerSell(Iterable<ServerSellItem> values) {
		ListTag list = new ListTag();
		for (ServerSellItem value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putString("id", value.id());
			tag.put("key", encodeItemKey(value.itemKey()));
			tag.put("display", encodeStoredItem(value.displayStack()));
			tag.putString("display_name", value.displayName());
			tag.putString("category", value.category());
			tag.putLong("base", value.basePayoutSpur());
			tag.putLong("min", value.minPayoutSpur());
			tag.putLong("max", value.maxPayoutSpur());
			tag.putBoolean("enabled", value.enabled());
			tag.putString("role", value.roleRequirement() == null ? "" : value.roleRequirement());
			tag.putString("perm", value.permissionRequirement() == null ? "" : value.permissionRequirement());
			tag.putLong("cooldown", value.cooldownSeconds());
			tag.putLong("limit", value.sellLimit());
			tag.putLong("accepted", value.globalAcceptedQuantity());
			tag.putLong("payout_total", value.totalPayoutCounter());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Keyed by item id. As in decodeServerShop, blank role and permission strings load as null.
	 */
	private static void decodeServerSell(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			ServerSellItem value = new ServerSellItem(tag.getString("id"), decodeItemKey(tag.getCompound("key")), decodeStoredItem(tag.getCompound("display")), tag.getString("display_name"), tag.getString("category"), tag.getLong("base"), tag.getLong("min"), tag.getLong("max"), tag.getBoolean("enabled"), blankToNull(tag.getString("role")), blankToNull(tag.getString("perm")), tag.getLong("cooldown"), tag.getLong("limit"), tag.getLong("accepted"), tag.getLong("payout_total"));
			state.serverSellItems().put(value.id(), value);
		}
	}

	/**
	 * Direction is stored by enum name and the two multipliers as doubles; a null unlock node
	 * becomes an empty string.
	 */
	private static ListTag encodeExchangeRules(Iterable<CentralExchangeRule> values) {
		ListTag list = new ListTag();
		for (CentralExchangeRule value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putString("id", value.ruleId());
			tag.putString("role", value.roleId());
			tag.put("key", encodeItemKey(value.itemKey()));
			tag.putString("direction", value.direction().name());
			tag.putLong("base", value.baseValueSpur());
			tag.putLong("min", value.minValueSpur());
			tag.putLong("max", value.maxValueSpur());
			tag.putDouble("payout", value.payoutMultiplier());
			tag.putDouble("cost", value.costMultiplier());
			tag.putBoolean("enabled", value.enabled());
			tag.putBoolean("dynamic", value.dynamicPricingEnabled());
			tag.putLong("cap", value.cap());
			tag.putLong("cooldown", value.cooldownSeconds());
			tag.putString("unlock", value.unlockNodeId() == null ? "" : value.unlockNodeId());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Rules are keyed by rule id, and a blank unlock node loads as null. An unknown direction name
	 * throws from valueOf.
	 */
	private static void decodeExchangeRules(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			CentralExchangeRule value = new CentralExchangeRule(tag.getString("id"), tag.getString("role"), decodeItemKey(tag.getCompound("key")), CentralExchangeRule.Direction.valueOf(tag.getString("direction")), tag.getLong("base"), tag.getLong("min"), tag.getLong("max"), tag.getDouble("payout"), tag.getDouble("cost"), tag.getBoolean("enabled"), tag.getBoolean("dynamic"), tag.getLong("cap"), tag.getLong("cooldown"), blankToNull(tag.getString("unlock")));
			state.exchangeRules().put(value.ruleId(), value);
		}
	}

	/**
	 * Writes every field. The newer tuning keys are always written, so a state saved here never
	 * needs the fallbacks in decodeExchangeStates.
	 */
	private static ListTag encodeExchangeStates(Iterable<CentralExchangeItemState> values) {
		ListTag list = new ListTag();
		for (CentralExchangeItemState value : values) {
			CompoundTag tag = new CompoundTag();
			tag.putString("item", value.itemId());
			tag.put("display", encodeStoredItem(value.displayStack()));
			tag.putLong("base", value.basePriceSpur());
			tag.putLong("min", value.minPriceSpur());
			tag.putLong("max", value.maxPriceSpur());
			tag.putLong("current", value.currentPriceSpur());
			tag.putLong("signed", value.signedCentralQuantity());
			tag.putLong("supplied", value.totalSuppliedLifetime());
			tag.putLong("demanded", value.totalDemandedLifetime());
			tag.putLong("recent_supplied", value.recentSupplied());
			tag.putLong("recent_demanded", value.recentDemanded());
			tag.putLong("synthetic", value.totalSyntheticQuantityLifetime());
			tag.putLong("payout", value.totalPayoutSpur());
			tag.putLong("spend", value.totalDemandSpendSpur());
			tag.putLong("target_stock", value.targetStock());
			tag.putDouble("sensitivity", value.sensitivity());
			tag.putDouble("max_change", value.maxChangePerUpdate());
			tag.putDouble("smoothing", value.smoothingFactor());
			tag.putBoolean("buy_enabled", value.buyEnabled());
			tag.putBoolean("sell_enabled", value.sellEnabled());
			tag.putBoolean("allow_negative", value.allowNegativeStock());
			tag.putLong("negative_limit", value.negativeStockLimit());
			tag.putLong("updated", value.lastUpdatedAt());
			tag.put("pricing", DynamicPricingSettingsCodec.encode(value.pricingSettings()));
			tag.putBoolean("enabled", value.enabled());
			tag.putString("price_mode", value.priceMode().name());
			tag.putDouble("price_delta", value.priceDeltaOrPercent());
			tag.putDouble("volatility_weight", value.volatilityWeight());
			tag.putLong("window_player_demand", value.windowPlayerDemand());
			tag.putLong("window_synthetic_demand", value.windowSyntheticDemand());
			tag.putLong("window_synthetic_supply", value.windowSyntheticSupply());
			// A null noise side is written as NONE, so the stored name is always a valid constant.
			tag.putString("last_synthetic_noise_side", value.lastSyntheticNoiseSide() == null
					? SyntheticTickSide.NONE.name() : value.lastSyntheticNoiseSide().name());
			tag.putString("catalog_kind", value.catalogKind().name());
			list.add(tag);
		}
		return list;
	}

	/**
	 * The item's own pricing settings are decoded first because several missing fields fall back
	 * to them: target stock, sensitivity, maximum change, smoothing and the negative-stock limit.
	 */
	private static void decodeExchangeStates(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			DynamicPricingSettings pricing = DynamicPricingSettingsCodec.decode(tag.getCompound("pricing"));
			// Clamps and defaults: target stock is at least 1 (0 becomes 1), and a stored negative
			// limit is at most 0 (5 becomes 0, while -200 stays). The buy, sell and allow-negative
			// flags count as true when absent. A missing mode is FIXED_DELTA, delta 0, weight 1.0,
			// window counters 0, noise side NONE and catalog kind ITEM.
			CentralExchangeItemState value = new CentralExchangeItemState(tag.getString("item"), decodeStoredItem(tag.getCompound("display")), tag.getLong("base"), tag.getLong("min"), tag.getLong("max"), tag.getLong("current"), tag.getLong("signed"), tag.getLong("supplied"), tag.getLong("demanded"), tag.contains("recent_supplied") ? tag.getLong("recent_supplied") : 0L, tag.contains("recent_demanded") ? tag.getLong("recent_demanded") : 0L, tag.getLong("synthetic"), tag.getLong("payout"), tag.getLong("spend"), tag.contains("target_stock") ? Math.max(1L, tag.getLong("target_stock")) : Math.max(1L, pricing.defaultTargetStock()), tag.contains("sensitivity") ? tag.getDouble("sensitivity") : pricing.sensitivity(), tag.contains("max_change") ? tag.getDouble("max_change") : pricing.maxPercentChangePerUpdate(), tag.contains("smoothing") ? tag.getDouble("smoothing") : pricing.smoothingFactor(), !tag.contains("buy_enabled") || tag.getBoolean("buy_enabled"), !tag.contains("sell_enabled") || tag.getBoolean("sell_enabled"), !tag.contains("allow_negative") || tag.getBoolean("allow_negative"), tag.contains("negative_limit") ? Math.min(0L, tag.getLong("negative_limit")) : pricing.defaultNegativeStockLimit(), tag.getLong("updated"), pricing, tag.getBoolean("enabled"), tag.contains("price_mode") ? ExchangePriceMode.fromString(tag.getString("price_mode")) : ExchangePriceMode.FIXED_DELTA, tag.contains("price_delta") ? tag.getDouble("price_delta") : 0.0D, tag.contains("volatility_weight") ? tag.getDouble("volatility_weight") : 1.0D, tag.contains("window_player_demand") ? tag.getLong("window_player_demand") : 0L, tag.contains("window_synthetic_demand") ? tag.getLong("window_synthetic_demand") : 0L, tag.contains("window_synthetic_supply") ? tag.getLong("window_synthetic_supply") : 0L, tag.contains("last_synthetic_noise_side") ? SyntheticTickSide.fromString(tag.getString("last_synthetic_noise_side")) : SyntheticTickSide.NONE, tag.contains("catalog_kind") ? ExchangeCatalogKind.fromString(tag.getString("catalog_kind")) : ExchangeCatalogKind.ITEM);
			state.exchangeStates().put(value.itemId(), value);
		}
	}

	/**
	 * Each map entry becomes a compound with its key and a nested "values" list that keeps the
	 * snapshot order.
	 */
	private static ListTag encodeExchangeSnapshots(Map<String, ? extends java.util.List<CentralExchangeSnapshot>> values) {
		ListTag list = new ListTag();
		for (Map.Entry<String, ? extends java.util.List<CentralExchangeSnapshot>> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putString("key", entry.getKey());
			ListTag snaps = new ListTag();
			for (CentralExchangeSnapshot snap : entry.getValue()) {
				CompoundTag snapTag = new CompoundTag();
				snapTag.putLong("timestamp", snap.timestamp());
				snapTag.putString("item", snap.itemId());
				snapTag.putString("timeframe", snap.timeframe());
				snapTag.putLong("signed", snap.signedCentralQuantity());
				snapTag.putLong("current", snap.currentPriceSpur());
				snapTag.putLong("base", snap.basePriceSpur());
				snapTag.putLong("supplied", snap.suppliedDelta());
				snapTag.putLong("demanded", snap.demandedDelta());
				snapTag.putLong("synth_demand", snap.syntheticDemandDelta());
				snapTag.putLong("synth_supply", snap.syntheticSupplyDelta());
				snapTag.putLong("synthetic", snap.syntheticDelta());
				snapTag.putLong("volume", snap.volumeSpur());
				snaps.add(snapTag);
			}
			tag.put("values", snaps);
			list.add(tag);
		}
		return list;
	}

	/**
	 * Each key gets a new mutable ArrayList with the snapshots in saved order. Old snapshots
	 * without the split synthetic fields count the whole legacy figure as demand: synthetic 40
	 * with no split gives demand 40, supply 0 and a synthetic total that stays 40.
	 */
	private static void decodeExchangeSnapshots(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			java.util.ArrayList<CentralExchangeSnapshot> snaps = new java.util.ArrayList<>();
			for (Tag snapRaw : tag.getList("values", Tag.TAG_COMPOUND)) {
				CompoundTag snapTag = (CompoundTag) snapRaw;
				long legacySynthetic = snapTag.getLong("synthetic");
				long synthDemand = snapTag.contains("synth_demand") ? snapTag.getLong("synth_demand") : legacySynthetic;
				long synthSupply = snapTag.contains("synth_supply") ? snapTag.getLong("synth_supply") : 0L;
				snaps.add(new CentralExchangeSnapshot(snapTag.getLong("timestamp"), snapTag.getString("item"), snapTag.getString("timeframe"), snapTag.getLong("signed"), snapTag.getLong("current"), snapTag.getLong("base"), snapTag.getLong("supplied"), snapTag.getLong("demanded"), synthDemand, synthSupply, legacySynthetic, snapTag.getLong("volume")));
			}
			state.exchangeSnapshots().put(tag.getString("key"), snaps);
		}
	}

	/**
	 * One compound per item, holding the window start and the demand and supply quantities.
	 */
	private static ListTag encodeExchangeSyntheticRollups(Map<String, ExchangeSyntheticRollup> values) {
		ListTag list = new ListTag();
		for (Map.Entry<String, ExchangeSyntheticRollup> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putString("item", entry.getKey());
			tag.putLong("window_start", entry.getValue().windowStartMs());
			tag.putLong("demand", entry.getValue().demandQty());
			tag.putLong("supply", entry.getValue().supplyQty());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears first, so the map holds only what was saved; decode calls this only when the key
	 * exists.
	 */
	private static void decodeExchangeSyntheticRollups(ListTag list, MarketWorldState state) {
		state.exchangeSyntheticRollups().clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			state.exchangeSyntheticRollups().put(tag.getString("item"),
					new ExchangeSyntheticRollup(tag.getLong("window_start"), tag.getLong("demand"), tag.getLong("supply")));
		}
	}

	/**
	 * Balances that are null, zero or negative are not written, so only positive balances are
	 * saved.
	 */
	private static ListTag encodeExchangeBank(Map<UUID, Long> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Long> entry : values.entrySet()) {
			if (entry.getValue() == null || entry.getValue() <= 0L) continue;
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putLong("mills", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears the bank and adds back only positive balances. A player whose tag holds 0 or a
	 * negative amount has no entry at all, rather than a zero entry.
	 */
	private static void decodeExchangeBank(ListTag list, MarketWorldState state) {
		state.exchangeBankMills().clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			long mills = tag.getLong("mills");
			if (mills > 0L) state.exchangeBankMills().put(tag.getUUID("player"), mills);
		}
	}

	/**
	 * Each profile also carries the player's daily-reward claim day (only when it is 0 or more)
	 * and chart timeframe and display mode (only when not blank), taken from the state's
	 * per-player maps. Those values are saved only for players who have a profile.
	 */
	private static ListTag encodeProfiles(MarketWorldState state) {
		ListTag list = new ListTag();
		for (PlayerMarketProfile value : state.profiles().values()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", value.playerId());
			tag.putString("name", value.playerName());
			tag.putString("role", value.selectedRoleId());
			tag.putLong("selected", value.selectedAt());
			tag.putLong("switch", value.lastRoleSwitchAt());
			tag.putLong("role_time", value.totalRoleTimeSeconds());
			tag.putLong("points", value.progressionPoints());
			// Unlocked node ids are wrapped in a compound each, with a single "id" key.
			ListTag unlocked = new ListTag();
			for (String id : value.unlockedNodeIds()) {
				CompoundTag node = new CompoundTag();
				node.putString("id", id);
				unlocked.add(node);
			}
			tag.put("unlocked", unlocked);
			tag.putLong("bought", value.totalBoughtSpur());
			tag.putLong("sold", value.totalSoldSpur());
			tag.putLong("supplied", value.totalSupplied());
			tag.putLong("demanded", value.totalDemanded());
			tag.putInt("role_level", value.roleLevel());
			tag.putLong("role_xp", value.roleXp());
			tag.putLong("role_rep", value.roleReputation());
			tag.putString("previous_role", value.previousRoleId() == null ? "" : value.previousRoleId());
			tag.putInt("role_switch_count", value.roleSwitchCount());
			tag.putLong("penalty_until", value.temporaryRolePenaltyUntil());
			tag.putLong("daily_role_sell", value.dailyRoleSellVolume());
			tag.putLong("daily_role_buy", value.dailyRoleBuyVolume());
			tag.putLong("total_role_sell", value.totalRoleSellVolume());
			tag.putLong("total_role_buy", value.totalRoleBuyVolume());
			tag.putLong("daily_volume_day", value.dailyVolumeEpochDay());
			tag.putLong("role_supplied", value.totalRoleSupplied());
			tag.putLong("role_demanded", value.totalRoleDemanded());
			Long claimDay = state.dailyRewardLastClaimEpochDay().get(value.playerId());
			if (claimDay != null && claimDay >= 0L) {
				tag.putLong("daily_reward_claim_day", claimDay);
			}
			String chartTf = state.exchangeChartTimeframes().get(value.playerId());
			if (chartTf != null && !chartTf.isBlank()) {
				tag.putString("exchange_chart_timeframe", chartTf);
			}
			String chartMode = state.exchangeChartDisplayModes().get(value.playerId());
			if (chartMode != null && !chartMode.isBlank()) {
				tag.putString("exchange_chart_display_mode", chartMode);
			}
			list.add(tag);
		}
		return list;
	}

	/**
	 * The unlocked ids are collected into a HashSet, so duplicates merge and the saved order is
	 * lost. A missing role level loads as 1; the other missing role counters load as 0.
	 */
	private static void decodeProfiles(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			java.util.HashSet<String> unlocked = new java.util.HashSet<>();
			for (Tag unlockedRaw : tag.getList("unlocked", Tag.TAG_COMPOUND)) {
				unlocked.add(((CompoundTag) unlockedRaw).getString("id"));
			}
			java.util.UUID playerId = tag.getUUID("player");
			// previous_role is passed on as the stored string, so a null written as "" loads as
			// "".
			state.profiles().put(playerId, new PlayerMarketProfile(playerId, tag.getString("name"), tag.getString("role"), tag.getLong("selected"), tag.getLong("switch"), tag.getLong("role_time"), tag.getLong("points"), unlocked, tag.getLong("bought"), tag.getLong("sold"), tag.getLong("supplied"), tag.getLong("demanded"), tag.contains("role_level") ? tag.getInt("role_level") : 1, tag.getLong("role_xp"), tag.getLong("role_rep"), tag.getString("previous_role"), tag.getInt("role_switch_count"), tag.contains("penalty_until") ? tag.getLong("penalty_until") : 0L, tag.contains("daily_role_sell") ? tag.getLong("daily_role_sell") : 0L, tag.contains("daily_role_buy") ? tag.getLong("daily_role_buy") : 0L, tag.contains("total_role_sell") ? tag.getLong("total_role_sell") : 0L, tag.contains("total_role_buy") ? tag.getLong("total_role_buy") : 0L, tag.contains("daily_volume_day") ? tag.getLong("daily_volume_day") : 0L, tag.getLong("role_supplied"), tag.getLong("role_demanded")));
			if (tag.contains("exchange_chart_timeframe")) {
				state.exchangeChartTimeframes().put(playerId, tag.getString("exchange_chart_timeframe"));
			}
			if (tag.contains("exchange_chart_display_mode")) {
				state.exchangeChartDisplayModes().put(playerId, tag.getString("exchange_chart_display_mode"));
			}
			// putIfAbsent leaves room for the standalone claim list, read later in decode, to
			// overwrite this with put.
			if (tag.contains("daily_reward_claim_day")) {
				state.dailyRewardLastClaimEpochDay().putIfAbsent(playerId, tag.getLong("daily_reward_claim_day"));
			}
		}
	}

	/**
	 * Same key/value layout as encodeStringLongMap.
	 */
	private static ListTag encodeSnapshotWatermarks(Map<String, Long> values) {
		ListTag list = new ListTag();
		for (Map.Entry<String, Long> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putString("key", entry.getKey());
			tag.putLong("value", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Unlike decodeStringLongMap, this adds to the watermark map without clearing it first.
	 */
	private static void decodeSnapshotWatermarks(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			state.snapshotWatermarks().put(tag.getString("key"), tag.getLong("value"));
		}
	}

	/**
	 * Flattens a string-to-long map into compounds holding "key" and "value"; each value is
	 * unboxed when written.
	 */
	private static ListTag encodeStringLongMap(Map<String, Long> values) {
		ListTag list = new ListTag();
		for (Map.Entry<String, Long> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putString("key", entry.getKey());
			tag.putLong("value", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears the target, then refills it. A repeated key keeps the last value in the list, and a
	 * missing value reads as 0.
	 */
	private static void decodeStringLongMap(ListTag list, Map<String, Long> target) {
		target.clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			target.put(tag.getString("key"), tag.getLong("value"));
		}
	}

	/**
	 * Team playtime uses the plain string-to-long layout.
	 */
	private static ListTag encodeTeamPtrPlaytime(Map<String, Long> values) {
		return encodeStringLongMap(values);
	}

	private static void decodeTeamPtrPlaytime(ListTag list, MarketWorldState state) {
		decodeStringLongMap(list, state.teamPtrPlaytimeSeconds());
	}

	/**
	 * Leaderboard snapshots are keyed by player UUID; each one stores the balance and the time it
	 * was taken.
	 */
	private static ListTag encodePlayerBalanceSnapshots(Map<java.util.UUID, PlayerBalanceSnapshot> snapshots) {
		ListTag list = new ListTag();
		for (Map.Entry<java.util.UUID, PlayerBalanceSnapshot> entry : snapshots.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("uuid", entry.getKey());
			tag.putLong("balance", entry.getValue().balanceMills());
			tag.putLong("at", entry.getValue().atMs());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears and refills the target map, so only the saved snapshots remain.
	 */
	private static void decodePlayerBalanceSnapshots(ListTag list, Map<java.util.UUID, PlayerBalanceSnapshot> target) {
		target.clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			target.put(tag.getUUID("uuid"), new PlayerBalanceSnapshot(tag.getLong("balance"), tag.getLong("at")));
		}
	}

	/**
	 * Company price snapshots reuse the PlayerBalanceSnapshot record but key it by team string
	 * under "team"; the price is kept in the balance field.
	 */
	private static ListTag encodeTeamPriceSnapshots(Map<String, PlayerBalanceSnapshot> snapshots) {
		ListTag list = new ListTag();
		for (Map.Entry<String, PlayerBalanceSnapshot> entry : snapshots.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putString("team", entry.getKey());
			tag.putLong("balance", entry.getValue().balanceMills());
			tag.putLong("at", entry.getValue().atMs());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears first, like the player version, then keys each snapshot by the team string.
	 */
	private static void decodeTeamPriceSnapshots(ListTag list, Map<String, PlayerBalanceSnapshot> target) {
		target.clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			target.put(tag.getString("team"), new PlayerBalanceSnapshot(tag.getLong("balance"), tag.getLong("at")));
		}
	}

	/**
	 * UUIDs are stored as their standard string form, not as int-array UUID tags, so the list
	 * holds StringTags.
	 */
	private static ListTag encodeUuidSet(java.util.Set<java.util.UUID> values) {
		ListTag list = new ListTag();
		for (java.util.UUID id : values) {
			list.add(StringTag.valueOf(id.toString()));
		}
		return list;
	}

	/**
	 * Clears the target, then adds each entry that parses. Non-string elements and strings that
	 * are not valid UUIDs are skipped, so one bad entry does not stop the load.
	 */
	private static void decodeUuidSet(ListTag list, java.util.Set<java.util.UUID> target) {
		target.clear();
		for (Tag raw : list) {
			if (raw instanceof net.minecraft.nbt.StringTag stringTag) {
				try {
					target.add(java.util.UUID.fromString(stringTag.getAsString()));
				} catch (IllegalArgumentException ignored) {
					// Malformed UUID strings are skipped
				}
			}
		}
	}

	/**
	 * Treats null, "" and whitespace-only strings alike and maps them all to null.
	 */
	private static String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}

	/**
	 * One compound per player, with the epoch day of the last claim.
	 */
	private static ListTag encodeDailyRewardClaims(Map<java.util.UUID, Long> claims) {
		ListTag list = new ListTag();
		for (Map.Entry<java.util.UUID, Long> entry : claims.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putLong("epoch_day", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Uses put, so these values overwrite any claim day set earlier from a profile tag.
	 */
	private static void decodeDailyRewardClaims(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			state.dailyRewardLastClaimEpochDay().put(tag.getUUID("player"), tag.getLong("epoch_day"));
		}
	}

	/**
	 * Flattens the per-player lists into one list with a compound per row, tagged with the
	 * player's UUID; rows keep their list order.
	 */
	private static ListTag encodeDailyRewardHistory(Map<java.util.UUID, java.util.List<DailyRewardHistoryEntry>> history) {
		ListTag list = new ListTag();
		for (Map.Entry<java.util.UUID, java.util.List<DailyRewardHistoryEntry>> entry : history.entrySet()) {
			for (DailyRewardHistoryEntry row : entry.getValue()) {
				CompoundTag tag = new CompoundTag();
				tag.putUUID("player", entry.getKey());
				tag.putLong("epoch_day", row.epochDay());
				tag.putString("tier", row.tierId());
				tag.putInt("balance_percent", row.balancePercent());
				tag.putLong("reward_spur", row.rewardSpur());
				tag.putLong("claimed_at", row.claimedAtMs());
				list.add(tag);
			}
		}
		return list;
	}

	/**
	 * Groups rows back by player into lists in saved order, then turns each list into an
	 * unmodifiable copy. Any later code that needs to add rows must replace the list, not add to
	 * it.
	 */
	private static void decodeDailyRewardHistory(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			java.util.UUID playerId = tag.getUUID("player");
			DailyRewardHistoryEntry row = new DailyRewardHistoryEntry(
					tag.getLong("epoch_day"),
					tag.getString("tier"),
					tag.getInt("balance_percent"),
					tag.getLong("reward_spur"),
					tag.getLong("claimed_at"));
			state.dailyRewardHistory().computeIfAbsent(playerId, ignored -> new java.util.ArrayList<>()).add(row);
		}
		// Runs over the whole map, so lists already in the state before this call are also made
		// unmodifiable.
		for (Map.Entry<java.util.UUID, java.util.List<DailyRewardHistoryEntry>> entry : state.dailyRewardHistory().entrySet()) {
			entry.setValue(java.util.List.copyOf(entry.getValue()));
		}
	}

	/**
	 * Each schedule writes its own compound through save(), and the owning player's UUID is then
	 * added to that same compound.
	 */
	private static ListTag encodePlayerExchangeSchedules(MarketWorldState state) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, java.util.List<ExchangeNodeScheduleEntry>> entry : state.playerExchangeSchedules().entrySet()) {
			for (ExchangeNodeScheduleEntry schedule : entry.getValue()) {
				CompoundTag tag = schedule.save();
				tag.putUUID("player", entry.getKey());
				list.add(tag);
			}
		}
		return list;
	}

	/**
	 * Rebuilds each player's list in saved order, keeping the lists mutable. load receives the
	 * whole compound, including the added player key.
	 */
	private static void decodePlayerExchangeSchedules(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			UUID playerId = tag.getUUID("player");
			state.playerExchangeSchedules()
					.computeIfAbsent(playerId, ignored -> new java.util.ArrayList<>())
					.add(ExchangeNodeScheduleEntry.load(tag));
		}
	}

	/**
	 * One compound per grant, each holding its node key, so a node with no grants writes nothing.
	 */
	private static ListTag encodeNodeSuOutputGrants(MarketWorldState state) {
		ListTag list = new ListTag();
		for (Map.Entry<String, java.util.List<ExchangeSuGrantService.SuGrant>> entry : state.nodeSuOutputGrants().entrySet()) {
			for (ExchangeSuGrantService.SuGrant grant : entry.getValue()) {
				CompoundTag tag = new CompoundTag();
				tag.putString("node_key", entry.getKey());
				tag.putLong("su", grant.suUnits());
				tag.putLong("granted_at", grant.grantedAtTick());
				tag.putLong("expires", grant.expiresAtTick());
				list.add(tag);
			}
		}
		return list;
	}

	/**
	 * Skips tags with no node key or a key rejected by isValidNodeKey; the other grants are added
	 * to that node's list in saved order.
	 */
	private static void decodeNodeSuOutputGrants(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			if (!tag.contains("node_key")) continue;
			String nodeKey = tag.getString("node_key");
			if (!ExchangeSuGrantService.isValidNodeKey(nodeKey)) continue;
			long expires = tag.getLong("expires");
			// Entries without granted_at are assumed to have started 72000 ticks before expiry
			long granted = tag.contains("granted_at") ? tag.getLong("granted_at") : expires - 72_000L;
			state.nodeSuOutputGrants()
					.computeIfAbsent(nodeKey, ignored -> new java.util.ArrayList<>())
					.add(new ExchangeSuGrantService.SuGrant(tag.getLong("su"), granted, expires));
		}
	}

	/**
	 * One compound per node with SU per hour, the prepaid milli remainder and the last settle
	 * tick.
	 */
	private static ListTag encodeNodeSuOutputSessions(MarketWorldState state) {
		ListTag list = new ListTag();
		for (Map.Entry<String, ExchangeSuRuntimeService.SuOutputSession> entry : state.nodeSuOutputSessions().entrySet()) {
			ExchangeSuRuntimeService.SuOutputSession session = entry.getValue();
			CompoundTag tag = new CompoundTag();
			tag.putString("node_key", entry.getKey());
			tag.putLong("su_per_hour", session.suPerHour());
			tag.putLong("prepaid_milli", session.prepaidMilliRemaining());
			tag.putLong("last_settle", session.lastSettleTick());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Invalid or missing node keys are skipped, and a repeated key keeps the last session.
	 */
	private static void decodeNodeSuOutputSessions(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			if (!tag.contains("node_key")) continue;
			String nodeKey = tag.getString("node_key");
			if (!ExchangeSuGrantService.isValidNodeKey(nodeKey)) continue;
			state.nodeSuOutputSessions().put(nodeKey, new ExchangeSuRuntimeService.SuOutputSession(
					tag.getLong("su_per_hour"),
					tag.getLong("prepaid_milli"),
					tag.getLong("last_settle")));
		}
	}

	/**
	 * Demand sessions store a per-minute rate and the last billing tick.
	 */
	private static ListTag encodeNodeSuDemandSessions(MarketWorldState state) {
		ListTag list = new ListTag();
		for (Map.Entry<String, ExchangeSuRuntimeService.SuDemandSession> entry : state.nodeSuDemandSessions().entrySet()) {
			ExchangeSuRuntimeService.SuDemandSession session = entry.getValue();
			CompoundTag tag = new CompoundTag();
			tag.putString("node_key", entry.getKey());
			tag.putLong("su_per_minute", session.suPerMinute());
			tag.putLong("last_billing", session.lastBillingTick());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Filters node keys the same way as the output sessions.
	 */
	private static void decodeNodeSuDemandSessions(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			if (!tag.contains("node_key")) continue;
			String nodeKey = tag.getString("node_key");
			if (!ExchangeSuGrantService.isValidNodeKey(nodeKey)) continue;
			// Older tags with only an hourly rate are converted and floored at 1: 3000 per hour
			// gives 50, 30 per hour gives 0 and then 1. With neither key present the rate is 1.
			long suPerMinute = tag.contains("su_per_minute")
					? tag.getLong("su_per_minute")
					: Math.max(1L, tag.getLong("su_per_hour") / 60L);
			state.nodeSuDemandSessions().put(nodeKey, new ExchangeSuRuntimeService.SuDemandSession(
					suPerMinute, tag.getLong("last_billing")));
		}
	}

	/**
	 * Writes one compound for each player with links, including the selected node when set. The
	 * second loop adds players who have a selection but no links, with an empty node list, so
	 * their selection is still saved.
	 */
	private static ListTag encodePlayerExchangeNodeLinks(MarketWorldState state) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Set<String>> entry : state.playerLinkedExchangeNodeKeys().entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			ListTag keys = new ListTag();
			for (String key : entry.getValue()) {
				keys.add(StringTag.valueOf(key));
			}
			tag.put("nodes", keys);
			String selected = state.playerExchangeNodeSelection().get(entry.getKey());
			if (selected != null && !selected.isBlank()) {
				tag.putString("selected", selected);
			}
			list.add(tag);
		}
		for (Map.Entry<UUID, String> entry : state.playerExchangeNodeSelection().entrySet()) {
			if (state.playerLinkedExchangeNodeKeys().containsKey(entry.getKey())) continue;
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.put("nodes", new ListTag());
			tag.putString("selected", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Tags without a player UUID are skipped. Blank node keys are dropped, and LinkedHashSet keeps
	 * the saved order. A player whose list ends up empty gets no link entry, though a non-blank
	 * selection is still restored for them.
	 */
	private static void decodePlayerExchangeNodeLinks(ListTag list, MarketWorldState state) {
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			if (!tag.hasUUID("player")) continue;
			UUID player = tag.getUUID("player");
			LinkedHashSet<String> keys = new LinkedHashSet<>();
			for (Tag nodeTag : tag.getList("nodes", Tag.TAG_STRING)) {
				String key = nodeTag.getAsString();
				if (!key.isBlank()) {
					keys.add(key);
				}
			}
			if (!keys.isEmpty()) {
				state.playerLinkedExchangeNodeKeys().put(player, keys);
			}
			if (tag.contains("selected")) {
				String selected = tag.getString("selected");
				if (!selected.isBlank()) {
					state.playerExchangeNodeSelection().put(player, selected);
				}
			}
		}
	}


	/**
	 * Deep-copies each element into a new list; a null source gives an empty list instead of a
	 * failure.
	 */
	private static ListTag copyListTag(ListTag source) {
		ListTag copy = new ListTag();
		if (source == null) return copy;
		for (Tag tag : source) copy.add(tag.copy());
		return copy;
	}

	/**
	 * Replaces the target's contents in place, so the state's own ListTag is reused; a null source
	 * leaves it empty.
	 */
	private static void storeLegacyList(ListTag source, ListTag target) {
		target.clear();
		if (source == null) return;
		for (Tag tag : source) target.add(tag.copy());
	}
}
