/*
 * Drives the market's player and admin features through the same actions the market screen sends,
 * then checks wallets, the exchange bank, mailbox entries and the returned tags. The helpers
 * `act`, `send`, `admin`, `data` and `wallet` build requests and read balances. `market()` exposes
 * the shared world state that the tests inspect and sometimes edit directly. Money in `...Spur`
 * and `...Mills` fields counts millionths of a Spur, so 0.5 Spur is 500_000, while wallets hold
 * whole Spur. The server is a static shared by the tests, so a test that changes settings or
 * catalog entries switches them back at the end or removes its entries in a `finally` block.
 */
package com.melvatra.createauctionhouse;

import static com.melvatra.createauctionhouse.market.domain.AdminActionCategory.AUCTIONS;
import static com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL;
import static com.melvatra.createauctionhouse.market.domain.AdminActionCategory.ORDERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.net.ClientToastPayload;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Auctions, buy orders, the server shop and sell, the mailbox, history, the daily reward and the leaderboard, each driven by the client actions the market screen sends. */
class MarketJobsTest extends MarketTestBase {
	private static MarketWorldState market() {
		return MarketManager.marketRuntime(server).state;
	}

	/**
	 * Logging in through the player list returns a fresh online `ServerPlayer` for the name.
	 */
	private static ServerPlayer join(String name) {
		return server.getPlayerList().login(name);
	}

	/**
	 * Returns this player's mailbox entries still in `PENDING` status, in the order the mailbox
	 * map yields them.
	 */
	private static List<MailboxEntry> pendingMail(ServerPlayer player) {
		return market().mailbox().values().stream()
				.filter(e -> e.playerId().equals(player.getUUID()) && e.status() == MailboxEntry.Status.PENDING).toList();
	}

	private static Listing listingOf(ServerPlayer seller) {
		// `reduce((a, b) -> b)` keeps the last of the seller's listings, so with one listing per
		// seller the test finds the one it just created.
		return market().listings().values().stream().filter(l -> l.sellerId().equals(seller.getUUID())).reduce((a, b) -> b).orElseThrow();
	}

