/*
 * Integration tests that start a real server on a fresh temporary world folder, seed it through
 * player and admin actions or by writing the market's saved-data file directly, then stop and
 * restart it to check what survives. The tests drive the market through chat commands and the base
 * class's action helpers (send, act, admin, state, data, wallet), reading the state tags those
 * return. saveMarket must run before ModLoader.startServer so that the started server loads the
 * seeded state. Where a folder is reused, the running server is stopped before the next one starts
 * on it.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.domain.SyntheticTickSide;
import com.melvatra.createauctionhouse.market.persistence.MarketSavedData;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import dev.ithundxr.createnumismatics.Numismatics;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The 1.6.5 migration, the central exchange, the server tick and the saved market, and the coins hidden from the creative tab: each on its own world folder, started (and restarted) as the host does. */
class MarketWorldTest extends MarketTestBase {
	/**
	 * Each call makes a new temporary directory under the base class's folder, with the name as
	 * prefix, so every test world has its own saved data.
	 */
	private static Path world(String name) throws Exception {
		return Files.createTempDirectory(folder, name);
	}

	/**
	 * The offline profile is opped before login, so the player joins with operator rights; the
	 * migrate test depends on this to pass the permission check that a plain login fails.
	 */
	private static ServerPlayer op(MinecraftServer other, String name) {
		other.getPlayerList().op(PlayerList.offlineProfile(name));
		return other.getPlayerList().login(name);
	}

