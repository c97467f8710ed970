/*
 * Drives the market and admin screens end to end on the in-process client. Each test logs in a
 * player, switches the one client to that player, opens the screen with a command, and then tabs,
 * types, presses keys or clicks rows as a player would. It then checks what the screen shows and
 * what the server stored in the shared market state. The server and its market state persist
 * across tests in the same JVM, so tests that change settings, shop items or sell items restore
 * them at the end.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import com.melvatra.createauctionhouse.client.ClientFadeToastOverlay;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.StockChartTimeframe;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The market and admin screens' actions on the screen side: a command opens the market screen, the player clicks and
 * types on it, the screen sends its action to the server, and the server's answer is shown.
 */
class MarketScreenJobsTest extends MarketScreenTestBase {
	/**
	 * Reads the server's live market state, so assertions see what the server stored rather than
	 * what the screen was sent.
	 */
	static MarketWorldState market() {
		return MarketManager.marketRuntime(server).state;
	}

	/**
	 * Rows the screen received under this key in its raw UI state. A missing key gives an empty
	 * list, not null, which is what the mailbox check relies on.
	 */
	static ListTag shown(String key) {
		return screen().uiState().raw().getList(key, Tag.TAG_COMPOUND);
	}

	/**
	 * Tests switch the single client to other players, and playAs also closes any open screen.
	 * Switching back leaves the next test starting as Dev, whatever it left behind.
	 */
	@AfterEach
	void backToDev() {
		playAs(dev);
	}

	@Test
	void ahOpensThePlayerScreenOnTheAuctionsTab() {
		ServerPlayer viewer = login("ScreenViewer");
		playAs(viewer);
		MarketShellScreen screen = open(viewer, "/ah");
		assertFalse(screen.uiState().admin());
		assertEquals("Auctions", screen.uiState().selectedTab());
		// containsAll allows further tabs, such as Server Shop or Leaderboard, when their features
		// are on.
		assertTrue(screen.uiState().tabs().containsAll(List.of("Auctions", "Orders", "Central Exchange", "Mailbox", "Daily Rewards", "History")));
		assertTrue(screen.uiState().raw().contains("player_balance_label"));
		// control fails the test when Tab never reaches the table, so this proves the Auctions tab
		// shows it.
		control("browse_table");

		press("tab_Orders");
		assertEquals("Orders", screen().uiState().selectedTab());
		control("orders_table");
	}

	@Test
	void ahAdminOpensTheAdminScreenWhoseGeneralFormIsSaved() {
		// The shared server keeps this setting for later tests, so the old value is kept here and
		// written back at the end.
		int before = market().adminSettings().maxActiveListingsPerPlayer();
		MarketShellScreen screen = open(dev, "/ah admin");
		assertTrue(screen.uiState().admin());
		assertTrue(screen.uiState().tabs().containsAll(List.of("General", "Players", "Auctions", "Orders", "Central Exchange")));
		press("tab_General");

		type("g_max_listings", "7");
		press("apply_general_settings");
		assertEquals(7, market().adminSettings().maxActiveListingsPerPlayer());
		key(GLFW.GLFW_KEY_ESCAPE);
		// Two Escape presses must leave no screen at all. Reopening then shows the field filled
		// from the stored setting, not from the screen's last input.
		key(GLFW.GLFW_KEY_ESCAPE);
		assertNull(mc.screen);
		open(dev, "/ah admin");
		assertEquals("7", ((EditBoxNode) control("g_max_listings")).rawValue());

		type("g_max_listings", Integer.toString(before));
		press("apply_general_settings");
	}

