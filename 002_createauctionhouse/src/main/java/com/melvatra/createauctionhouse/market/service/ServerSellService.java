/*
 * Pays players at a fixed per-item rate for items sold to the server. Both public methods run the
 * same gates in order: the feature flag, the item lookup, the ServerMarketAccess permission check,
 * the item's enabled flag, a positive quantity and the global sell limit. They then deliver the
 * payout to the player's mailbox, save the item with raised counters and write a ledger entry.
 * sell takes the items out of the inventory first, while payoutAfterRemoval expects the caller to
 * have done so.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.ServerSellRepository;

import net.minecraft.server.level.ServerPlayer;

public final class ServerSellService {
	private final FeatureConfigService featureConfigService;
	private final ServerSellRepository serverSellRepository;
	private final ExchangeBankService exchangeBankService;
	private final InventoryService inventoryService;
	private final MailboxService mailboxService;
	private final LedgerService ledgerService;

	public ServerSellService(FeatureConfigService featureConfigService, ServerSellRepository serverSellRepository, CurrencyService currencyService, ExchangeBankService exchangeBankService, InventoryService inventoryService, MailboxService mailboxService, LedgerService ledgerService) {
		this.featureConfigService = featureConfigService;
		this.serverSellRepository = serverSellRepository;
		this.exchangeBankService = exchangeBankService;
		this.inventoryService = inventoryService;
		this.mailboxService = mailboxService;
		this.ledgerService = ledgerService;
	}

	/**
	 * An unknown sellId throws MarketException from the lookup instead of returning a failed
	 * result. Every other rejection comes back as a MarketResult.
	 */
	public MarketResult sell(ServerPlayer player, String sellId, long quantity, String ignoredRoleId) {
		if (!featureConfigService.settings().serverSellEnabled()) {
			return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Server sell disabled");
		}
		ServerSellItem item = serverSellRepository.findById(sellId).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Sell item not found"));
		var access = ServerMarketAccess.checkPermission(player, item.permissionRequirement());
		if (access.code() != MarketErrorCode.OK) {
			return access;
		}
		if (!item.enabled()) {
			return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Sell item disabled");
		}
		MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
		// A sellLimit of zero or less means there is no global limit. Otherwise, with limit 100
		// and 90 already accepted, a quantity of 15 gives 105 and fails, while 10 passes.
		if (item.sellLimit() > 0L && item.globalAcceptedQuantity() + quantity > item.sellLimit()) {
			return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Server sell global limit reached");
		}
		// Every check above runs before this, so a rejected sale leaves the inventory untouched.
		// Items are removed before any money is delivered.
		if (!inventoryService.removeItem(player, item.itemKey(), quantity, "server_sell")) {
			return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
		}
		// The base payout is the only rate used; min and max payout play no part and are saved
		// unchanged. The stored field is read as mills per unit, and SpurMoney.multiplyMills turns
		// it and the quantity into the total.
		long unitMills = item.basePayoutSpur();
		long totalMills = SpurMoney.multiplyMills(unitMills, quantity);
		// Proceeds go to the mailbox as SALE_PROCEEDS rather than straight into a balance.
		mailboxService.deliverSpur(player.server, player.getUUID(), MailboxEntry.Type.SALE_PROCEEDS, totalMills, "server_sell", item.itemKey().itemId(), quantity, unitMills);
		// The saved copy raises the accepted quantity, which the limit check reads on the next
		// sale. It also raises the payout counter by the total just delivered.
		serverSellRepository.save(new ServerSellItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(), item.basePayoutSpur(), item.minPayoutSpur(), item.maxPayoutSpur(), item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.sellLimit(), item.globalAcceptedQuantity() + quantity, item.totalPayoutCounter() + totalMills));
		// There is no secondary player and no tax, so the fee is 0 and net equals gross.
		ledgerService.record(player.getUUID(), null, "server_sell", LedgerEntry.ActionType.SERVER_SELL_PAYOUT, item.itemKey().itemId(), quantity, unitMills, totalMills, 0L, totalMills, "OK", item.id());
		return MarketResult.ok("Server sell payout completed");
	}

	/**
	 * Follows the same flow as sell but never touches the inventory. The caller must take the
	 * items beforehand, since nothing here removes or verifies them.
	 */
	public MarketResult payoutAfterRemoval(ServerPlayer player, String sellId, long quantity) {
		if (!featureConfigService.settings().serverSellEnabled()) {
			return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Server sell disabled");
		}
		ServerSellItem item = serverSellRepository.findById(sellId).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Sell item not found"));
		var access = ServerMarketAccess.checkPermission(player, item.permissionRequirement());
		if (access.code() != MarketErrorCode.OK) {
			return access;
		}
		if (!item.enabled()) {
			return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Sell item disabled");
		}
		MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
		if (item.sellLimit() > 0L && item.globalAcceptedQuantity() + quantity > item.sellLimit()) {
			return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Server sell global limit reached");
		}
		// Payout, save and ledger record match sell step for step, so a change to one should be
		// mirrored in the other.
		long unitMills = item.basePayoutSpur();
		long totalMills = SpurMoney.multiplyMills(unitMills, quantity);
		mailboxService.deliverSpur(player.server, player.getUUID(), MailboxEntry.Type.SALE_PROCEEDS, totalMills, "server_sell", item.itemKey().itemId(), quantity, unitMills);
		serverSellRepository.save(new ServerSellItem(item.id(), item.itemKey(), item.displayStack(), item.displayName(), item.category(), item.basePayoutSpur(), item.minPayoutSpur(), item.maxPayoutSpur(), item.enabled(), item.roleRequirement(), item.permissionRequirement(), item.cooldownSeconds(), item.sellLimit(), item.globalAcceptedQuantity() + quantity, item.totalPayoutCounter() + totalMills));
		ledgerService.record(player.getUUID(), null, "server_sell", LedgerEntry.ActionType.SERVER_SELL_PAYOUT, item.itemKey().itemId(), quantity, unitMills, totalMills, 0L, totalMills, "OK", item.id());
		return MarketResult.ok("Server sell payout completed");
	}
}
