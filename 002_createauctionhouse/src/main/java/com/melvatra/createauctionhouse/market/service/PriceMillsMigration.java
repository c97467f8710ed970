/*
 * Converts a stored market's money fields from whole spur to mills, and from that mills scale up
 * by a further factor of 1,000. Flags on MarketWorldState make each step run once. applyIfNeeded
 * handles data saved before mills. It rebuilds listings, orders, settings bounds, server sell and
 * shop items and exchange states through SpurMoney.toMills, then sets both flags.
 * applyMicroMillsUpgradeIfNeeded handles data already in mills but not yet scaled, and it also
 * rescales the ledger, mailbox, exchange bank, deferred accruals, demand revenue and candles. Both
 * methods end with normalizeMinimumPrices, which lowers the minimum price bounds once.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PriceMillsMigration {
	private PriceMillsMigration() {
	}

	/**
	 * Runs only for data not yet in mills. Each money field goes through toMills, while
	 * quantities, timestamps, durations, percentages and creation fees are passed through
	 * unchanged.
	 */
	public static void applyIfNeeded(MarketWorldState state) {
		if (state.pricingUsesMills()) {
			return;
		}
		// Loops over a snapshot of the values, so putting rebuilt listings back into the same map
		// does not disturb the iteration. Each replacement is stored under the listing's id.
		for (Listing listing : new ArrayList<>(state.listings().values())) {
			state.listings().put(listing.id(), new Listing(listing.id(), listing.sellerId(), listing.itemKey(), listing.displayStack(), listing.originalQuantity(),
				listing.remainingQuantity(), SpurMoney.toMills(listing.unitPriceSpur()), listing.createdAt(), listing.expiresAt(), listing.status(), listing.saleCount()));
		}
		for (Order order : new ArrayList<>(state.orders().values())) {
			state.orders().put(order.id(), new Order(order.id(), order.buyerId(), order.itemKey(), order.displayStack(), order.originalQuantity(),
				order.remainingQuantity(), SpurMoney.toMills(order.unitOfferSpur()), SpurMoney.toMills(order.escrowRemainingSpur()), order.createdAt(), order.expiresAt(), order.status()));
		}
		OrderSettings orders = state.orderSettings();
		// Settings bounds are floored at 1 spur before conversion, so a stored min or max of 0 or
		// less is converted as 1 rather than staying 0. normalizeMinimumPrices later lowers a min
		// equal to MILLS_PER_SPUR or LEGACY_MILLS_PER_SPUR to 1.
		state.setOrderSettings(new OrderSettings(orders.allowOrderCreation(), orders.allowOrderCancellation(), orders.allowPartialFulfillment(),
			orders.allowSelfFill(), orders.requireEscrowUpfront(), orders.refundEscrowOnCancel(), orders.refundEscrowOnExpire(), orders.maxActiveOrdersPerPlayer(),
			SpurMoney.toMills(Math.max(1L, orders.minUnitOfferSpur())), SpurMoney.toMills(Math.max(1L, orders.maxUnitOfferSpur())), orders.minDurationSeconds(),
			orders.defaultDurationSeconds(), orders.maxDurationSeconds(), orders.orderCreationFeeSpur(), orders.fulfillmentTaxPercent(),
			orders.whitelistMode(), orders.bannedItemIds(), orders.allowedItemIds()));
		AuctionSettings auctions = state.auctionSettings();
		state.setAuctionSettings(new AuctionSettings(auctions.allowListingCreation(), auctions.allowListingCancellation(), auctions.allowPartialPurchases(),
			auctions.allowExpiredListingAutoReturn(), auctions.allowSelfBuy(), auctions.maxActiveListingsPerPlayer(),
			SpurMoney.toMills(Math.max(1L, auctions.minUnitPriceSpur())), SpurMoney.toMills(Math.max(1L, auctions.maxUnitPriceSpur())),
			auctions.minDurationSeconds(), auctions.defaultDurationSeconds(), auctions.maxDurationSeconds(), auctions.listingCreationFeeSpur(),
			auctions.saleTaxPercent(), auctions.whitelistMode(), auctions.bannedItemIds(), auctions.allowedItemIds()));
		for (ServerSellItem item : new ArrayList<>(state.serverSellItems().values())) {
			// Running totals such as the payout counter are converted too, so they stay on the
			// same scale as the per-unit amounts that ServerSellService later adds to them.
			state.serverSellItems().put(item.id(), new ServerSellItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(),
				SpurMoney.toMills(item.basePayoutSpur()), SpurMoney.toMills(item.minPayoutSpur()), SpurMoney.toMills(item.maxPayoutSpur()),
				item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.sellLimit(), item.globalAcceptedQuantity(), SpurMoney.toMills(item.totalPayoutCounter())));
		}
		for (ServerShopItem item : new ArrayList<>(state.serverShopItems().values())) {
			state.serverShopItems().put(item.id(), new ServerShopItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(),
				SpurMoney.toMills(item.basePriceSpur()), SpurMoney.toMills(item.minPriceSpur()), SpurMoney.toMills(item.maxPriceSpur()),
				item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.purchaseLimit(), item.globalPurchaseCounter(), SpurMoney.toMills(item.revenueCounter())));
		}
		migrateExchangeStates(state);
		// With both flags set and the state marked dirty, a later call of either method returns at
		// its guard instead of converting again.
		state.setPricingUsesMills(true);
		// toMills already gives today's scale, so the micro upgrade must not scale these again.
		state.setPricingMicroMillsNormalized(true);
		state.markDirty();
		// Called after pricingUsesMills is set, so its guard passes here unless the min-price flag
		// was already set.
		normalizeMinimumPrices(state);
	}

	/**
	 * Scales mills-based values by 1,000 through scaleStoredMills. It skips data already
	 * normalized and data still in spur, which must first go through applyIfNeeded. Because
	 * applyIfNeeded sets the micro flag, the two methods never both scale the same data.
	 */
	public static void applyMicroMillsUpgradeIfNeeded(MarketWorldState state) {
		if (state.pricingMicroMillsNormalized() || !state.pricingUsesMills()) {
			return;
		}
		for (Listing listing : new ArrayList<>(state.listings().values())) {
			state.listings().put(listing.id(), new Listing(listing.id(), listing.sellerId(), listing.itemKey(), listing.displayStack(), listing.originalQuantity(),
				listing.remainingQuantity(), scaleStoredMills(listing.unitPriceSpur()), listing.createdAt(), listing.expiresAt(), listing.status(), listing.saleCount()));
		}
		for (Order order : new ArrayList<>(state.orders().values())) {
			state.orders().put(order.id(), new Order(order.id(), order.buyerId(), order.itemKey(), order.displayStack(), order.originalQuantity(),
				order.remainingQuantity(), scaleStoredMills(order.unitOfferSpur()), scaleStoredMills(order.escrowRemainingSpur()), order.createdAt(), order.expiresAt(), order.status()));
		}
		OrderSettings orders = state.orderSettings();
		// Unlike applyIfNeeded, no floor of 1 is applied here. A min of 0 stays 0 until
		// normalizeMinimumPrices lifts the min to 1 and the max to at least the min.
		state.setOrderSettings(new OrderSettings(orders.allowOrderCreation(), orders.allowOrderCancellation(), orders.allowPartialFulfillment(),
			orders.allowSelfFill(), orders.requireEscrowUpfront(), orders.refundEscrowOnCancel(), orders.refundEscrowOnExpire(), orders.maxActiveOrdersPerPlayer(),
			scaleStoredMills(orders.minUnitOfferSpur()), scaleStoredMills(orders.maxUnitOfferSpur()), orders.minDurationSeconds(),
			orders.defaultDurationSeconds(), orders.maxDurationSeconds(), orders.orderCreationFeeSpur(), orders.fulfillmentTaxPercent(),
			orders.whitelistMode(), orders.bannedItemIds(), orders.allowedItemIds()));
		AuctionSettings auctions = state.auctionSettings();
		state.setAuctionSettings(new AuctionSettings(auctions.allowListingCreation(), auctions.allowListingCancellation(), auctions.allowPartialPurchases(),
			auctions.allowExpiredListingAutoReturn(), auctions.allowSelfBuy(), auctions.maxActiveListingsPerPlayer(),
			scaleStoredMills(auctions.minUnitPriceSpur()), scaleStoredMills(auctions.maxUnitPriceSpur()),
			auctions.minDurationSeconds(), auctions.defaultDurationSeconds(), auctions.maxDurationSeconds(), auctions.listingCreationFeeSpur(),
			auctions.saleTaxPercent(), auctions.whitelistMode(), auctions.bannedItemIds(), auctions.allowedItemIds()));
		for (ServerSellItem item : new ArrayList<>(state.serverSellItems().values())) {
			state.serverSellItems().put(item.id(), new ServerSellItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(),
				scaleStoredMills(item.basePayoutSpur()), scaleStoredMills(item.minPayoutSpur()), scaleStoredMills(item.maxPayoutSpur()),
				item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.sellLimit(), item.globalAcceptedQuantity(), scaleStoredMills(item.totalPayoutCounter())));
		}
		for (ServerShopItem item : new ArrayList<>(state.serverShopItems().values())) {
			state.serverShopItems().put(item.id(), new ServerShopItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(),
				scaleStoredMills(item.basePriceSpur()), scaleStoredMills(item.minPriceSpur()), scaleStoredMills(item.maxPriceSpur()),
				item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.purchaseLimit(), item.globalPurchaseCounter(), scaleStoredMills(item.revenueCounter())));
		}
		// Ledger amounts, mailbox money, bank balances, accruals, demand revenue and candle prices
		// are rescaled here as well; applyIfNeeded does not touch them.
		migrateLedgerMicro(state);
		migrateMailboxMicro(state);
		migrateExchangeBankMicro(state);
		migrateDeferredMillsMicro(state);
		migrateOhlcvMicro(state);
		migrateExchangeStatesMicro(state);
		// Set only after every collection is rewritten, so an exception thrown earlier leaves the
		// flag false.
		state.setPricingMicroMillsNormalized(true);
		state.markDirty();
		normalizeMinimumPrices(state);
	}

	/**
	 * Applies once, guarded by its own flag, and only to mills-based data. For example, min 0 with
	 * max 0 becomes min 1 with max 1. Min 500 with max 200 keeps min 500 and raises max to 500,
	 * unless 500 equals one of the per-spur constants.
	 */
	public static void normalizeMinimumPrices(MarketWorldState state) {
		if (state.minPriceMillsNormalized() || !state.pricingUsesMills()) {
			return;
		}
		AuctionSettings auctions = state.auctionSettings();
		long auctionMin = normalizeMinBound(auctions.minUnitPriceSpur());
		// The max is raised to at least the normalized min, so the range can never be inverted.
		long auctionMax = Math.max(auctionMin, auctions.maxUnitPriceSpur());
		state.setAuctionSettings(new AuctionSettings(auctions.allowListingCreation(), auctions.allowListingCancellation(), auctions.allowPartialPurchases(),
			auctions.allowExpiredListingAutoReturn(), auctions.allowSelfBuy(), auctions.maxActiveListingsPerPlayer(),
			auctionMin, auctionMax, auctions.minDurationSeconds(), auctions.defaultDurationSeconds(), auctions.maxDurationSeconds(),
			auctions.listingCreationFeeSpur(), auctions.saleTaxPercent(), auctions.whitelistMode(), auctions.bannedItemIds(), auctions.allowedItemIds()));
		OrderSettings orders = state.orderSettings();
		long orderMin = normalizeMinBound(orders.minUnitOfferSpur());
		long orderMax = Math.max(orderMin, orders.maxUnitOfferSpur());
		state.setOrderSettings(new OrderSettings(orders.allowOrderCreation(), orders.allowOrderCancellation(), orders.allowPartialFulfillment(),
			orders.allowSelfFill(), orders.requireEscrowUpfront(), orders.refundEscrowOnCancel(), orders.refundEscrowOnExpire(), orders.maxActiveOrdersPerPlayer(),
			orderMin, orderMax, orders.minDurationSeconds(), orders.defaultDurationSeconds(), orders.maxDurationSeconds(),
			orders.orderCreationFeeSpur(), orders.fulfillmentTaxPercent(), orders.whitelistMode(), orders.bannedItemIds(), orders.allowedItemIds()));
		state.setMinPriceMillsNormalized(true);
		state.markDirty();
	}

	/**
	 * Returns 1 for a min that is zero, negative, or exactly one spur in the current or legacy
	 * mills scale; any other value is kept as it is.
	 */
	private static long normalizeMinBound(long currentMinMills) {
		if (currentMinMills <= 0L) {
			return 1L;
		}
		if (currentMinMills == SpurMoney.MILLS_PER_SPUR || currentMinMills == SpurMoney.LEGACY_MILLS_PER_SPUR) {
			return 1L;
		}
		return currentMinMills;
	}

	/**
	 * Multiplies a positive stored amount by 1,000, so 250 becomes 250,000. Zero and negative
	 * amounts are returned unchanged, so -5 stays -5 rather than becoming -5,000.
	 */
	private static long scaleStoredMills(long mills) {
		if (mills <= 0L) {
			return mills;
		}
		int factor = 1_000;
		try {
			// multiplyExact throws instead of wrapping, so any amount above 9,223,372,036,854,775
			// (Long.MAX_VALUE / 1,000) lands in the catch.
			return Math.multiplyExact(mills, factor);
		} catch (ArithmeticException ex) {
			// Overflow clamps to a fixed large value
			return 2305843009213693951L;
		}
	}

	/**
	 * Rescales the four money fields of each ledger entry. The quantity, ids, currency, result and
	 * note are copied as they are.
	 */
	private static void migrateLedgerMicro(MarketWorldState state) {
		for (LedgerEntry entry : new ArrayList<>(state.ledger().values())) {
			state.ledger().put(entry.id(), new LedgerEntry(
				entry.id(),
				entry.timestamp(),
				entry.primaryPlayerId(),
				entry.secondaryPlayerId(),
				entry.system(),
				entry.actionType(),
				entry.itemId(),
				entry.quantity(),
				scaleStoredMills(entry.unitSpurValue()),
				scaleStoredMills(entry.grossSpurValue()),
				scaleStoredMills(entry.taxOrFeeSpurValue()),
				scaleStoredMills(entry.netSpurValue()),
				entry.currency(),
				entry.result(),
				entry.note()
			));
		}
	}

	/**
	 * Only the money amount of each mailbox entry is rescaled; item stacks are copied unchanged.
	 */
	private static void migrateMailboxMicro(MarketWorldState state) {
		for (MailboxEntry entry : new ArrayList<>(state.mailbox().values())) {
			state.mailbox().put(entry.id(), new MailboxEntry(
				entry.id(),
				entry.playerId(),
				entry.type(),
				entry.status(),
				entry.itemStack(),
				scaleStoredMills(entry.moneyAmountSpur()),
				entry.source(),
				entry.createdAt()
			));
		}
	}

	/**
	 * Rescales every per-player bank balance. Keys are reused, so the map's size does not change.
	 */
	private static void migrateExchangeBankMicro(MarketWorldState state) {
		for (Map.Entry<UUID, Long> entry : new ArrayList<>(state.exchangeBankMills().entrySet())) {
			state.exchangeBankMills().put(entry.getKey(), scaleStoredMills(entry.getValue()));
		}
	}

	/**
	 * Scales two string-keyed running sums the same way as the balances.
	 */
	private static void migrateDeferredMillsMicro(MarketWorldState state) {
		for (Map.Entry<String, Long> entry : new ArrayList<>(state.exchangeDeferredAccruedMills().entrySet())) {
			state.exchangeDeferredAccruedMills().put(entry.getKey(), scaleStoredMills(entry.getValue()));
		}
		for (Map.Entry<String, Long> entry : new ArrayList<>(state.exchangeWindowDemandRevenueMills().entrySet())) {
			state.exchangeWindowDemandRevenueMills().put(entry.getKey(), scaleStoredMills(entry.getValue()));
		}
	}

	private static void migrateOhlcvMicro(MarketWorldState state) {
		for (Map.Entry<String, List<ExchangeOhlcvCandle>> entry : new ArrayList<>(state.exchangeOhlcvCandles().entrySet())) {
			// Builds a fresh list for each key and puts it back in place of the old list. Open,
			// high, low and close are scaled, but volume is not.
			List<ExchangeOhlcvCandle> migrated = new ArrayList<>();
			for (ExchangeOhlcvCandle candle : entry.getValue()) {
				migrated.add(new ExchangeOhlcvCandle(
					candle.timestamp(),
					candle.symbol(),
					candle.seriesKind(),
					scaleStoredMills(candle.openMills()),
					scaleStoredMills(candle.highMills()),
					scaleStoredMills(candle.lowMills()),
					scaleStoredMills(candle.closeMills()),
					candle.volumeQty()
				));
			}
			state.exchangeOhlcvCandles().put(entry.getKey(), migrated);
		}
	}

	/**
	 * Called only from applyIfNeeded. Prices and the lifetime payout and spend totals go through
	 * toMills, while stock quantities, pricing parameters and window counters are copied. Each
	 * entry is stored back under its itemId.
	 */
	private static void migrateExchangeStates(MarketWorldState state) {
		for (CentralExchangeItemState item : new ArrayList<>(state.exchangeStates().values())) {
			state.exchangeStates().put(item.itemId(), new CentralExchangeItemState(
				item.itemId(),
				item.displayStack(),
				SpurMoney.toMills(item.basePriceSpur()),
				SpurMoney.toMills(item.minPriceSpur()),
				SpurMoney.toMills(item.maxPriceSpur()),
				SpurMoney.toMills(item.currentPriceSpur()),
				item.signedCentralQuantity(),
				item.totalSuppliedLifetime(),
				item.totalDemandedLifetime(),
				item.recentSupplied(),
				item.recentDemanded(),
				item.totalSyntheticQuantityLifetime(),
				SpurMoney.toMills(item.totalPayoutSpur()),
				SpurMoney.toMills(item.totalDemandSpendSpur()),
				item.targetStock(),
				item.sensitivity(),
				item.maxChangePerUpdate(),
				item.smoothingFactor(),
				item.buyEnabled(),
				item.sellEnabled(),
				item.allowNegativeStock(),
				item.negativeStockLimit(),
				item.lastUpdatedAt(),
				item.pricingSettings(),
				item.enabled(),
				item.priceMode(),
				item.priceDeltaOrPercent(),
				item.volatilityWeight(),
				item.windowPlayerDemand(),
				item.windowSyntheticDemand(),
				item.windowSyntheticSupply(),
				item.lastSyntheticNoiseSide(),
				item.catalogKind()
			));
		}
	}

	/**
	 * Covers the same fields as migrateExchangeStates but uses scaleStoredMills, so non-positive
	 * values stay as they are.
	 */
	private static void migrateExchangeStatesMicro(MarketWorldState state) {
		for (CentralExchangeItemState item : new ArrayList<>(state.exchangeStates().values())) {
			state.exchangeStates().put(item.itemId(), new CentralExchangeItemState(
				item.itemId(),
				item.displayStack(),
				scaleStoredMills(item.basePriceSpur()),
				scaleStoredMills(item.minPriceSpur()),
				scaleStoredMills(item.maxPriceSpur()),
				scaleStoredMills(item.currentPriceSpur()),
				item.signedCentralQuantity(),
				item.totalSuppliedLifetime(),
				item.totalDemandedLifetime(),
				item.recentSupplied(),
				item.recentDemanded(),
				item.totalSyntheticQuantityLifetime(),
				scaleStoredMills(item.totalPayoutSpur()),
				scaleStoredMills(item.totalDemandSpendSpur()),
				item.targetStock(),
				item.sensitivity(),
				item.maxChangePerUpdate(),
				item.smoothingFactor(),
				item.buyEnabled(),
				item.sellEnabled(),
				item.allowNegativeStock(),
				item.negativeStockLimit(),
				item.lastUpdatedAt(),
				item.pricingSettings(),
				item.enabled(),
				item.priceMode(),
				item.priceDeltaOrPercent(),
				item.volatilityWeight(),
				item.windowPlayerDemand(),
				item.windowSyntheticDemand(),
				item.windowSyntheticSupply(),
				item.lastSyntheticNoiseSide(),
				item.catalogKind()
			));
		}
	}
}
