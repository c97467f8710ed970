/*
 * Runs player and admin trades against the central exchange, where each item keeps a signed
 * central quantity: supply raises it and pays the player, demand lowers it and charges the
 * player's exchange bank balance, and an automation rollback undoes a demand. A player trade goes
 * through the same steps each time: the trade policy decides, the item state is loaded, a unit
 * price is taken at the quantity the trade will leave, items or money move, and the repriced state
 * is saved. After that come snapshots and OHLCV activity, player profile totals and a ledger
 * entry. Prices come from the settings service's pricing stock together with the dynamic-pricing
 * sensitivity.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeConfigRepository;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeStateRepository;
import com.melvatra.createauctionhouse.market.repository.PlayerProfileRepository;

import net.minecraft.server.level.ServerPlayer;

public final class CentralExchangeService {
    private final FeatureConfigService featureConfigService;
    private final CentralExchangeConfigRepository configRepository;
    private final CentralExchangeStateRepository stateRepository;
    private final CentralExchangePricingService pricingService;
    private final DynamicPricingConfigService dynamicPricingConfigService;
    private final ExchangeBankService exchangeBankService;
    private final CentralExchangeSnapshotService snapshotService;
    private final ExchangeOhlcvService exchangeOhlcvService;
    private final CentralExchangeDeferredPayoutService deferredPayoutService;
    private final CentralExchangeSettingsService centralExchangeSettingsService;
    private final PlayerProfileRepository playerProfileRepository;
    private final CurrencyService currencyService;
    private final InventoryService inventoryService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;
    private final CentralExchangeTradePolicy tradePolicy;

    public CentralExchangeService(FeatureConfigService featureConfigService, CentralExchangeConfigRepository configRepository, CentralExchangeStateRepository stateRepository, CentralExchangePricingService pricingService, DynamicPricingConfigService dynamicPricingConfigService, ExchangeBankService exchangeBankService, CentralExchangeSnapshotService snapshotService, ExchangeOhlcvService exchangeOhlcvService, CentralExchangeDeferredPayoutService deferredPayoutService, CentralExchangeSettingsService centralExchangeSettingsService, PlayerProfileRepository playerProfileRepository, CurrencyService currencyService, InventoryService inventoryService, MailboxService mailboxService, LedgerService ledgerService, CentralExchangeTradePolicy tradePolicy) {
        this.featureConfigService = featureConfigService;
        this.configRepository = configRepository;
        this.stateRepository = stateRepository;
        this.pricingService = pricingService;
        this.dynamicPricingConfigService = dynamicPricingConfigService;
        this.exchangeBankService = exchangeBankService;
        this.snapshotService = snapshotService;
        this.exchangeOhlcvService = exchangeOhlcvService;
        this.deferredPayoutService = deferredPayoutService;
        this.centralExchangeSettingsService = centralExchangeSettingsService;
        this.playerProfileRepository = playerProfileRepository;
        this.currencyService = currencyService;
        this.inventoryService = inventoryService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
        this.tradePolicy = tradePolicy;
    }

    /**
     * Leaves payoutQuoteMills at 0, so the payout is computed from the unit price.
     */
    public MarketResult supply(ServerPlayer player, String itemId, long quantity) {
        return this.supply(player, itemId, quantity, 0L);
    }

    /**
     * Skips both the inventory check and the removal, and presents the trade to the policy as
     * NODE_CONTRACT rather than MANUAL_INSTANT.
     */
    public MarketResult supplyDeposited(ServerPlayer player, String itemId, long quantity) {
        return this.supply(player, itemId, quantity, 0L, true);
    }

    /**
     * A positive payoutQuoteMills replaces the computed payout, but the price still moves by the
     * unit price at the new quantity.
     */
    public MarketResult supply(ServerPlayer player, String itemId, long quantity, long payoutQuoteMills) {
        return this.supply(player, itemId, quantity, payoutQuoteMills, false);
    }

    private MarketResult supply(ServerPlayer player, String itemId, long quantity, long payoutQuoteMills, boolean skipInventoryRemoval) {
        CentralExchangeTradePolicy.TradeSource source = skipInventoryRemoval ? CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT : CentralExchangeTradePolicy.TradeSource.MANUAL_INSTANT;
        // The policy check runs before the item lookup, so a refusal returns its own result even
        // for an unknown item. Once the trade is allowed, requireItem may still throw NOT_FOUND.
        CentralExchangeTradePolicy.TradeDecision decision = this.tradePolicy.canSupply(player, itemId, quantity, source);
        if (!decision.allowed()) {
            return decision.toResult();
        }
        CentralExchangeItemState state = this.requireItem(itemId);
        // SU catalog items are virtual, so there are no inventory items to take for them. The same
        // is true when the caller asked to skip removal.
        boolean virtualSu = state.catalogKind() == ExchangeCatalogKind.SU;
        if (!virtualSu && !skipInventoryRemoval) {
            MarketItemKey key = new MarketItemKey(itemId, "EXACT", "");
            // Checking first means a shortfall fails before anything changes. A false from
            // removeItem fails the same way, and at that point neither state nor money has been
            // touched.
            if (!this.inventoryService.hasItem(player, key, quantity)) {
                return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
            }
            if (!this.inventoryService.removeItem(player, key, quantity, "exchange_supply")) {
                return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
            }
        }
        // Supplied units are priced at the level after the supply. For example, a signed quantity
        // of 10 with a supply of 5 is priced at 15.
        long signedQuantity = state.signedCentralQuantity() + quantity;
        long unitMills = this.unitMills(state, signedQuantity);
        long payoutMills = CentralExchangeService.resolveSupplyPayoutMills(payoutQuoteMills, unitMills, quantity);
        // The whole-Spur value feeds only the state's payout totals and the trade volume; the
        // player is paid the exact mills amount.
        long payoutWhole = CentralExchangePricingService.wholeSpurFromMills(payoutMills);
        CentralExchangeItemState updated = this.updateState(state, signedQuantity, quantity, 0L, payoutWhole, 0L);
        // State is saved before the player is paid, so the new quantity and price stand even if a
        // payout is zero.
        this.stateRepository.save(updated);
        // A zero payout pays nothing. Otherwise the mills are either accrued for later payment by
        // the deferred service or sent straight away as SALE_PROCEEDS mail, never both.
        if (payoutMills > 0L) {
            if (this.deferredPayoutService.deferredEnabled()) {
                this.deferredPayoutService.accrueSupply(itemId, player.getUUID(), quantity, payoutMills);
            } else {
                this.mailboxService.deliverSpur(player.server, player.getUUID(), MailboxEntry.Type.SALE_PROCEEDS, payoutMills, "exchange_supply", itemId, quantity, unitMills);
            }
        }
        this.recordTradeActivity(updated, quantity, 0L, payoutWhole);
        this.updateProfile(player, quantity, 0L);
        // The ledger records the final payout mills, which can be the quoted amount rather than
        // unitMills × quantity.
        this.ledgerService.record(player.getUUID(), null, "exchange", LedgerEntry.ActionType.EXCHANGE_SUPPLIED, itemId, quantity, unitMills, payoutMills, 0L, payoutMills, "OK", "supply");
        return MarketResult.ok("Central Exchange supply completed");
    }

    /**
     * Moves the item's quantity and price as a real supply would, but takes no items, pays no one
     * and writes no profile or ledger entry. Checks run in order: feature enabled, item exists
     * (this throws if it does not), item enabled, then quantity positive.
     */
    public MarketResult adminSimulateSupply(String itemId, long quantity) {
        if (!this.featureConfigService.settings().centralExchangeEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Exchange disabled");
        }
        CentralExchangeItemState state = this.requireItem(itemId);
        if (!state.enabled()) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Exchange item disabled");
        }
        if (quantity <= 0L) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        }
        long signedQuantity = state.signedCentralQuantity() + quantity;
        CentralExchangeItemState updated = this.updateState(state, signedQuantity, quantity, 0L, 0L, 0L);
        this.stateRepository.save(updated);
        this.recordTradeActivity(updated, quantity, 0L, 0L);
        return MarketResult.ok("Simulated supply x" + quantity);
    }

    /**
     * Mirrors adminSimulateSupply, lowering the signed quantity. No money is charged, and the
     * payout and spend totals get 0.
     */
    public MarketResult adminSimulateDemand(String itemId, long quantity) {
        if (!this.featureConfigService.settings().centralExchangeEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Exchange disabled");
        }
        CentralExchangeItemState state = this.requireItem(itemId);
        if (!state.enabled()) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Exchange item disabled");
        }
        if (quantity <= 0L) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        }
        long signedQuantity = state.signedCentralQuantity() - quantity;
        CentralExchangeItemState updated = this.updateState(state, signedQuantity, 0L, quantity, 0L, 0L);
        this.stateRepository.save(updated);
        this.recordTradeActivity(updated, 0L, quantity, 0L);
        return MarketResult.ok("Simulated demand x" + quantity);
    }

    public MarketResult demand(ServerPlayer player, String itemId, long quantity) {
        return this.demand(player, itemId, quantity, 0L);
    }

    /**
     * Uses the NODE_CONTRACT source. It also sends no mailbox delivery, so the caller is
     * responsible for the items.
     */
    public MarketResult demandForAutomation(ServerPlayer player, String itemId, long quantity) {
        return this.demand(player, itemId, quantity, 0L, true);
    }

    /**
     * Undoes an automation demand by putting the quantity back and refunding at the price quoted
     * for the current post-demand stock level. That price can differ from what was originally charged if the
     * market moved in between.
     */
    public MarketResult reverseAutomationDemand(ServerPlayer player, String itemId, long quantity) {
        // Runs no trade policy or feature check; only the quantity and the item's existence are
        // checked.
        if (quantity <= 0L) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Nothing to reverse");
        }
        CentralExchangeItemState state = this.requireItem(itemId);
        long signedQuantity = state.signedCentralQuantity() + quantity;
        // The price is read at the current signed quantity, which is the level this demand was
        // priced at if nothing has traded since. The refund is always unitMills × quantity,
        // whatever cost override the original demand used.
        long unitMills = this.unitMills(state, state.signedCentralQuantity());
        long refundMills = SpurMoney.multiplyMills(unitMills, quantity);
        long refundWhole = CentralExchangePricingService.wholeSpurFromMills(refundMills);
        // Negative demanded and spend deltas take the item's running totals back down by the
        // reversed amounts.
        CentralExchangeItemState updated = this.updateState(state, signedQuantity, 0L, -quantity, 0L, -refundWhole);
        this.stateRepository.save(updated);
        this.exchangeBankService.credit(player, refundMills);
        // A negative revenue entry offsets what recordDemandRevenue added for the original demand.
        this.deferredPayoutService.recordDemandRevenue(itemId, -refundMills);
        this.updateProfile(player, 0L, -quantity);
        this.ledgerService.record(player.getUUID(), null, "exchange", LedgerEntry.ActionType.EXCHANGE_DEMANDED, itemId, -quantity, unitMills, -refundMills, 0L, -refundMills, "OK", "automation_rollback");
        return MarketResult.ok("Automation demand reversed");
    }

    /**
     * A positive costTotalSpur is used as the cost in mills exactly as given, replacing unitMills
     * × quantity; the price still moves by the normal rule.
     */
    public MarketResult demand(ServerPlayer player, String itemId, long quantity, long costTotalSpur) {
        return this.demand(player, itemId, quantity, costTotalSpur, false);
    }

    private MarketResult demand(ServerPlayer player, String itemId, long quantity, long costTotalSpur, boolean automationDelivery) {
        CentralExchangeTradePolicy.TradeSource source = automationDelivery ? CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT : CentralExchangeTradePolicy.TradeSource.MANUAL_INSTANT;
        CentralExchangeTradePolicy.TradeDecision decision = this.tradePolicy.canDemand(player, itemId, quantity, source);
        if (!decision.allowed()) {
            return decision.toResult();
        }
        CentralExchangeItemState state = this.requireItem(itemId);
        // Bought units are priced at the level after the demand. For example, a signed quantity of
        // 10 with a demand of 4 is priced at 6; the quantity may go negative.
        long signedQuantity = state.signedCentralQuantity() - quantity;
        long unitMills = this.unitMills(state, signedQuantity);
        long costMills = costTotalSpur > 0L ? costTotalSpur : SpurMoney.multiplyMills(unitMills, quantity);
        // Affordability is checked before the withdrawal, so a shortfall fails with no state or
        // bank change.
        if (!this.exchangeBankService.canAfford(player, costMills)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        this.exchangeBankService.withdraw(player, costMills, "exchange_demand");
        long costWhole = CentralExchangePricingService.wholeSpurFromMills(costMills);
        // The spend total is increased by the whole-Spur cost, while the bank is charged the exact
        // mills.
        CentralExchangeItemState updated = this.updateState(state, signedQuantity, 0L, quantity, 0L, costWhole);
        this.stateRepository.save(updated);
        // Only manual demands for non-SU items deliver items, as a copy of the item's display
        // stack resized to the quantity and sent by mail.
        if (!automationDelivery && state.catalogKind() != ExchangeCatalogKind.SU) {
            StoredItemStack delivery = this.inventoryService.withCount(state.displayStack(), quantity);
            this.mailboxService.deliverItem(player.server, player.getUUID(), MailboxEntry.Type.CENTRAL_EXCHANGE_DELIVERY, delivery, "exchange_demand");
        }
        // Revenue is reported to the deferred payout service whether or not deferred payouts are
        // enabled.
        this.deferredPayoutService.recordDemandRevenue(itemId, costMills);
        this.recordTradeActivity(updated, 0L, quantity, costWhole);
        this.updateProfile(player, 0L, quantity);
        this.ledgerService.record(player.getUUID(), null, "exchange", LedgerEntry.ActionType.EXCHANGE_DEMANDED, itemId, quantity, unitMills, costMills, 0L, costMills, "OK", "demand");
        return MarketResult.ok("Central Exchange demand completed");
    }

    /**
     * Returns the per-unit price in mills at a given signed quantity. The settings service first
     * maps that quantity to a pricing stock, then the pricing service prices it using the
     * dynamic-pricing flag and the global sensitivity.
     */
    private long unitMills(CentralExchangeItemState state, long signedQuantity) {
        CentralExchangeSettings settings = this.centralExchangeSettingsService.settings();
        long pricingStock = CentralExchangeDemandSynthesisService.bankPricingStock(state, signedQuantity, settings);
        return this.pricingService.unitPriceMills(state, pricingStock, this.featureConfigService.settings().dynamicPricingEnabled(), this.globalDeltaPerQty());
    }

    private double globalDeltaPerQty() {
        double global = this.dynamicPricingConfigService.settings().sensitivity();
        // A zero or negative configured sensitivity falls back to 0.001 per unit.
        return global > 0.0 ? global : 0.001;
    }

    /**
     * Builds the next item state. The stored price is whole Spur taken from the bank mills price
     * when that is positive, and otherwise from the standard price converted to mills. The
     * counters are changed by the given deltas, which may be negative for rollbacks.
     */
    private CentralExchangeItemState updateState(CentralExchangeItemState state, long signedQuantity, long suppliedDelta, long demandedDelta, long payoutDelta, long spendDelta) {
        boolean dynamic = this.featureConfigService.settings().dynamicPricingEnabled();
        double global = this.globalDeltaPerQty();
        CentralExchangeSettings settings = this.centralExchangeSettingsService.settings();
        long pricingStock = CentralExchangeDemandSynthesisService.bankPricingStock(state, signedQuantity, settings);
        long nextPrice = this.pricingService.price(state, pricingStock, dynamic, global);
        long nextMills = CentralExchangePricingService.bankQuantityPriceMills(state, pricingStock, CentralExchangePricingService.perQuantityDelta(state, global), settings);
        long priceSpur = CentralExchangePricingService.wholeSpurFromMills(nextMills > 0L ? nextMills : SpurMoney.toMills(nextPrice));
        return CentralExchangeItemStates.withTradeDeltas(state, signedQuantity, priceSpur, suppliedDelta, demandedDelta, payoutDelta, spendDelta);
    }

    private CentralExchangeItemState requireItem(String itemId) {
        // An unknown item throws instead of returning a failed result, so callers get an
        // exception.
        return this.stateRepository.findByItemId(itemId).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Exchange item not found"));
    }

    private void recordTradeActivity(CentralExchangeItemState updated, long suppliedDelta, long demandedDelta, long volumeSpur) {
        long now = System.currentTimeMillis();
        // The snapshot interval has a floor of 1 second: 30 seconds gives 30000 ms, and 0 or a
        // negative value gives 1000 ms.
        long intervalMs = Math.max(1L, updated.pricingSettings().updateIntervalSeconds()) * 1000L;
        // OHLCV volume counts items, while the snapshots are given the Spur value.
        long tradeVolume = suppliedDelta + demandedDelta;
        this.snapshotService.appendIfDue(updated, "recent", intervalMs, now, suppliedDelta, demandedDelta, 0L, 0L, 0L, volumeSpur);
        // The price_change series uses a 1 ms interval, so it records nearly every trade, but only
        // while the price differs from the base price.
        if (updated.currentPriceSpur() != updated.basePriceSpur()) {
            this.snapshotService.appendIfDue(updated, "price_change", 1L, now, suppliedDelta, demandedDelta, 0L, 0L, 0L, volumeSpur);
        }
        this.exchangeOhlcvService.recordPriceActivity(updated, now, tradeVolume);
    }

    private void updateProfile(ServerPlayer player, long suppliedDelta, long demandedDelta) {
        // A player with no stored profile starts from an empty one named after their game profile.
        // This makes the first trade create the profile.
        PlayerMarketProfile current = this.playerProfileRepository.find(player.getUUID()).orElse(PlayerMarketProfile.empty(player.getUUID(), player.getGameProfile().getName()));
        this.playerProfileRepository.save(current.withExchangeTotals(suppliedDelta, demandedDelta));
    }

    // A positive quoted payout takes precedence over the computed one.
    private static long resolveSupplyPayoutMills(long quotedMills, long unitMills, long quantity) {
        long computed = SpurMoney.multiplyMills(unitMills, quantity);
        if (quotedMills > 0L) {
            return quotedMills;
        }
        return computed;
    }
}