	/**
	 * Three server runs on one folder. The first lists 5 diamonds at 0.75 Spur and gives Spender a
	 * balance of 1. The second finds the listing after reload, with 0.75 expected as 750_000, and
	 * Spender buys one. The third checks that 1 − 0.75 = 0.25 was written to disk.
	 */
	@Test
	void marketSavedDataSurvivesStopAndRestart() throws Exception {
		Path dir = world("restart");
		MinecraftServer first = ModLoader.startServer(dir);
		ServerPlayer keeper = first.getPlayerList().login("Keeper");
		keeper.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 5));
		send(keeper, false, AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "5", "unitPriceSpur", "0.75", "durationSeconds", "3600"));
		// The welcome bonus of a new world, paid into the Numismatics bank at the first login.
		ServerPlayer spender = first.getPlayerList().login("Spender");
		first.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(spender), "/ah");
		assertEquals("1", state(spender).getString("player_balance_label"));
		first.stopServer();

		// stopServer must already have written this file; the saved tag keeps the market under a
		// data compound, where a listings entry is expected.
		Path file = dir.resolve("world/data/create_auction_house_market.dat");
		CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
		assertTrue(saved.getCompound("data").contains("listings"));

		MinecraftServer second = ModLoader.startServer(dir);
		ServerPlayer back = second.getPlayerList().login("Keeper");
		// The state is read straight from the runtime, so the reload is checked apart from any
		// screen.
		MarketWorldState loaded = MarketManager.marketRuntime(second).state;
		assertEquals(1, loaded.listings().size());
		assertEquals(750_000L, loaded.listings().values().iterator().next().unitPriceSpur());
		second.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(back), "/ah");
		ListTag rows = state(back).getList("market_listings", Tag.TAG_COMPOUND);
		assertEquals(1, rows.size());
		assertEquals("minecraft:diamond", rows.getCompound(0).getString("item"));
		// own holds because Keeper, who created the listing in the first run, is the one viewing
		// it after the restart.
		assertTrue(rows.getCompound(0).getBoolean("own"));
		// A session whose only bank change is a spend.
		CompoundTag bought = send(second.getPlayerList().login("Spender"), false, AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_BUY,
				Long.toString(loaded.listings().keySet().iterator().next()), "", 0, data("buyQuantity", "1"));
		assertEquals("Listing purchase completed", bought.getString("message"));
		second.stopServer();

		// This run performs no actions, so the balance it shows can only come from what the second
		// run saved.
		MinecraftServer third = ModLoader.startServer(dir);
		ServerPlayer spent = third.getPlayerList().login("Spender");
		third.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(spent), "/ah");
		assertEquals("0.25", state(spent).getString("player_balance_label"), "the spent balance and the change from the whole spur are saved with the world");
		third.stopServer();
	}

	/**
	 * Seeds a world whose feature settings match the defaults except the last flag, which is set
	 * false. After a client joins and the admin command's packets are delivered, the Numismatics
	 * creative tab must build with no items.
	 */
	@Test
	void aWorldSavedWithPhysicalCurrencyOffHidesTheCoinsInTheCreativeTab() throws Exception {
		Path dir = world("coinless");
		MarketWorldState seed = new MarketWorldState();
		FeatureSettings on = seed.featureSettings();
		// The defaults are copied flag by flag, and false is passed only as the tenth argument.
		seed.setFeatureSettings(new FeatureSettings(on.auctionsEnabled(), on.ordersEnabled(), on.serverShopEnabled(), on.serverSellEnabled(),
				on.centralExchangeEnabled(), on.dynamicPricingEnabled(), on.historyEnabled(), on.mailboxEnabled(), on.dailyRewardsEnabled(), false));
		saveMarket(dir, seed);

		MinecraftServer coinless = ModLoader.startServer(dir);
		ServerPlayer player = op(coinless, "Collector");
		// joinWorld attaches a client player to this server; the tab parameters below use that
		// player's permission level and registry access.
		Minecraft mc = Minecraft.getInstance();
		mc.joinWorld(coinless, player);
		coinless.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(player), "/ah admin");
		// Delivers the packets queued by the admin command before the tab is filled, so the client
		// has everything the server sent.
		NetworkRegistry.deliver();
		// As the example host's creative line fills a tab.
		Numismatics.TAB.buildContents(new CreativeModeTab.ItemDisplayParameters(mc.player.hasPermissions(2), mc.player.level().registryAccess()));
		assertEquals(List.of(), Numismatics.TAB.getDisplayItems());
		mc.setScreen(null);
		coinless.stopServer();
	}

	/**
	 * Copies a legacy world file and server shop json into the folder, then runs the migrate
	 * command twice. As an unprivileged guest it must import nothing; as an op it must import and
	 * report in chat. The expected values come from the fixture: listing 7 with 12 left, order 3
	 * with 5 left and 5 Spur escrowed, 0.45 Spur in OldSeller's exchange bank, one mail, one shop
	 * item and one sell item.
	 */
	@Test
	void migrateLegacy165ImportsTheWorldFileAndShopJson() throws Exception {
		Path dir = world("legacy");
		// The profile and bank assertions are keyed by the UUID of the offline profile named
		// OldSeller.
		UUID seller = PlayerList.offlineProfile("OldSeller").getId();
		// A small 1.6.5 world file and shop json, made for this check (also used in the README).
		for (String file : List.of("world/data/create_auction_house.dat", "config/create_auction_house_server_shop.json")) {
			Files.createDirectories(dir.resolve(file).getParent());
			// Fixtures sit under /legacy165 on the test classpath, at the same relative paths they
			// take in the world folder.
			try (var in = MarketWorldTest.class.getResourceAsStream("/legacy165/" + file)) {
				Files.copy(in, dir.resolve(file));
			}
		}

		MinecraftServer legacy = ModLoader.startServer(dir);
		ServerPlayer admin = op(legacy, "Admin");
		ServerPlayer guest = legacy.getPlayerList().login("Guest");
		legacy.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(guest), "/ah migrate-legacy165");
		assertTrue(MarketManager.marketRuntime(legacy).state.listings().isEmpty(), "the command needs permission 4");

		// The message count is taken first, so the report holds only what this command sent.
		int before = admin.receivedMessages().size();
		legacy.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(admin), "/ah migrate-legacy165");
		List<String> report = admin.receivedMessages().subList(before, admin.receivedMessages().size()).stream().map(c -> c.getString()).toList();
		assertTrue(!report.isEmpty(), "the migration reports what it imported");
		MarketWorldState state = MarketManager.marketRuntime(legacy).state;
		assertEquals(12L, state.listings().get(7L).remainingQuantity());
		// 2.5 Spur (2500 milli) rounds up to 3 whole Spur, stored in mills.
		assertEquals(SpurMoney.toMills(3), state.listings().get(7L).unitPriceSpur());
		assertEquals("OldSeller", state.profiles().get(seller).playerName());
		assertEquals(5L, state.orders().get(3L).remainingQuantity());
		assertEquals(SpurMoney.toMills(5), state.orders().get(3L).escrowRemainingSpur());
		assertEquals(450_000L, state.exchangeBankMills().get(seller), "0.45 Spur (450 milli)");
		assertEquals(1, state.mailbox().size());
		assertEquals(1, state.serverShopItems().size());
		assertEquals("minecraft:gold_ingot", state.serverShopItems().values().iterator().next().itemKey().itemId());
		assertEquals(SpurMoney.toMills(2), state.serverShopItems().values().iterator().next().basePriceSpur(), "6.00 for 4 is 1.5 a unit, rounded up");
		assertEquals(1, state.serverSellItems().size());
		legacy.stopServer();
	}

	/**
	 * A pending item-return mail with id 1 is placed in the live state before migrating. The
	 * import must leave it untouched, add its own entry beside it, and leave nextMailboxId on a
	 * key not yet in the map. The marker under the config directory is removed just before the
	 * command and again in finally, whatever the result.
	 */
	@Test
	void migrateLegacy165KeepsTheMailboxEntriesAlreadyThere() throws Exception {
		Path dir = world("legacymail");
		// Only the world file is copied here, not the shop json.
		Files.createDirectories(dir.resolve("world/data"));
		try (var in = MarketWorldTest.class.getResourceAsStream("/legacy165/world/data/create_auction_house.dat")) {
			Files.copy(in, dir.resolve("world/data/create_auction_house.dat"));
		}
		Path marker = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("create_auction_house/.legacy_165_migrated");
		MinecraftServer legacy = ModLoader.startServer(dir);
		try {
			ServerPlayer admin = op(legacy, "MailAdmin");
			MarketWorldState state = MarketManager.marketRuntime(legacy).state;
			MailboxEntry kept = new MailboxEntry(1L, admin.getUUID(), MailboxEntry.Type.ITEM_RETURN, MailboxEntry.Status.PENDING,
					new StoredItemStack("minecraft:diamond", 3, new CompoundTag()), 0L, "listing_cancel", System.currentTimeMillis());
			state.mailbox().put(1L, kept);
			Files.deleteIfExists(marker);
			legacy.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(admin), "/ah migrate-legacy165");
			assertEquals(kept, state.mailbox().get(1L));
			assertEquals(2, state.mailbox().size(), "the imported pending item comes in beside it");
			assertTrue(!state.mailbox().containsKey(state.nextMailboxId()), "the next mail gets an unused id");
		} finally {
			Files.deleteIfExists(marker);
			legacy.stopServer();
		}
	}

	/**
	 * Seeds one iron ingot exchange item with a base of 2 Spur. One tick and a restart show that
	 * the daily volume window start is saved. A demand of 10 must then raise the live price, a
	 * simulated supply of 30 must lower it, and a chart draft must select M15 candles for the
	 * item.
	 */
	@Test
	void exchangeDemandAndSupplyMoveThePrice() throws Exception {
		Path dir = world("exchange");
		MarketWorldState seed = new MarketWorldState();
		long base = SpurMoney.toMills(2);
		seed.exchangeStates().put("minecraft:iron_ingot", new CentralExchangeItemState("minecraft:iron_ingot",
				new StoredItemStack("minecraft:iron_ingot", 1, new CompoundTag()), base, SpurMoney.toMills(1), SpurMoney.toMills(10), base, 0L, 0L,
				0L, 0L, 0L, 0L, 0L, 0L, 100L, 0.0, 0.25, 0.5, true, true, true, -1000L, System.currentTimeMillis(), seed.dynamicPricingSettings(), true));
		// The values above are already in toMills units and both flags are set here, whereas
		// exchangeWorld leaves the micro-mills flag unset in order to test load-time scaling.
		seed.setPricingMicroMillsNormalized(true);
		seed.setMinPriceMillsNormalized(true);
		saveMarket(dir, seed);

		// The first server tick runs the exchange scheduler's minute batch (daily volume window),
		// and what the batch changed is saved.
		MinecraftServer first = ModLoader.startServer(dir);
		first.tickServer();
		long dayStart = MarketManager.marketRuntime(first).state.exchangeVolumeDayStartMs();
		assertTrue(dayStart > 0L);
		first.stopServer();

		MinecraftServer exchange = ModLoader.startServer(dir);
		MarketWorldState state = MarketManager.marketRuntime(exchange).state;
		// An exact match with the first run's value shows that the tick's change reached the file.
		assertEquals(dayStart, state.exchangeVolumeDayStartMs());
		ServerPlayer admin = op(exchange, "Broker");
		ServerPlayer trader = exchange.getPlayerList().login("Trader");
		wallet(trader).deposit(100);
		// SELECT_TAB returns the tab state without trading, which gives the starting price of the
		// single row.
		long start = priceMills(act(trader, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.SELECT_TAB, "Central Exchange", 0));

		CompoundTag bought = act(trader, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_DEMAND, "minecraft:iron_ingot", 10);
		// The server's message is the assertion text, so a refused purchase reports its reason.
		assertEquals("OK", bought.getString("notification_code"), bought.getString("message"));
		long afterDemand = priceMills(bought);
		assertTrue(afterDemand > start, "demand raises the price: " + start + " -> " + afterDemand);

		// Supply is an admin action, sent by the op Broker through the admin helper: 30 units
		// against the 10 bought.
		CompoundTag supplied = admin(admin, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_SIMULATE_SUPPLY, "minecraft:iron_ingot", "", 30,
				new CompoundTag());
		assertEquals("OK", supplied.getString("notification_code"), supplied.getString("message"));
		// The price is read from a fresh tab state, because the admin reply is not used for it.
		long afterSupply = priceMills(act(trader, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.SELECT_TAB, "Central Exchange", 0));
		assertTrue(afterSupply < afterDemand, "supply lowers the price: " + afterDemand + " -> " + afterSupply);

		CompoundTag chart = send(trader, false, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_UPDATE_DRAFT, "", "", 0,
				data("exchangeChartItem", "minecraft:iron_ingot", "exchangeChartTimeframe", "M15"));
		assertEquals("M15", chart.getString("exchange_chart_timeframe"));
		assertEquals("minecraft:iron_ingot", chart.getString("exchange_chart_item"));
		// Candles are checked on the state reference taken right after the restart, which the
		// trades above are expected to have filled.
		assertTrue(!state.exchangeOhlcvCandles().isEmpty(), "trades record candles");
		exchange.stopServer();
	}

	/**
	 * Two worlds built by exchangeWorld, one stored at 1,000 per Spur with the mills flag on and
	 * one in whole Spur with it off. Both must show the iron ingot at 2 Spur in current units, so
	 * a stored 2000 and a stored 2 are each scaled exactly once.
	 */
	@Test
	void aWorldSavedBeforeMicroMillsLoadsItsExchangePricesScaled() throws Exception {
		// Prices and totals at the old 1,000 mills per Spur; a per-item price mode set by an admin.
		MinecraftServer loaded = exchangeWorld("micro", true, 1_000L);
		ServerPlayer viewer = loaded.getPlayerList().login("Viewer");
		assertEquals(SpurMoney.toMills(2), priceMills(act(viewer, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.SELECT_TAB, "Central Exchange", 0)));
		CentralExchangeItemState item = MarketManager.marketRuntime(loaded).state.exchangeStates().get("minecraft:iron_ingot");
		assertEquals(SpurMoney.toMills(10), item.maxPriceSpur());
		assertEquals(SpurMoney.toMills(6), item.totalPayoutSpur());
		assertEquals(ExchangePriceMode.PERCENT_OF_BASE, item.priceMode(), "the item's price mode survives the migration");
		loaded.stopServer();

		// A world from before mills at all (whole Spur) is scaled once, not twice.
		MinecraftServer whole = exchangeWorld("whole", false, 1L);
		ServerPlayer other = whole.getPlayerList().login("Viewer");
		assertEquals(SpurMoney.toMills(2), priceMills(act(other, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.SELECT_TAB, "Central Exchange", 0)));
		whole.stopServer();
	}

	/**
	 * Seeds one iron ingot exchange item whose money fields are multiples of storedPerSpur. The
	 * longer constructor sets a PERCENT_OF_BASE price mode, then a server is started on the
	 * result. The 10× and 6× fields are expected back as toMills(10) for maxPriceSpur and
	 * toMills(6) for totalPayoutSpur; usesMills records whether the stored values are mills.
	 */
	private static MinecraftServer exchangeWorld(String name, boolean usesMills, long storedPerSpur) throws Exception {
		Path dir = world(name);
		MarketWorldState seed = new MarketWorldState();
		seed.exchangeStates().put("minecraft:iron_ingot", new CentralExchangeItemState("minecraft:iron_ingot",
				new StoredItemStack("minecraft:iron_ingot", 1, new CompoundTag()), 2 * storedPerSpur, storedPerSpur, 10 * storedPerSpur, 2 * storedPerSpur, 0L, 0L, 0L, 0L, 0L, 0L,
				6 * storedPerSpur, 4 * storedPerSpur, 100L, 0.0, 0.25, 0.5, true, true, true, -1000L, System.currentTimeMillis(), seed.dynamicPricingSettings(), true,
				ExchangePriceMode.PERCENT_OF_BASE, 5.0, 1.0, 0L, 0L, 0L, SyntheticTickSide.NONE, ExchangeCatalogKind.ITEM));
		seed.setPricingUsesMills(usesMills);
		seed.setMinPriceMillsNormalized(true);
		saveMarket(dir, seed);
		return ModLoader.startServer(dir);
	}

	/** Saves the market state as the world's saved data, for the next server started on the folder. */
	private static void saveMarket(Path dir, MarketWorldState seed) throws Exception {
		MarketSavedData file = new MarketSavedData(seed);
		file.setDirty();
		// A fresh temporary folder has no world/data directory, so it is made before the write.
		Files.createDirectories(dir.resolve("world/data"));
		file.save(dir.resolve("world/data/create_auction_house_market.dat"), HolderLookup.BUILT_IN);
	}

	/** The live unit price of the one exchange item, as the Central Exchange tab shows it. */
	private static long priceMills(CompoundTag state) {
		// Only row 0 is read, which is correct because every seeded world here holds a single
		// exchange item.
		return state.getList("exchange_rows", Tag.TAG_COMPOUND).getCompound(0).getLong("current_price_mills");
	}
}
