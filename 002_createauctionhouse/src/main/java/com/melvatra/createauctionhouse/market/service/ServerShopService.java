/*
 * Carries out a player's purchase of a quantity of a server-run shop item. buy runs its checks in
 * a fixed order: feature switch, item lookup, permission, the item's enabled flag, quantity,
 * global purchase limit, then funds. Only after all of them pass does it withdraw Spur from the
 * exchange bank, so a refused purchase returns before any money moves. The bought stack then goes
 * to the player's mailbox, the item is saved again with raised counters, and a ledger entry
 * records the sale.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.ServerShopRepository;

import net.minecraft.server.level.ServerPlayer;

public final class ServerShopService {
    private final FeatureConfigService featureConfigService;
    private final ServerShopRepository serverShopRepository;
    private final ExchangeBankService exchangeBankService;
    private final InventoryService inventoryService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;

    public ServerShopService(FeatureConfigService featureConfigService,
                             ServerShopRepository serverShopRepository,
                             CurrencyService currencyService,
                             ExchangeBankService exchangeBankService,
                             InventoryService inventoryService,
                             MailboxService mailboxService,
                             LedgerService ledgerService) {
        this.featureConfigService = featureConfigService;
        this.serverShopRepository = serverShopRepository;
        this.exchangeBankService = exchangeBankService;
        this.inventoryService = inventoryService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    /**
     * Refusals come back as a failed MarketResult. An unknown shop id instead throws
     * MarketException with NOT_FOUND, so callers must handle both.
     */
    public MarketResult buy(ServerPlayer player, String shopId, long quantity, String ignoredRoleId) {
        if (!featureConfigService.settings().serverShopEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Server shop disabled");
        }
        ServerShopItem item = serverShopRepository.findById(shopId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Shop item not found"));
        MarketResult access = ServerMarketAccess.checkPermission(player, item.permissionRequirement());
        // Any non-OK permission result is passed back to the caller unchanged.
        if (access.code() != MarketErrorCode.OK) return access;
        if (!item.enabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Shop item disabled");
        }
        MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
        // A limit of zero or less means there is no global cap. With limit 100 and counter 95,
        // quantity 5 passes (reaching 100) but 6 is refused (101).
        if (item.purchaseLimit() > 0 && (item.globalPurchaseCounter() + quantity) > item.purchaseLimit()) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Server shop global purchase limit reached");
        }

        // The item's base price is used as the unit price. The total for the whole quantity comes
        // from MarketPricing, and that total is what is checked, withdrawn and logged.
        long unitMills = item.basePriceSpur();
        long totalMills = MarketPricing.escrowMills(unitMills, quantity);
        if (!exchangeBankService.canAfford(player, totalMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        exchangeBankService.withdraw(player, totalMills, "server_shop_buy");
        // The delivered stack is the display stack with its count set to the bought quantity. It
        // is sent through the mailbox rather than placed in the inventory.
        StoredItemStack delivery = inventoryService.withCount(item.displayStack(), quantity);
        mailboxService.deliverItem(player.server, player.getUUID(), MailboxEntry.Type.FAILED_DELIVERY_RECOVERY, delivery, "server_shop_buy");

        // ServerShopItem is rebuilt with every field copied except the two counters: purchases
        // grow by quantity and revenue grows by the withdrawn total.
        serverShopRepository.save(new ServerShopItem(
                item.id(), item.itemKey(), item.displayStack(), item.displayName(),
                item.category(), item.basePriceSpur(), item.minPriceSpur(), item.maxPriceSpur(),
                item.enabled(), item.roleRequirement(), item.permissionRequirement(),
                item.cooldownSeconds(), item.purchaseLimit(),
                item.globalPurchaseCounter() + quantity,
                item.revenueCounter() + totalMills
        ));

        ledgerService.record(player.getUUID(), null, "server_shop", LedgerEntry.ActionType.SERVER_SHOP_PURCHASE,
                item.itemKey().itemId(), quantity, unitMills, totalMills, 0L, totalMills, "OK", item.id());
        return MarketResult.ok("Server shop purchase completed");
    }
}