	@Test
	void auctionIsListedFromTheModalBoughtByAnotherPlayerAndCanceled() {
		ServerPlayer seller = login("ScreenSeller");
		ServerPlayer buyer = login("ScreenBuyer");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 16));
		playAs(seller);
		open(seller, "/ah");
		press("auction_add_listing");
		type("modal_listing_qty", "4");
		type("modal_listing_price", "2");
		// The seller holds 16 diamonds and lists 4, so 12 stay in hand.
		press("modal_listing_post");
		assertEquals("Listing created", screen().uiState().message());
		assertEquals(12, seller.getMainHandItem().getCount());
		CompoundTag row = shown("market_listings").getCompound(0);
		assertEquals(4L, row.getLong("qty"));
		assertTrue(row.getBoolean("own"));
		long id = row.getLong("id");

		playAs(buyer);
		wallet(buyer).deposit(10);
		open(buyer, "/ah");
		// The row's action column buys from the listing. The buyer pays 2 from a balance of 10,
		// leaving 8, and 4 listed minus 1 bought leaves 3.
		clickFirstRowAction("browse_table");
		assertEquals("Listing purchase completed", screen().uiState().message());
		assertEquals(8, wallet(buyer).getBalance());
		assertEquals(3L, market().listings().get(id).remainingQuantity());

		playAs(seller);
		open(seller, "/ah");
		// On the seller's own row the same column cancels the listing instead of buying.
		clickFirstRowAction("browse_table");
		assertEquals("Listing canceled", screen().uiState().message());
		assertEquals(Listing.Status.CANCELED, market().listings().get(id).status());
	}

	@Test
	void buyOrderIsPostedFromTheModalFilledByAnotherPlayerAndCanceled() {
		ServerPlayer buyer = login("ScreenOrderBuyer");
		ServerPlayer seller = login("ScreenOrderSeller");
		wallet(buyer).deposit(5);
		playAs(buyer);
		open(buyer, "/ah");
		press("tab_Orders");
		press("order_add");
		click("modal_order_item");
		// The frame lets the item field's suggestions catch up with the typed text before Enter
		// picks one.
		mc.typeText("emerald");
		frame();
		key(GLFW.GLFW_KEY_ENTER);
		type("modal_order_qty", "8");
		// 8 units offered at 0.25 each hold back 2 of the buyer's 5, leaving 3.
		type("modal_order_offer", "0.25");
		press("modal_order_post");
		assertEquals("Order created", screen().uiState().message());
		assertEquals(3, wallet(buyer).getBalance());
		long id = shown("market_orders").getCompound(0).getLong("id");
		assertEquals("minecraft:emerald", market().orders().get(id).itemKey().itemId());

		playAs(seller);
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 5));
		open(seller, "/ah");
		press("tab_Orders");
		// Filling the order takes one emerald of the 5 in hand, leaving 4 held and 8 - 1 = 7 still
		// wanted.
		clickFirstRowAction("orders_table");
		assertEquals(4, seller.getInventory().countItem(Items.EMERALD));
		assertEquals(7L, market().orders().get(id).remainingQuantity());

		playAs(buyer);
		open(buyer, "/ah");
		press("tab_Orders");
		clickFirstRowAction("orders_table");
		assertEquals(Order.Status.CANCELED, market().orders().get(id).status());
	}

	@Test
	void serverShopBuyAndServerSellFromTheirTabs() {
		ServerPlayer shopper = login("ScreenShopper");
		// The toggle is sent only when a feature is found off, so both the shop and the sell
		// feature end up on whatever state earlier tests left.
		for (String feature : List.of("shop", "sell")) {
			boolean on = feature.equals("shop") ? market().featureSettings().serverShopEnabled() : market().featureSettings().serverSellEnabled();
			if (!on) {
				admin(dev, AdminActionCategory.GENERAL, AdminActionType.TOGGLE_FEATURE, feature, "", 0, new CompoundTag());
			}
		}
		CompoundTag shopForm = data("itemId", "minecraft:lapis_lazuli", "basePriceSpur", "4");
		shopForm.putBoolean("enabled", true);
		admin(dev, AdminActionCategory.SERVER_SHOP, AdminActionType.APPLY_SHOP_EDITOR, "", "", 0, shopForm);
		CompoundTag sellForm = data("itemId", "minecraft:bone", "basePayoutSpur", "0.25");
		sellForm.putBoolean("enabled", true);
		admin(dev, AdminActionCategory.SERVER_SELL, AdminActionType.APPLY_SELL_EDITOR, "", "", 0, sellForm);

		wallet(shopper).deposit(10);
		shopper.getInventory().add(new ItemStack(Items.BONE, 4));
		playAs(shopper);
		open(shopper, "/ah");
		press("tab_Server Shop");
		type("shop_search", "Lapis");
		clickFirstRowAction("server_shop_table");
		// Lapis costs 4, so one purchase from a balance of 10 leaves 6.
		assertEquals(6, wallet(shopper).getBalance());

		press("tab_Server Sell");
		type("server_sell_search", "Bone");
		clickFirstRowAction("server_sell_table");
		// Selling one bone from the 4 added leaves 3.
		assertEquals(3, shopper.getInventory().countItem(Items.BONE));
		press("tab_Mailbox");
		press("action_player_mailbox_claim_all");
		// The bought lapis does not come straight to the inventory; it arrives only after the
		// mailbox claim.
		assertEquals(1, shopper.getInventory().countItem(Items.LAPIS_LAZULI));
		// Removes the shop and sell entries added above, so later tests find the shared catalog as
		// before.
		market().serverShopItems().values().removeIf(i -> i.itemKey().itemId().equals("minecraft:lapis_lazuli"));
		market().serverSellItems().values().removeIf(i -> i.itemKey().itemId().equals("minecraft:bone"));
	}

	@Test
	void exchangeChartSwitchesTimeframeAndTakesASupplyTrade() {
		ServerPlayer trader = login("ScreenTrader");
		String itemId = "minecraft:copper_ingot";
		addToCatalog(itemId);
		// A placed exchange item node appears needed before the copper can be traded on the
		// exchange tab.
		place(trader, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), new BlockPos(40, 64, 40));
		trader.getInventory().add(new ItemStack(Items.COPPER_INGOT, 3));
		playAs(trader);
		open(trader, "/ah");
		press("tab_Central Exchange");
		type("exchange_items_search", "Copper");
		// A trailing "*" lets node match the first table whose id begins with "exchange_items_".
		clickFirstRowAction("exchange_items_*");
		assertEquals(itemId, screen().uiState().raw().getString("exchange_chart_item"));

		press("exchange_stock_chart_tf");
		// Opening the timeframe control, pressing Down and then Enter selects the next entry. The
		// choice is stored per player, keyed by UUID, and the expected value is H4.
		key(GLFW.GLFW_KEY_DOWN);
		key(GLFW.GLFW_KEY_ENTER);
		assertEquals(StockChartTimeframe.H4.name(), market().exchangeChartTimeframes().get(trader.getUUID()));

		press("exchange_qty_+1");
		// The quantity goes from its start to 1 with the +1 button. Selling it leaves 3 - 1 = 2
		// ingots and a signed central quantity of 1.
		press("exchange_order_sell");
		assertEquals("Central Exchange supply completed", screen().uiState().message());
		assertEquals(2, trader.getInventory().countItem(Items.COPPER_INGOT));
		assertEquals(1L, market().exchangeStates().get(itemId).signedCentralQuantity());
	}

	@Test
	void exchangeQuantityBumpStartsFromTheTypedQuantity() {
		ServerPlayer trader = login("ScreenBumper");
		String itemId = "minecraft:raw_copper";
		addToCatalog(itemId);
		place(trader, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), new BlockPos(44, 64, 40));
		trader.getInventory().add(new ItemStack(Items.RAW_COPPER, 10));
		playAs(trader);
		open(trader, "/ah");
		press("tab_Central Exchange");
		type("exchange_items_search", "Raw Copper");
		clickFirstRowAction("exchange_items_*");
		type("exchange_order_qty", "5");
		// The +1 counts from the typed 5, giving 6; selling them leaves 10 - 6 = 4.
		press("exchange_qty_+1");
		press("exchange_order_sell");
		assertEquals("Central Exchange supply completed", screen().uiState().message());
		assertEquals(4, trader.getInventory().countItem(Items.RAW_COPPER), "5 typed, +1 pressed: 6 sold");
	}

	@Test
	void mailboxClaimAllDeliversWhatWasBought() {
		ServerPlayer seller = login("MailSeller");
		ServerPlayer buyer = login("MailBuyer");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));
		// The listing is created directly through a client action, not through the modal, so only
		// the buyer's side goes through the screen.
		send(seller, false, AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "2", "unitPriceSpur", "1", "durationSeconds", "3600"));
		playAs(buyer);
		wallet(buyer).deposit(5);
		open(buyer, "/ah");
		// The buyer's row click buys one emerald, which waits in the mailbox until it is claimed.
		clickFirstRowAction("browse_table");
		press("tab_Mailbox");
		assertFalse(shown("mailbox_rows").isEmpty());
		press("action_player_mailbox_claim_all");
		assertEquals(1, buyer.getInventory().countItem(Items.EMERALD));
	}

	@Test
	void historyTabShowsTheTrades() {
		ServerPlayer trader = login("ScreenHistorian");
		trader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.REDSTONE, 3));
		playAs(trader);
		open(trader, "/ah");
		press("auction_add_listing");
		// No quantity is typed here, so the listing is posted with whatever quantity the modal
		// starts with.
		type("modal_listing_price", "1");
		press("modal_listing_post");
		press("tab_History");
		assertEquals("History", screen().uiState().selectedTab());
		control("history_table");
		assertEquals("minecraft:redstone", shown("history_rows").getCompound(0).getString("item"));
	}

	@Test
	void dailyRewardIsClaimedFromTheCalendarWithItsToast() {
		ServerPlayer lucky = login("ScreenLucky");
		wallet(lucky).deposit(100);
		playAs(lucky);
		open(lucky, "/ah");
		press("tab_Daily Rewards");
		// The calendar cell id is built from today's day of the month, so the test claims the
		// current day's reward.
		click("cal_day_" + LocalDate.now().getDayOfMonth());
		click("daily_scratchoff_grid");
		// The server's answer comes back as a toast payload. The client overlay must be active,
		// and the screen message must begin with "Claimed ".
		ClientToastPayload toast = lastReceived(lucky, ClientToastPayload.class);
		assertEquals("message.create_auction_house.daily_reward.title", toast.titleKey());
		assertTrue(ClientFadeToastOverlay.isActive());
		assertTrue(screen().uiState().message().startsWith("Claimed "), screen().uiState().message());
	}

	@Test
	void adminPlayersTabCompensatesAndTheShopEditorChecksThePrice() {
		ServerPlayer target = login("ScreenTarget");
		open(dev, "/ah admin");
		press("tab_Players");
		type("admin_players_search", "ScreenTarget");
		// selectRow clicks down the visible rows until the view model reports this player's UUID
		// as selected.
		selectRow("admin_players", "admin_players", target.getUUID().toString());
		type("admin_player_detail_adjust", "25");
		press("admin_player_detail_compensate");
		assertEquals(25, wallet(target).getBalance());

		// Clicking g_shop is expected to switch the server shop on, so its tab is present before
		// it is pressed.
		if (!market().featureSettings().serverShopEnabled()) {
			press("tab_General");
			click("g_shop");
		}
		press("tab_Server Shop");
		int items = market().serverShopItems().size();
		press("admin_shop_add");
		click("admin_add_shop_item");
		mc.typeText("gold_ingot");
		frame();
		key(GLFW.GLFW_KEY_ENTER);
		// A price that is not a number is rejected. The message names the basePriceSpur field and
		// the item count stays the same.
		type("admin_add_shop_price", "abc");
		click("admin_add_save");
		assertTrue(screen().uiState().message().startsWith("basePriceSpur: "), screen().uiState().message());
		assertEquals(items, market().serverShopItems().size());

		press("admin_shop_add");
		click("admin_add_shop_item");
		mc.typeText("gold_ingot");
		frame();
		key(GLFW.GLFW_KEY_ENTER);
		type("admin_add_shop_price", "3");
		click("admin_add_save");
		assertEquals(items + 1, market().serverShopItems().size());
		// Removes the gold ingot entry by its stored base price, so the shared shop list returns
		// to its earlier size.
		market().serverShopItems().values().removeIf(i -> i.basePriceSpur() == 3_000_000L);
	}

	@Test
	void adminPlayerProfileChartsTheBalanceHistory() {
		ServerPlayer target = login("ScreenCharted");
		open(dev, "/ah admin");
		press("tab_Players");
		type("admin_players_search", "ScreenCharted");
		selectRow("admin_players", "admin_players", target.getUUID().toString());
		press("admin_player_detail_profile");
		// node fails when the chart is absent, so finding it is the whole check.
		node("player_balance_chart");
	}

	@Test
	void adminSetWalletIgnoresABlankOrNegativeField() {
		ServerPlayer target = login("ScreenKept");
		wallet(target).deposit(25);
		open(dev, "/ah admin");
		press("tab_Players");
		type("admin_players_search", "ScreenKept");
		selectRow("admin_players", "admin_players", target.getUUID().toString());
		// A blank value and then a negative value each leave the balance at 25. Only the valid 10
		// then replaces it.
		type("admin_player_detail_set_wallet", "");
		press("admin_player_detail_apply_wallet");
		assertEquals(25, wallet(target).getBalance(), "a blank field sends nothing");
		type("admin_player_detail_set_wallet", "-5");
		press("admin_player_detail_apply_wallet");
		assertEquals(25, wallet(target).getBalance(), "a negative field sends nothing");
		type("admin_player_detail_set_wallet", "10");
		press("admin_player_detail_apply_wallet");
		assertEquals(10, wallet(target).getBalance());
	}

	@Test
	void leaderboardTabRanksThePlayers() {
		ServerPlayer rich = login("ScreenRich");
		// The deposit is large so that this player takes rank 1 over the others on the shared
		// server.
		wallet(rich).deposit(2_000_000);
		playAs(rich);
		open(rich, "/ah");
		press("tab_Leaderboard");
		control("player_rankings");
		assertEquals(1, screen().uiState().raw().getInt("viewer_ranking_rank"));
		assertEquals("ScreenRich", shown("player_leaderboard_rows").getCompound(0).getString("player"));
	}
}
