package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import com.melvatra.createauctionhouse.client.ClientFadeToastOverlay;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;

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
 * Jobs 2 to 13 on the screen side: a command opens the market screen, the player clicks and
 * types on it, the screen sends its action to the server, and the server's answer is shown.
 */
class MarketScreenJobsTest extends MarketScreenTestBase {
	static MarketWorldState market() {
		return MarketManager.marketRuntime(server).state;
	}

	static ListTag shown(String key) {
		return screen().uiState().raw().getList(key, Tag.TAG_COMPOUND);
	}

	@AfterEach
	void backToDev() {
		playAs(dev);
	}

	@Test
	void ahOpensThePlayerScreenOnTheAuctionsTab() {
		MarketShellScreen screen = open(dev, "/ah");
		assertFalse(screen.uiState().admin());
		assertEquals("Auctions", screen.uiState().selectedTab());
		assertTrue(screen.uiState().tabs().containsAll(List.of("Auctions", "Orders", "Central Exchange", "Mailbox", "Daily Rewards", "History")));
		assertTrue(screen.uiState().raw().contains("player_balance_label"));
		control("browse_table");

		press("tab_Orders");
		assertEquals("Orders", screen().uiState().selectedTab());
		control("orders_table");
	}

	@Test
	void ahAdminOpensTheAdminScreenWhoseGeneralFormIsSavedAndChecked() {
		int before = market().adminSettings().maxActiveListingsPerPlayer();
		MarketShellScreen screen = open(dev, "/ah admin");
		assertTrue(screen.uiState().admin());
		assertEquals("General", screen.uiState().selectedTab());

		type("g_max_listings", "7");
		press("apply_general_settings");
		assertEquals(7, market().adminSettings().maxActiveListingsPerPlayer());
		key(GLFW.GLFW_KEY_ESCAPE);
		key(GLFW.GLFW_KEY_ESCAPE);
		assertNull(mc.screen);
		open(dev, "/ah admin");
		assertEquals("7", ((EditBoxNode) control("g_max_listings")).rawValue());

		// a harmless mistake: the form says what is wrong and nothing changes
		type("g_max_listings", "lots");
		press("apply_general_settings");
		System.out.println("MSG " + screen().uiState().message());
		assertFalse(screen().uiState().message().isBlank());
		assertEquals(7, market().adminSettings().maxActiveListingsPerPlayer());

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
		clickFirstRowAction("browse_table");
		assertEquals("Listing purchase completed", screen().uiState().message());
		assertEquals(8, wallet(buyer).getBalance());
		assertEquals(3L, market().listings().get(id).remainingQuantity());

		playAs(seller);
		open(seller, "/ah");
		clickFirstRowAction("browse_table");
		assertEquals("Listing canceled", screen().uiState().message());
		assertEquals(Listing.Status.CANCELED, market().listings().get(id).status());
	}

	@Test
	void mailboxClaimAllDeliversWhatWasBought() {
		ServerPlayer seller = login("MailSeller");
		ServerPlayer buyer = login("MailBuyer");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));
		send(seller, false, com.melvatra.createauctionhouse.market.domain.AdminActionCategory.AUCTIONS,
				com.melvatra.createauctionhouse.market.domain.AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "2", "unitPriceSpur", "1", "durationSeconds", "3600"));
		playAs(buyer);
		wallet(buyer).deposit(5);
		open(buyer, "/ah");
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
		click("cal_day_" + LocalDate.now().getDayOfMonth());
		click("daily_scratchoff_grid");
		ClientToastPayload toast = lastReceived(lucky, ClientToastPayload.class);
		assertEquals("message.create_auction_house.daily_reward.title", toast.titleKey());
		assertTrue(ClientFadeToastOverlay.isActive());
		assertTrue(screen().uiState().message().startsWith("Claimed "), screen().uiState().message());
	}

	@Test
	void leaderboardTabRanksThePlayers() {
		ServerPlayer rich = login("ScreenRich");
		wallet(rich).deposit(2_000_000);
		playAs(rich);
		open(rich, "/ah");
		press("tab_Leaderboard");
		control("player_rankings");
		assertEquals(1, screen().uiState().raw().getInt("viewer_ranking_rank"));
		assertEquals("ScreenRich", shown("player_leaderboard_rows").getCompound(0).getString("player"));
	}
}
