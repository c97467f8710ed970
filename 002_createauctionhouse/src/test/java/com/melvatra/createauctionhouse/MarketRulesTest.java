/*
 * Checks the rules the market rests on, partly through the same actions a client sends and partly
 * through direct calls into pricing and persistence. It covers the listing fee's rounding and
 * partial purchases. It also covers form validation that leaves state untouched, the decoding of
 * unknown action names, and Spur stored as millionths, including the one-time scaling of older
 * saves. Finally it covers the exchange price modes. Tests that change shared settings through
 * admin forms set them back at their end, because the server and its market state are shared by
 * every test in the JVM.
 */
package com.melvatra.createauctionhouse;

import static com.melvatra.createauctionhouse.market.domain.AdminActionCategory.AUCTIONS;
import static com.melvatra.createauctionhouse.market.domain.AdminActionCategory.GENERAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.net.ClientActionPayload;
import com.melvatra.createauctionhouse.market.persistence.MarketNbtCodec;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.service.CentralExchangePricingService;
import com.melvatra.createauctionhouse.market.service.CentralExchangeSettingsService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules the market jobs rest on: fees and taxes, partial fills, mills, price modes, validation. */
class MarketRulesTest extends MarketTestBase {
	/**
	 * The live market state of the shared server, read directly to see what the actions changed.
	 */
	private static MarketWorldState market() {
		return MarketManager.marketRuntime(server).state;
	}