	@Test
	void auctionListingIsCreatedFromTheHeldStackBoughtAndPaidByMail() {
		ServerPlayer seller = join("Seller");
		ServerPlayer buyer = join("Buyer");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 10));
		// Without form data the listing draft has no price, so creation is refused with
		// `INVALID_PRICE`.
		CompoundTag created = act(seller, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", 0);
		assertEquals("INVALID_PRICE", created.getString("notification_code"), "the draft starts without a price");

		created = send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "4", "unitPriceSpur", "0.5", "durationSeconds", "3600"));
		assertEquals("OK", created.getString("notification_code"));
		assertEquals("Listing created", created.getString("message"));
		// Four of the ten held diamonds go into the listing, leaving 6 in the hand.
		assertEquals(6, seller.getMainHandItem().getCount());
		Listing listing = listingOf(seller);
		// 0.5 Spur is stored as 500_000.
		assertEquals(500_000L, listing.unitPriceSpur());

		wallet(buyer).deposit(10);
		CompoundTag bought = send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listing.id()), "", 0,
				data("buyQuantity", "3"));
		assertEquals("Listing purchase completed", bought.getString("message"));
		// 1.5 Spur comes out of the wallet in whole Spur: 2.
		assertEquals(8, wallet(buyer).getBalance());
		assertEquals(Listing.Status.PARTIAL, market().listings().get(listing.id()).status());
		assertEquals(1L, market().listings().get(listing.id()).remainingQuantity());

		// The seller is paid 1.5 Spur less 5 % sale tax, by mail.
		List<MailboxEntry> proceeds = pendingMail(seller);
		assertEquals(1, proceeds.size());
		assertEquals(MailboxEntry.Type.SALE_PROCEEDS, proceeds.get(0).type());
		// 3 x 500_000 = 1_500_000; 5 % tax of that is 75_000, leaving 1_425_000.
		assertEquals(1_425_000L, proceeds.get(0).moneyAmountSpur());

		CompoundTag claimed = act(seller, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM, "", proceeds.get(0).id());
		assertEquals("OK", claimed.getString("notification_code"));
		// Claiming moves the whole Spur into the wallet and keeps the fraction, 425_000, in the
		// bank.
		assertEquals(1, wallet(seller).getBalance());
		assertEquals(425_000L, claimed.getLong("player_bank_mills"));

		CompoundTag delivered = act(buyer, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL, "", 0);
		assertEquals("OK", delivered.getString("notification_code"));
		assertEquals(3, buyer.getInventory().countItem(Items.DIAMOND));

		CompoundTag canceled = act(seller, AUCTIONS, AdminActionType.PLAYER_LISTING_CANCEL, Long.toString(listing.id()), 0);
		assertEquals("Listing canceled", canceled.getString("message"));
		assertEquals(MailboxEntry.Type.ITEM_RETURN, pendingMail(seller).get(0).type());
		act(seller, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL, "", 0);
		// Canceling returns the 1 unsold diamond by mail, which joins the 6 in the hand to make 7.
		assertEquals(7, seller.getInventory().countItem(Items.DIAMOND));
	}

	@Test
	void anOfflineDeductKeepsTheChangeFromTheWholeSpurInTheBank() {
		// Paying 0.75 Spur from a 3 Spur wallet takes one whole Spur and puts the 0.25 change,
		// 250_000, in the exchange bank.
		ServerPlayer seller = join("ChangeSeller");
		ServerPlayer buyer = join("ChangeBuyer");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 1));
		send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "1", "unitPriceSpur", "0.75", "durationSeconds", "3600"));
		wallet(buyer).deposit(3);
		send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listingOf(seller).id()), "", 0, data("buyQuantity", "1"));
		assertEquals(2, wallet(buyer).getBalance());
		assertEquals(250_000L, market().exchangeBankMills().get(buyer.getUUID()));

		// Removing the buyer from the player list makes the deduction below run while they are
		// offline.
		server.getPlayerList().remove(buyer);
		admin(operator("Operator"), AdminActionCategory.PLAYERS, AdminActionType.PLAYER_DEDUCT, buyer.getUUID().toString(), "", 1, new CompoundTag());
		// 1 Spur is 0.25 from the bank and 0.75 from the wallet, which pays a whole Spur: 0.25 change.
		assertEquals(1, wallet(buyer).getBalance());
		// The bank goes 250_000 - 250_000 + 250_000 and ends where it began.
		assertEquals(250_000L, market().exchangeBankMills().get(buyer.getUUID()));
	}

	@Test
	void buyOrderIsCreatedFilledAndCanceled() {
		ServerPlayer buyer = join("OrderBuyer");
		ServerPlayer seller = join("OrderSeller");
		wallet(buyer).deposit(5);
		CompoundTag created = send(buyer, false, ORDERS, AdminActionType.PLAYER_ORDER_CREATE, "", "", 0,
				data("itemId", "minecraft:emerald", "quantity", "8", "unitOfferSpur", "0.25", "durationSeconds", "3600"));
		assertEquals("Order created", created.getString("message"));
		// The 2 Spur escrow is taken up front.
		assertEquals(3, wallet(buyer).getBalance());
		Order order = market().orders().values().stream().filter(o -> o.buyerId().equals(buyer.getUUID())).findFirst().orElseThrow();

		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 5));
		CompoundTag filled = send(seller, false, ORDERS, AdminActionType.PLAYER_ORDER_FILL, Long.toString(order.id()), "", 0,
				data("fillQuantity", "5"));
		assertEquals("OK", filled.getString("notification_code"));
		// The seller hands over all 5 emeralds, and 8 - 5 = 3 remain on the order.
		assertEquals(0, seller.getInventory().countItem(Items.EMERALD));
		assertEquals(3L, market().orders().get(order.id()).remainingQuantity());
		// 1.25 Spur less 5 % tax to the seller; the emeralds to the buyer.
		assertEquals(1_187_500L, pendingMail(seller).get(0).moneyAmountSpur());
		assertEquals("minecraft:emerald", pendingMail(buyer).get(0).itemStack().itemId());

		CompoundTag canceled = act(buyer, ORDERS, AdminActionType.PLAYER_ORDER_CANCEL, Long.toString(order.id()), 0);
		assertEquals("OK", canceled.getString("notification_code"));
		assertEquals(Order.Status.CANCELED, market().orders().get(order.id()).status());
		// The unused escrow (3 x 0.25 Spur) comes back by mail.
		assertTrue(pendingMail(buyer).stream().anyMatch(e -> e.moneyAmountSpur() == 750_000L));
	}

	@Test
	void serverShopBuyAndServerSellExecute() {
		ServerPlayer shopper = join("Shopper");
		// Only the flags named in `flags` are set to true in the form.
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, flags("serverShopEnabled", "serverSellEnabled"));
		CompoundTag shopForm = data("itemId", "minecraft:gold_ingot", "basePriceSpur", "2");
		shopForm.putBoolean("enabled", true);
		admin(operator("Operator"), AdminActionCategory.SERVER_SHOP, AdminActionType.APPLY_SHOP_EDITOR, "", "", 0, shopForm);
		CompoundTag sellForm = data("itemId", "minecraft:wheat", "basePayoutSpur", "0.5");
		sellForm.putBoolean("enabled", true);
		admin(operator("Operator"), AdminActionCategory.SERVER_SELL, AdminActionType.APPLY_SELL_EDITOR, "", "", 0, sellForm);
		// The new entries are found by their prices, 2_000_000 and 500_000, so no other catalog
		// entry may carry the same price.
		String shopId = market().serverShopItems().values().stream().filter(i -> i.basePriceSpur() == 2_000_000L).findFirst().orElseThrow().id();
		String sellId = market().serverSellItems().values().stream().filter(i -> i.basePayoutSpur() == 500_000L).findFirst().orElseThrow().id();

		wallet(shopper).deposit(10);
		CompoundTag bought = act(shopper, AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_SHOP_BUY, shopId, 3);
		assertEquals("OK", bought.getString("notification_code"), bought.getString("message"));
		// 3 x 2 Spur = 6 comes out of 10, leaving 4.
		assertEquals(4, wallet(shopper).getBalance());
		// The server shop delivers through the mailbox.
		act(shopper, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL, "", 0);
		assertEquals(3, shopper.getInventory().countItem(Items.GOLD_INGOT));

		shopper.getInventory().add(new ItemStack(Items.WHEAT, 6));
		// `max` as the quantity sells every wheat in the inventory, so all 6 go.
		CompoundTag sold = send(shopper, false, AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_EXECUTE, sellId, "max", 0,
				new CompoundTag());
		assertEquals("OK", sold.getString("notification_code"), sold.getString("message"));
		assertEquals(0, shopper.getInventory().countItem(Items.WHEAT));
		// 6 x 0.5 Spur, paid by mail.
		assertEquals(3_000_000L, pendingMail(shopper).get(0).moneyAmountSpur());
		act(shopper, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL, "", 0);
		// The 3 Spur payout joins the 4 left after the purchase: 7.
		assertEquals(7, wallet(shopper).getBalance());
	}

	@Test
	void historyShowsTheTradesAndIsClearedOnRequest() {
		ServerPlayer trader = join("Historian");
		ServerPlayer buyer = join("HistoryBuyer");
		trader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.REDSTONE, 3));
		send(trader, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "3", "unitPriceSpur", "0.1", "durationSeconds", "3600"));
		CompoundTag history = act(trader, GENERAL, AdminActionType.SELECT_TAB, "History", 0);
		ListTag rows = history.getList("history_rows", Tag.TAG_COMPOUND);
		assertEquals(1, rows.size());
		assertEquals("minecraft:redstone", rows.getCompound(0).getString("item"));
		wallet(buyer).deposit(1);
		send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listingOf(trader).id()), "", 0, data("buyQuantity", "1"));

		CompoundTag cleared = act(trader, GENERAL, AdminActionType.PLAYER_CLEAR_HISTORY, "", 0);
		assertEquals("History cleared", cleared.getString("message"));
		assertEquals(0, cleared.getList("history_rows", Tag.TAG_COMPOUND).size());
		// The buyer keeps the purchase from the trader.
		ListTag kept = act(buyer, GENERAL, AdminActionType.SELECT_TAB, "History", 0).getList("history_rows", Tag.TAG_COMPOUND);
		assertTrue(kept.stream().anyMatch(row -> "LISTING_BOUGHT".equals(((CompoundTag) row).getString("type"))), kept.toString());
	}

	@Test
	void anOrderCreatedWithoutFormDataTakesTheDraftsValues() {
		ServerPlayer buyer = join("DraftBuyer");
		wallet(buyer).deposit(5);
		// The draft uses its own keys (`orderQuantity`, `orderDurationSeconds`), and the create
		// call with an empty form falls back to them.
		send(buyer, false, ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "", "", 0,
				data("itemId", "minecraft:emerald", "orderQuantity", "4", "unitOfferSpur", "0.5", "orderDurationSeconds", "3600"));
		CompoundTag created = send(buyer, false, ORDERS, AdminActionType.PLAYER_ORDER_CREATE, "", "", 0, new CompoundTag());
		assertEquals("Order created", created.getString("message"));
		// 4 x 0.5 Spur = 2 Spur of escrow leaves 3 of the 5.
		assertEquals(3, wallet(buyer).getBalance());
	}

	@Test
	void dailyRewardIsClaimedOnceWithItsToast() {
		ServerPlayer lucky = join("Lucky");
		wallet(lucky).deposit(100);
		CompoundTag cell = new CompoundTag();
		cell.putInt("cell", 4);
		CompoundTag claimed = send(lucky, false, GENERAL, AdminActionType.PLAYER_DAILY_REWARD_CLAIM, "", "", 0, cell);
		assertEquals("OK", claimed.getString("notification_code"), claimed.getString("message"));
		assertTrue(claimed.getString("message").startsWith("Claimed "));
		ClientToastPayload toast = lastReceived(lucky, ClientToastPayload.class);
		assertEquals("message.create_auction_house.daily_reward.title", toast.titleKey());
		assertTrue(toast.messageArg().contains("% boost"));
		assertEquals(MailboxEntry.Type.SALE_PROCEEDS, pendingMail(lucky).get(0).type());
		// History shows the reward in mills, as every other row: the same amount as the mail.
		CompoundTag history = act(lucky, GENERAL, AdminActionType.SELECT_TAB, "History", 0);
		// The first history row carries the same amount in its `spur` field as the pending mail
		// entry.
		assertEquals(pendingMail(lucky).get(0).moneyAmountSpur(), history.getList("history_rows", Tag.TAG_COMPOUND).getCompound(0).getLong("spur"));

		CompoundTag again = send(lucky, false, GENERAL, AdminActionType.PLAYER_DAILY_REWARD_CLAIM, "", "", 0, cell);
		assertEquals("Daily reward already claimed today", again.getString("message"));
	}

	@Test
	void newPlayerBankBonusIsPaidOnceOnLogin() {
		CompoundTag bonus = new CompoundTag();
		bonus.putBoolean("newPlayerBankBonusEnabled", true);
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, bonus);
		ServerPlayer newcomer = join("Newcomer");
		assertEquals(1, wallet(newcomer).getBalance(), "the default bonus is 1 Spur");
		assertEquals("message.create_auction_house.new_player_bonus.title", lastReceived(newcomer, ClientToastPayload.class).titleKey());
		server.getPlayerList().remove(newcomer);
		join("Newcomer");
		assertEquals(1, wallet(newcomer).getBalance(), "a second login does not pay again");
		bonus.putBoolean("newPlayerBankBonusEnabled", false);
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, bonus);
	}

	@Test
	void leaderboardRanksPlayersByBalance() {
		CompoundTag ranking = data("playerRankingMetric", "BALANCE");
		ranking.putBoolean("showPlayerRankings", true);
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_RANKING_SETTINGS, "", "", 0, ranking);
		ServerPlayer rich = join("Rich");
		// A billion Spur puts this player ahead of everyone who joined in earlier tests.
		wallet(rich).deposit(1_000_000_000);
		CompoundTag board = act(rich, GENERAL, AdminActionType.SELECT_TAB, "Leaderboard", 0);
		assertEquals(1, board.getInt("viewer_ranking_rank"));
		CompoundTag first = board.getList("player_leaderboard_rows", Tag.TAG_COMPOUND).getCompound(0);
		assertEquals("Rich", first.getString("player"));
	}

	@Test
	void expiredListingComesBackByMailOnTheTickSweep() throws InterruptedException {
		CompoundTag auctionForm = flags("allowListingCreation", "allowListingCancellation", "allowPartialPurchases", "allowExpiredListingAutoReturn");
		auctionForm.putString("minDurationSeconds", "1");
		CompoundTag applied = admin(operator("Operator"), AUCTIONS, AdminActionType.APPLY_AUCTION_FORM, "", "", 0, auctionForm);
		assertEquals("OK", applied.getString("notification_code"), applied.getString("message"));
		ServerPlayer seller = join("Forgetful");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
		send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "2", "unitPriceSpur", "0.1", "durationSeconds", "1"));
		Listing listing = listingOf(seller);
		// The sleep lets more than the listing's one second pass in real time before the ticks run
		// the sweep.
		Thread.sleep(1100);
		tick(41);
		assertEquals(Listing.Status.EXPIRED, market().listings().get(listing.id()).status());
		MailboxEntry returned = pendingMail(seller).get(0);
		assertEquals(MailboxEntry.Type.ITEM_RETURN, returned.type());
		assertEquals(2, returned.itemStack().count());
	}

	@Test
	void adminFormsAndPlayerAdministrationChangeTheMarket() {
		CompoundTag general = new CompoundTag();
		general.putString("listingSaleTaxPercent", "10");
		general.putString("maxActiveListingsPerPlayer", "3");
		CompoundTag applied = admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, general);
		assertEquals("Applied APPLY_GENERAL_FORM", applied.getString("message"));
		assertEquals(10, market().adminSettings().listingSaleTaxPercent());
		assertEquals(3, market().adminSettings().maxActiveListingsPerPlayer());

		admin(operator("Operator"), GENERAL, AdminActionType.TOGGLE_FEATURE, "history", "", 0, new CompoundTag());
		assertTrue(!market().featureSettings().historyEnabled());
		// A second toggle turns history back on for the other tests.
		admin(operator("Operator"), GENERAL, AdminActionType.TOGGLE_FEATURE, "history", "", 0, new CompoundTag());

		CompoundTag ranking = data("playerRankingMetric", "WEEKLY_REVENUE");
		ranking.putBoolean("showPlayerRankings", true);
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_RANKING_SETTINGS, "", "", 0, ranking);
		assertEquals("WEEKLY_REVENUE", market().adminSettings().playerRankingMetric().name());
		ranking.putString("playerRankingMetric", "BALANCE");
		// The metric goes back to `BALANCE`, the metric the leaderboard test sets up.
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_RANKING_SETTINGS, "", "", 0, ranking);

		ServerPlayer target = join("Target");
		String id = target.getUUID().toString();
		admin(operator("Operator"), AdminActionCategory.PLAYERS, AdminActionType.PLAYER_COMPENSATE, id, "", 25, new CompoundTag());
		assertEquals(25, wallet(target).getBalance());
		admin(operator("Operator"), AdminActionCategory.PLAYERS, AdminActionType.PLAYER_DEDUCT, id, "", 5, new CompoundTag());
		assertEquals(20, wallet(target).getBalance());

		CompoundTag validated = admin(operator("Operator"), AdminActionCategory.MAINTENANCE, AdminActionType.VALIDATE, "", "", 0, new CompoundTag());
		assertEquals("OK", validated.getString("notification_code"));
		admin(operator("Operator"), AdminActionCategory.LEDGER, AdminActionType.LEDGER_CLEAR, "", "", 0, new CompoundTag());
		assertTrue(market().ledger().isEmpty());

		// A player who is not an operator is refused on the admin path.
		CompoundTag refused = admin(alex, GENERAL, AdminActionType.TOGGLE_FEATURE, "auctions", "", 0, new CompoundTag());
		assertTrue(refused.getBoolean("access_denied"));
		assertTrue(market().featureSettings().auctionsEnabled());
		// The tax and the listing cap go back to 5 and 16 once the checks are done.
		general.putString("listingSaleTaxPercent", "5");
		general.putString("maxActiveListingsPerPlayer", "16");
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, general);
	}

	@Test
	void mailboxClaimIntoANearlyFullInventoryKeepsWhatDidNotFit() {
		ServerPlayer packer = join("Packer");
		packer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 11));
		send(packer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "10", "unitPriceSpur", "1", "durationSeconds", "3600"));
		act(packer, AUCTIONS, AdminActionType.PLAYER_LISTING_CANCEL, Long.toString(listingOf(packer).id()), 0);
		MailboxEntry returned = pendingMail(packer).get(0);
		// Room for 4 of the 10 returned diamonds only.
		for (int i = 0; i < 35; i++) {
			packer.getInventory().items.set(i, new ItemStack(Items.BONE, 64));
		}
		packer.getInventory().items.set(35, new ItemStack(Items.DIAMOND, 60));
		CompoundTag claimed = act(packer, GENERAL, AdminActionType.PLAYER_MAILBOX_CLAIM, "", returned.id());
		assertEquals("Claimed 4; 6 still in mailbox", claimed.getString("message"));
		assertEquals(64, packer.getInventory().countItem(Items.DIAMOND));
		assertEquals(6, pendingMail(packer).get(0).itemStack().count());
	}

	@Test
	void shopItemAddedFromTheHandAfterARemovalLeavesTheOtherItems() {
		ServerPlayer op = operator("Operator");
		java.util.Set<String> before = java.util.Set.copyOf(market().serverShopItems().keySet());
		java.util.List<String> added = new java.util.ArrayList<>();
		try {
			for (ItemStack held : List.of(new ItemStack(Items.REDSTONE), new ItemStack(Items.EMERALD))) {
				op.setItemInHand(InteractionHand.MAIN_HAND, held);
				admin(op, AdminActionCategory.SERVER_SHOP, AdminActionType.SHOP_ADD_HELD, "", "", 0, new CompoundTag());
				// Each new id is the key that was neither there before nor already collected.
				added.add(market().serverShopItems().keySet().stream().filter(id -> !before.contains(id) && !added.contains(id)).findFirst().orElseThrow());
			}
			admin(op, AdminActionCategory.SERVER_SHOP, AdminActionType.SHOP_REMOVE, added.get(0), "", 0, new CompoundTag());
			op.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL));
			admin(op, AdminActionCategory.SERVER_SHOP, AdminActionType.SHOP_ADD_HELD, "", "", 0, new CompoundTag());
			assertEquals("minecraft:emerald", market().serverShopItems().get(added.get(1)).itemKey().itemId());
			assertEquals(before.size() + 2, market().serverShopItems().size());
		} finally {
			// Removing every id absent from the snapshot restores the shared catalog even when an
			// assertion fails.
			market().serverShopItems().keySet().removeIf(id -> !before.contains(id));
		}
	}

	@Test
	void validateReportsAMalformedCatalogItemIdAsAnIssue() {
		// The entry's item id names no item, so validation must report `CONFIG_INVALID`. It is
		// removed again in `finally`.
		market().serverShopItems().put("shop_malformed", new ServerShopItem("shop_malformed", new MarketItemKey("Old Item!", "EXACT", ""),
				new StoredItemStack("Old Item!", 1, new CompoundTag()), "Old", "uncategorized", 1_000_000L, 1_000_000L, 1_000_000L, true, null, null,
				0, 0, 0, 0));
		try {
			CompoundTag validated = admin(operator("Operator"), AdminActionCategory.MAINTENANCE, AdminActionType.VALIDATE, "", "", 0, new CompoundTag());
			assertEquals("CONFIG_INVALID", validated.getString("notification_code"));
			assertEquals("Shop item id does not exist", validated.getString("message"));
		} finally {
			market().serverShopItems().remove("shop_malformed");
		}
	}

	/**
	 * Each step runs one full server tick.
	 */
	private static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tickServer();
		}
	}

	private static CompoundTag flags(String... names) {
		CompoundTag tag = new CompoundTag();
		for (String name : names) {
			tag.putBoolean(name, true);
		}
		return tag;
	}
}
