/*
 * Runs automated block trades against the server's sell and shop catalogs. On the sell side,
 * findEnabledSellMatch finds the enabled sell item for an inserted stack through an index keyed by
 * item id. sellFromBlock then credits the owner's bank with the payout minus tax, raises the
 * item's accepted and payout counters, writes a ledger entry and marks state dirty. On the buy
 * side, validateBuyConfig checks a block's settings, and buyForBlock charges price plus tax,
 * updates the shop item's counters and returns the items to deliver through a holder. The sell
 * index and the shop catalog are caches that are rebuilt lazily when the world state's revision
 * numbers change.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AutoBlockSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.platform.ItemKeyAdapter;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.ServerSellRepository;
import com.melvatra.createauctionhouse.market.repository.ServerShopRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AutoBlockTradeService {
    private final MarketWorldState state;
    private final FeatureConfigService featureConfigService;
    private final ServerSellRepository serverSellRepository;
    private final ServerShopRepository serverShopRepository;
    private final ExchangeBankService exchangeBankService;
    private final InventoryService inventoryService;
    private final LedgerService ledgerService;
    private final ItemKeyAdapter itemKeyAdapter;
    private final PersistenceService persistenceService;

    /**
     * Maps an item id to the ids of enabled sell items with that item id. It holds unmodifiable
     * lists and is replaced as a whole on each rebuild.
     */
    private Map<String, List<String>> enabledSellIdsByItemId = Map.of();
    /**
     * Revision the index was built from. It starts at -1 so the first lookup rebuilds unless the
     * state also reports -1.
     */
    private long sellIndexRevision = -1L;
    private List<ServerShopItem> enabledShopCatalogCache = List.of();
    private long shopCatalogCacheRevision = -1L;

    public AutoBlockTradeService(
            MarketWorldState state,
            FeatureConfigService featureConfigService,
            ServerSellRepository serverSellRepository,
            ServerShopRepository serverShopRepository,
            ExchangeBankService exchangeBankService,
            InventoryService inventoryService,
            LedgerService ledgerService,
            ItemKeyAdapter itemKeyAdapter,
            PersistenceService persistenceService
    ) {
        this.state = state;
        this.featureConfigService = featureConfigService;
        this.serverSellRepository = serverSellRepository;
        this.serverShopRepository = serverShopRepository;
        this.exchangeBankService = exchangeBankService;
        this.inventoryService = inventoryService;
        this.ledgerService = ledgerService;
        this.itemKeyAdapter = itemKeyAdapter;
        this.persistenceService = persistenceService;
    }

    public AutoBlockSettings settings() {
        return state.autoBlockSettings();
    }

    /**
     * Needs both the block-specific switch and the general server sell feature to be on.
     */
    public boolean isSellBlockEnabled() {
        return settings().sellBlockEnabled() && featureConfigService.settings().serverSellEnabled();
    }

    public boolean isBuyBlockEnabled() {
        return settings().buyBlockEnabled() && featureConfigService.settings().serverShopEnabled();
    }

    /**
     * The index narrows candidates by item id only, and itemKeyAdapter.matches does the full key
     * comparison. When several sell items match, the first in the list wins, and list order
     * follows iteration of state.serverSellItems().
     */
    public Optional<ServerSellItem> findEnabledSellMatch(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        if (!isSellBlockEnabled()) {
            return Optional.empty();
        }
        ensureSellIndex();
        MarketItemKey normalized = itemKeyAdapter.normalize(stack);
        List<String> candidateIds = enabledSellIdsByItemId.get(normalized.itemId());
        if (candidateIds == null || candidateIds.isEmpty()) {
            return Optional.empty();
        }
        for (String sellId : candidateIds) {
            ServerSellItem item = state.serverSellItems().get(sellId);
            // The enabled flag is re-checked on the live item, and a null item is skipped, because
            // the index reflects the state as of its last rebuild.
            if (item != null && item.enabled() && itemKeyAdapter.matches(item.itemKey(), stack)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }

    public boolean canAcceptSellInsert(ItemStack stack) {
        return findEnabledSellMatch(stack).isPresent();
    }

    public Optional<ServerShopItem> findEnabledShopItem(String shopId) {
        if (shopId == null || shopId.isBlank()) {
            return Optional.empty();
        }
        if (!isBuyBlockEnabled()) {
            return Optional.empty();
        }
        ServerShopItem item = serverShopRepository.findById(shopId).orElse(null);
        if (item == null || !item.enabled()) {
            return Optional.empty();
        }
        return Optional.of(item);
    }

    /**
     * Returns the cached unmodifiable list, so callers share it but cannot change it.
     */
    public List<ServerShopItem> enabledShopCatalog() {
        if (!isBuyBlockEnabled()) {
            return List.of();
        }
        ensureShopCatalogCache();
        return enabledShopCatalogCache;
    }

    // Rebuilds the item id -> enabled sell ids index when the sell match revision changes.
    private void ensureSellIndex() {
        long revision = state.serverSellMatchRevision();
        if (revision == sellIndexRevision) {
            return;
        }
        Map<String, List<String>> next = new HashMap<>();
        for (ServerSellItem item : state.serverSellItems().values()) {
            if (!item.enabled()) {
                continue;
            }
            String itemId = item.itemKey().itemId();
            next.computeIfAbsent(itemId, ignored -> new ArrayList<>()).add(item.id());
        }
        // The working lists are copied into unmodifiable lists before publishing. The map itself
        // is a plain HashMap but never leaves this class.
        Map<String, List<String>> frozen = HashMap.newHashMap(next.size());
        for (Map.Entry<String, List<String>> entry : next.entrySet()) {
            frozen.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        this.enabledSellIdsByItemId = frozen;
        this.sellIndexRevision = revision;
    }

    private void ensureShopCatalogCache() {
        long revision = state.serverShopCatalogRevision();
        if (revision == shopCatalogCacheRevision) {
            return;
        }
        List<ServerShopItem> out = new ArrayList<>();
        for (ServerShopItem item : state.serverShopItems().values()) {
            if (item.enabled()) {
                out.add(item);
            }
        }
        // The revision is stored only after the new list is in place, so a rebuild that throws is
        // retried on the next call.
        this.enabledShopCatalogCache = List.copyOf(out);
        this.shopCatalogCacheRevision = revision;
    }

    /**
     * Checks run in order (feature, shop id, item present and enabled, interval, quantity,
     * cutoff), and the first failure is returned. Bounds are inclusive. For example, with min 20
     * and max 1200, an interval of 10 fails and 20 passes.
     */
    public MarketResult validateBuyConfig(String shopId, int intervalTicks, long quantity, long moneyCutoffMills) {
        AutoBlockSettings cfg = settings();
        if (!isBuyBlockEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Automated buy blocks disabled");
        }
        if (shopId == null || shopId.isBlank()) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Select a shop item");
        }
        ServerShopItem item = serverShopRepository.findById(shopId).orElse(null);
        if (item == null || !item.enabled()) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "Shop item unavailable");
        }
        if (intervalTicks < cfg.buyMinIntervalTicks() || intervalTicks > cfg.buyMaxIntervalTicks()) {
            return MarketResult.fail(
                    MarketErrorCode.CONFIG_INVALID,
                    "Interval must be " + cfg.buyMinIntervalTicks() + "-" + cfg.buyMaxIntervalTicks() + " ticks"
            );
        }
        if (quantity <= 0L || quantity > cfg.buyMaxQuantityPerCycle()) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Quantity must be 1-" + cfg.buyMaxQuantityPerCycle());
        }
        if (moneyCutoffMills < 0L) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Money cutoff must be zero or greater");
        }
        return MarketResult.ok("OK");
    }

    public boolean canAfford(MinecraftServer server, UUID ownerId, long mills) {
        return exchangeBankService.canAfford(server, ownerId, mills);
    }

    /**
     * Disabled features and disabled items return failure results, while an unknown sell id throws
     * MarketException from orElseThrow.
     */
    public MarketResult sellFromBlock(MinecraftServer server, UUID ownerId, String sellId, long quantity) {
        if (!isSellBlockEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Automated sell blocks disabled");
        }
        if (ownerId == null) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Sell block has no owner");
        }
        ServerSellItem item = serverSellRepository.findById(sellId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Sell item not found"));
        if (!item.enabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Sell item disabled");
        }
        MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
        // Queued quantities are not counted here, because the batch service already counts them at
        // enqueue. Example: limit 100, 95 accepted, quantity 10 fails, while quantity 5 passes.
        if (item.sellLimit() > 0 && item.globalAcceptedQuantity() + quantity > item.sellLimit()) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Server sell global limit reached");
        }
        // basePayoutSpur is used as the per-unit amount in mills. Gross is unit times quantity,
        // and net is gross minus tax. For example, unit 500 and quantity 4 give gross 2000, and a
        // tax of 200 leaves 1800 credited.
        long unitMills = item.basePayoutSpur();
        long grossMills = SpurMoney.multiplyMills(unitMills, quantity);
        int taxPercent = settings().sellTaxPercent();
        long taxMills = MarketMath.percentOf(grossMills, taxPercent);
        long netMills = MarketMath.subtract(grossMills, taxMills);
        // The credit happens before the item save and the ledger write, so an exception thrown
        // after this point leaves the owner credited.
        exchangeBankService.credit(server, ownerId, netMills);
        // The record is immutable, so a copy replaces the stored item. Only the accepted quantity
        // and the payout counter, which grows by net rather than gross, change.
        serverSellRepository.save(new ServerSellItem(
                item.id(),
                item.itemKey(),
                item.displayStack(),
                item.displayName(),
                item.category(),
                item.basePayoutSpur(),
                item.minPayoutSpur(),
                item.maxPayoutSpur(),
                item.enabled(),
                item.roleRequirement(),
                item.permissionRequirement(),
                item.cooldownSeconds(),
                item.sellLimit(),
                item.globalAcceptedQuantity() + quantity,
                item.totalPayoutCounter() + netMills
        ));
        ledgerService.record(
                ownerId,
                null,
                "server_sell_block",
                LedgerEntry.ActionType.SERVER_SELL_BLOCK_PAYOUT,
                item.itemKey().itemId(),
                quantity,
                unitMills,
                grossMills,
                taxMills,
                netMills,
                "OK",
                item.id()
        );
        persistenceService.markDirty();
        return MarketResult.ok("Sell block payout completed");
    }

    /**
     * Mutable out-parameter that lets buyForBlock return execution details alongside the
     * MarketResult. It is only assigned on success.
     */
    public static final class BuyExecutionHolder {
        public BuyExecution value;
    }

    public record BuyExecution(
            StoredItemStack delivery,
            long grossMills,
            long taxMills,
            long totalChargeMills
    ) {}

    public MarketResult buyForBlock(MinecraftServer server, UUID ownerId, String shopId, long quantity, BuyExecutionHolder out) {
        if (!isBuyBlockEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Automated buy blocks disabled");
        }
        if (ownerId == null) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Buy block has no owner");
        }
        AutoBlockSettings cfg = settings();
        // With the setting on, an owner who is not in the server's player list blocks the
        // purchase.
        if (cfg.buyRequireOwnerOnline() && server.getPlayerList().getPlayer(ownerId) == null) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Owner must be online");
        }
        ServerShopItem item = serverShopRepository.findById(shopId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Shop item not found"));
        if (!item.enabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Shop item disabled");
        }
        MarketMath.positive(quantity, MarketErrorCode.INVALID_QUANTITY);
        if (quantity > cfg.buyMaxQuantityPerCycle()) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Quantity exceeds per-cycle max");
        }
        // A purchaseLimit of zero or less means no global cap. Otherwise, the counter plus this
        // quantity must stay within the limit.
        if (item.purchaseLimit() > 0 && item.globalPurchaseCounter() + quantity > item.purchaseLimit()) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Server shop global limit reached");
        }
        long unitMills = item.basePriceSpur();
        // Gross comes from MarketPricing.escrowMills, and tax is a percentage of gross added on
        // top. For example, gross 1000 with a tax of 50 gives a total charge of 1050.
        long grossMills = MarketPricing.escrowMills(unitMills, quantity);
        long taxMills = MarketMath.percentOf(grossMills, cfg.buyTaxPercent());
        long totalCharge = MarketMath.add(grossMills, taxMills);
        // Affordability is checked before the withdrawal, so a shortfall returns without changing
        // any state.
        if (!exchangeBankService.canAfford(server, ownerId, totalCharge)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        exchangeBankService.withdraw(server, ownerId, totalCharge, "server_shop_block_buy");
        // The delivery is the shop item's display stack with its count set to quantity. Nothing is
        // placed in an inventory here, and the caller receives the stack through out.
        StoredItemStack delivery = inventoryService.withCount(item.displayStack(), quantity);
        // revenueCounter grows by the full charge including tax, while the purchase counter grows
        // by quantity.
        serverShopRepository.save(new ServerShopItem(
                item.id(),
                item.itemKey(),
                item.displayStack(),
                item.displayName(),
                item.category(),
                item.basePriceSpur(),
                item.minPriceSpur(),
                item.maxPriceSpur(),
                item.enabled(),
                item.roleRequirement(),
                item.permissionRequirement(),
                item.cooldownSeconds(),
                item.purchaseLimit(),
                item.globalPurchaseCounter() + quantity,
                item.revenueCounter() + totalCharge
        ));
        ledgerService.record(
                ownerId,
                null,
                "server_shop_block",
                LedgerEntry.ActionType.SERVER_SHOP_BLOCK_PURCHASE,
                item.itemKey().itemId(),
                quantity,
                unitMills,
                grossMills,
                taxMills,
                totalCharge,
                "OK",
                item.id()
        );
        persistenceService.markDirty();
        // out may be null when the caller needs only the result. On success, it receives the
        // delivery and the three charge amounts.
        if (out != null) {
            out.value = new BuyExecution(delivery, grossMills, taxMills, totalCharge);
        }
        return MarketResult.ok("Buy block purchase completed");
    }
}