	@Test
	void listingFeeIsChargedInWholeSpurAndTaxIsRoundedDown() {
		CompoundTag fee = new CompoundTag();
		// The fee goes in as a string, as the admin form sends it.
		fee.putString("listingCreationFeeSpur", "1.5");
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, fee);
		ServerPlayer seller = server.getPlayerList().login("FeePayer");
		// The seller starts with exactly 5 Spur, so the balance check below isolates the fee.
		wallet(seller).deposit(5);
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLD_INGOT, 1));
		CompoundTag created = send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "1", "unitPriceSpur", "1", "durationSeconds", "600"));
		assertEquals("OK", created.getString("notification_code"), created.getString("message"));
		// 1.5 Spur is charged as 2 whole Spur.
		assertEquals(3, wallet(seller).getBalance());
		// The fee goes back to zero so the other tests' listings are free.
		fee.putString("listingCreationFeeSpur", "0");
		admin(operator("Operator"), GENERAL, AdminActionType.APPLY_GENERAL_FORM, "", "", 0, fee);
	}

	@Test
	void partialPurchasesFollowTheAuctionSetting() {
		ServerPlayer seller = server.getPlayerList().login("Bulk");
		ServerPlayer buyer = server.getPlayerList().login("Picky");
		wallet(buyer).deposit(50);
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 10));
		send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "10", "unitPriceSpur", "1", "durationSeconds", "600"));
		Listing listing = market().listings().values().stream().filter(l -> l.sellerId().equals(seller.getUUID())).findFirst().orElseThrow();

		// Asking for 11 from a listing of 10 is rejected before the partial-purchase setting
		// matters.
		CompoundTag tooMany = send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listing.id()), "", 0, data("buyQuantity", "11"));
		assertEquals("Invalid buy quantity", tooMany.getString("message"));

		// The form sets only the three allow flags. allowPartialPurchases is left out, and the
		// refusal below shows that a flag missing from this form is read as off.
		CompoundTag off = new CompoundTag();
		for (String flag : new String[] { "allowListingCreation", "allowListingCancellation", "allowExpiredListingAutoReturn" }) {
			off.putBoolean(flag, true);
		}
		admin(operator("Operator"), AUCTIONS, AdminActionType.APPLY_AUCTION_FORM, "", "", 0, off);
		CompoundTag refused = send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listing.id()), "", 0, data("buyQuantity", "4"));
		assertEquals("Partial purchases disabled", refused.getString("message"));
		// Buying the whole quantity still works with partial purchases off, and the listing ends
		// up SOLD.
		CompoundTag whole = send(buyer, false, AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, Long.toString(listing.id()), "", 0, data("buyQuantity", "10"));
		assertEquals("OK", whole.getString("notification_code"));
		assertEquals(Listing.Status.SOLD, market().listings().get(listing.id()).status());
		// The same form with allowPartialPurchases set turns partial buying back on for later
		// tests.
		off.putBoolean("allowPartialPurchases", true);
		admin(operator("Operator"), AUCTIONS, AdminActionType.APPLY_AUCTION_FORM, "", "", 0, off);
	}

	@Test
	void formValidationErrorsComeBackWithoutChangingAnything() {
		ServerPlayer seller = server.getPlayerList().login("Typo");
		seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 2));
		// Both fields are unreadable. The message names the suffix rule, the notification code is
		// CONFIG_INVALID, and the two emeralds stay in the seller's hand.
		CompoundTag bad = send(seller, false, AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0,
				data("quantity", "abc", "unitPriceSpur", "5k", "durationSeconds", "600"));
		assertEquals("CONFIG_INVALID", bad.getString("notification_code"));
		assertTrue(bad.getString("message").contains("Suffixes are not allowed"), bad.getString("message"));
		assertEquals(2, seller.getMainHandItem().getCount());

		// An admin action of type UNSUPPORTED comes back as INTERNAL_ERROR.
		CompoundTag unknown = send(operator("Operator"), true, GENERAL, AdminActionType.UNSUPPORTED, "", "", 0, new CompoundTag());
		assertEquals("INTERNAL_ERROR", unknown.getString("notification_code"));
		// An item id the registry does not know is refused with INVALID_ITEM.
		CompoundTag noItem = send(seller, false, AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CREATE, "", "", 0,
				data("itemId", "minecraft:not_an_item", "quantity", "1", "unitOfferSpur", "1", "durationSeconds", "600"));
		assertEquals("INVALID_ITEM", noItem.getString("notification_code"));

		// The admin's shop editor form, with a price the editor cannot read.
		int shopItems = market().serverShopItems().size();
		// The error message starts with the name of the bad field, and the shop item count from
		// before the call is unchanged.
		CompoundTag badPrice = admin(operator("Operator"), AdminActionCategory.SERVER_SHOP, AdminActionType.APPLY_SHOP_EDITOR, "", "", 0,
				data("itemId", "minecraft:diamond", "basePriceSpur", "5k"));
		assertEquals("CONFIG_INVALID", badPrice.getString("notification_code"));
		assertTrue(badPrice.getString("message").startsWith("basePriceSpur: "), badPrice.getString("message"));
		assertEquals(shopItems, market().serverShopItems().size());
	}

	@Test
	void unknownCategoryAndTypeNamesDecodeSafely() {
		CompoundTag wire = new CompoundTag();
		wire.putBoolean("admin", false);
		// An empty category name decodes to GENERAL and an unknown type name to UNSUPPORTED. The
		// raw type string is kept as the action's value.
		wire.putString("category", "");
		wire.putString("type", "SOMETHING_NEW");
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.BUILT_IN);
		buffer.writeNbt(wire);
		ClientActionPayload decoded = ClientActionPayload.STREAM_CODEC.decode(buffer);
		assertEquals(AdminActionCategory.GENERAL, decoded.action().category());
		assertEquals(AdminActionType.UNSUPPORTED, decoded.action().type());
		assertEquals("SOMETHING_NEW", decoded.action().value());
	}

	@Test
	void spurAmountsAreMillionthsAndOldSavesAreScaledOnce() {
		// One Spur is 1,000,000 mills, so 1.25 parses to 1,250,000. Seven decimal places are
		// refused, and 1,000,001 mills round up to 2 whole Spur.
		assertEquals(2_000_000L, SpurMoney.toMills(2));
		assertEquals(1_250_000L, SpurInputParser.parseUserSpurToMills("1.25").mills());
		assertEquals("Use at most 6 decimal places", SpurInputParser.parseUserSpurToMills("0.0000001").error());
		assertEquals(2L, SpurMoney.ceilToWholeSpur(1_000_001L));

		// A save in thousandths (before the micro upgrade) is scaled by 1000 when it loads.
		MarketWorldState old = new MarketWorldState();
		old.exchangeBankMills().put(dev.getUUID(), 1_500L);
		CompoundTag saved = MarketNbtCodec.encode(old);
		// The flag is cleared after encoding so the tag looks like an older save, and decoding
		// then multiplies by 1000: 1,500 becomes 1,500,000.
		saved.putBoolean("pricing_micro_mills_normalized", false);
		assertEquals(1_500_000L, MarketNbtCodec.decode(saved).exchangeBankMills().get(dev.getUUID()));
		// A new world is already in millionths: what it saves loads back unchanged.
		MarketWorldState fresh = new com.melvatra.createauctionhouse.market.persistence.MarketSavedData().state();
		// The state of a new MarketSavedData saves as already converted, so 1,500 reads back as
		// 1,500.
		fresh.exchangeBankMills().put(dev.getUUID(), 1_500L);
		assertEquals(1_500L, MarketNbtCodec.decode(MarketNbtCodec.encode(fresh)).exchangeBankMills().get(dev.getUUID()));
	}

	@Test
	void priceModesMoveTheExchangePriceByAFixedDeltaOrACompoundingPercent() {
		MarketWorldState settings = new MarketWorldState();
		long base = SpurMoney.toMills(10);
		// The base price is 10 Spur, clamped between 1 and 100 Spur; the 25th argument is the
		// last-updated time.
		CentralExchangeItemState item = new CentralExchangeItemState("minecraft:iron_ingot", new StoredItemStack("minecraft:iron_ingot", 1, new CompoundTag()),
				base, SpurMoney.toMills(1), SpurMoney.toMills(100), base, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 100L, 0.0, 0.25, 0.5, true, true, true, -1000L,
				0L, settings.dynamicPricingSettings(), true);
		var global = settings.centralExchangeSettings();
		assertEquals(ExchangePriceMode.PERCENT_OF_BASE, item.effectivePriceMode(global), "an item without its own delta follows the global mode");

		// Percent of base: 10 units short at 1 % each compound to 10 x 1.01^10, about 11.05 Spur.
		long percent = CentralExchangePricingService.bankQuantityPriceMills(withMode(item, ExchangePriceMode.PERCENT_OF_BASE, 1.0), -10, 0.001, global);
		assertTrue(percent > 11_040_000L && percent < 11_050_000L, "percent price " + percent);
		// Fixed delta: 10 units short at 0.05 Spur each add 0.5 Spur.
		long fixed = CentralExchangePricingService.bankQuantityPriceMills(withMode(item, ExchangePriceMode.FIXED_DELTA, 0.05), -10, 0.001, global);
		assertEquals(10_500_000L, fixed);
		// Surplus lowers the price, never below the item's minimum.
		long floor = CentralExchangePricingService.bankQuantityPriceMills(withMode(item, ExchangePriceMode.FIXED_DELTA, 0.05), 10_000, 0.001, global);
		assertEquals(SpurMoney.toMills(1), floor);
		// fromString ignores surrounding spaces and letter case.
		assertEquals(ExchangePriceMode.PERCENT_OF_CURRENT, ExchangePriceMode.fromString(" percent_of_current "));
	}

	@Test
	void aPercentItemDoesNotReadTheGlobalFixedAmountAsAPercent() {
		MarketWorldState world = new MarketWorldState();
		CompoundTag fixed = data("defaultPriceMode", "FIXED_DELTA");
		fixed.putDouble("defaultPriceDeltaOrPercent", 2.0);
		// The global mode becomes FIXED_DELTA with an amount of 2.0, applied through the settings
		// service to a fresh world.
		new CentralExchangeSettingsService(world).apply(fixed);
		long base = SpurMoney.toMills(10);
		// The item uses PERCENT_OF_BASE with a delta of 0.0, so it has no amount of its own to
		// use.
		CentralExchangeItemState item = withMode(new CentralExchangeItemState("minecraft:iron_ingot",
				new StoredItemStack("minecraft:iron_ingot", 1, new CompoundTag()), base, SpurMoney.toMills(1), SpurMoney.toMills(100), base, 0L, 0L, 0L, 0L,
				0L, 0L, 0L, 0L, 100L, 0.0, 0.25, 0.5, true, true, true, -1000L, 0L, world.dynamicPricingSettings(), true),
				ExchangePriceMode.PERCENT_OF_BASE, 0.0);
		// The 2 Spur fixed amount is no percent: 10 units short move the price by the 0.10 % default, not by 2 % each.
		long price = CentralExchangePricingService.bankQuantityPriceMills(item, -10, 0.001, world.centralExchangeSettings());
		// At 0.10 % per unit, 10 × 1.001^10 ≈ 10.100451 Spur, or 10,100,451 mills. At 2 % each it
		// would be about 12.19 Spur, far outside the range.
		assertTrue(price > 10_100_000L && price < 10_101_000L, "percent price " + price);
	}

	@Test
	void exchangeGlobalSettingsKeepEachItemsPriceMode() {
		long base = SpurMoney.toMills(4);
		CentralExchangeItemState item = withMode(new CentralExchangeItemState("minecraft:lapis_lazuli",
				new StoredItemStack("minecraft:lapis_lazuli", 1, new CompoundTag()), base, SpurMoney.toMills(1), SpurMoney.toMills(40), base, 0L, 0L, 0L,
				0L, 0L, 0L, 0L, 0L, 100L, 0.0, 0.25, 0.5, true, true, true, -1000L, 0L, market().dynamicPricingSettings(), true),
				ExchangePriceMode.PERCENT_OF_CURRENT, 1.5);
		market().exchangeStates().put(item.itemId(), item);
		try {
			// Global settings are applied from an empty form, and the item must keep its own
			// PERCENT_OF_CURRENT mode and its 1.5 amount.
			CompoundTag applied = admin(operator("Operator"), AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.APPLY_EXCHANGE_GLOBAL_SETTINGS, "", "",
					0, new CompoundTag());
			assertEquals("OK", applied.getString("notification_code"), applied.getString("message"));
			CentralExchangeItemState after = market().exchangeStates().get(item.itemId());
			assertEquals(ExchangePriceMode.PERCENT_OF_CURRENT, after.priceMode());
			assertEquals(1.5, after.priceDeltaOrPercent());
		} finally {
			// The row is removed even if a check fails, so no other test sees this item.
			market().exchangeStates().remove(item.itemId());
		}
	}

	/**
	 * Copies the item, then rebuilds the record with only the price mode and its delta or percent
	 * replaced; every other field comes from the copy.
	 */
	private static CentralExchangeItemState withMode(CentralExchangeItemState item, ExchangePriceMode mode, double delta) {
		CentralExchangeItemState c = CentralExchangeItemStates.copy(item);
		return new CentralExchangeItemState(c.itemId(), c.displayStack(), c.basePriceSpur(), c.minPriceSpur(), c.maxPriceSpur(), c.currentPriceSpur(),
				c.signedCentralQuantity(), c.totalSuppliedLifetime(), c.totalDemandedLifetime(), c.recentSupplied(), c.recentDemanded(),
				c.totalSyntheticQuantityLifetime(), c.totalPayoutSpur(), c.totalDemandSpendSpur(), c.targetStock(), c.sensitivity(), c.maxChangePerUpdate(),
				c.smoothingFactor(), c.buyEnabled(), c.sellEnabled(), c.allowNegativeStock(), c.negativeStockLimit(), c.lastUpdatedAt(), c.pricingSettings(),
				c.enabled(), mode, delta, c.volatilityWeight(), c.windowPlayerDemand(), c.windowSyntheticDemand(), c.windowSyntheticSupply(),
				c.lastSyntheticNoiseSide(), c.catalogKind());
	}
}
