/*
 * Decides whether a player may supply items to or demand items from the central exchange,
 * returning a TradeDecision that callers can turn into a MarketResult. Both checks walk the same
 * gates in order: the global exchange flag, the manual-instant switch for MANUAL_INSTANT trades, a
 * positive quantity, a linked active Exchange Node where the source needs one, and the item being
 * enabled in the catalog with its sell or buy flag on. Demand also checks stock against the
 * negative-stock rules and, except for ADMIN, whether the player can afford the estimated cost.
 * The first failing gate decides the error code and message.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.CentralExchangeStateRepository;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.PlayerProfileRepository;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side gates for manual instant trading, node automation, and dependency checks.
 */
public final class CentralExchangeTradePolicy {

    /**
     * The origin of a trade selects which gates apply; ADMIN skips both the node-link check and
     * the affordability check.
     */
    public enum TradeSource {
        MANUAL_INSTANT,
        NODE_CONTRACT,
        LEGACY_SCHEDULE,
        ADMIN
    }

    /**
     * Allowed decisions carry MarketErrorCode.OK and the text "Allowed". toResult maps an allowed
     * decision to MarketResult.ok and a denied one to a failure carrying its code and reason.
     */
    public record TradeDecision(boolean allowed, MarketErrorCode code, String reason) {
        public static TradeDecision allow() {
            return new TradeDecision(true, MarketErrorCode.OK, "Allowed");
        }

        public static TradeDecision deny(MarketErrorCode code, String reason) {
            return new TradeDecision(false, code, reason);
        }

        public MarketResult toResult() {
            return allowed ? MarketResult.ok(reason) : MarketResult.fail(code, reason);
        }
    }

    private final FeatureConfigService featureConfigService;
    private final CentralExchangeStateRepository stateRepository;
    private final PlayerProfileRepository playerProfileRepository;
    private final ExchangeBankService exchangeBankService;
    private final MarketWorldState worldState;

    public CentralExchangeTradePolicy(
        FeatureConfigService featureConfigService,
        CentralExchangeStateRepository stateRepository,
        PlayerProfileRepository playerProfileRepository,
        ExchangeBankService exchangeBankService,
        MarketWorldState worldState
    ) {
        this.featureConfigService = featureConfigService;
        this.stateRepository = stateRepository;
        this.playerProfileRepository = playerProfileRepository;
        this.exchangeBankService = exchangeBankService;
        this.worldState = worldState;
    }

    public TradeDecision canSupply(ServerPlayer player, String catalogItemId, long quantity, TradeSource source) {
        if (!featureConfigService.settings().centralExchangeEnabled()) {
            return TradeDecision.deny(MarketErrorCode.FEATURE_DISABLED, "Exchange disabled");
        }
        if (
            source == TradeSource.MANUAL_INSTANT && !worldState.centralExchangeSettings().manualInstantTradeEnabled()
        ) {
            return TradeDecision.deny(MarketErrorCode.FEATURE_DISABLED, "Manual exchange trading disabled");
        }
        if (quantity <= 0L) {
            return TradeDecision.deny(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        }
        // For supply, a linked node is needed for NODE_CONTRACT, LEGACY_SCHEDULE and
        // MANUAL_INSTANT sources. The player is dereferenced only inside this branch, so an ADMIN
        // call can pass no player.
        if (requiresLinkedNode(source, true)) {
            if (!ExchangeNodeLinkService.hasLinkedActiveNode(player.server, player.getUUID())) {
                return TradeDecision.deny(MarketErrorCode.DEPENDENCY_MISSING, "Link an Exchange Node before supplying");
            }
        }
        // A missing item and a disabled item are reported the same way, as STALE_STATE.
        CentralExchangeItemState state = stateRepository.findByItemId(catalogItemId).orElse(null);
        if (state == null || !state.enabled()) {
            return TradeDecision.deny(MarketErrorCode.STALE_STATE, "Item not on the exchange catalog");
        }
        if (!state.sellEnabled()) {
            return TradeDecision.deny(MarketErrorCode.PERMISSION_DENIED, "Supply disabled");
        }
        return TradeDecision.allow();
    }

    public TradeDecision canDemand(ServerPlayer player, String catalogItemId, long quantity, TradeSource source) {
        if (!featureConfigService.settings().centralExchangeEnabled()) {
            return TradeDecision.deny(MarketErrorCode.FEATURE_DISABLED, "Exchange disabled");
        }
        if (
            source == TradeSource.MANUAL_INSTANT && !worldState.centralExchangeSettings().manualInstantTradeEnabled()
        ) {
            return TradeDecision.deny(MarketErrorCode.FEATURE_DISABLED, "Manual exchange trading disabled");
        }
        if (quantity <= 0L) {
            return TradeDecision.deny(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        }
        // Unlike supply, manual instant demand skips the node requirement; only NODE_CONTRACT and
        // LEGACY_SCHEDULE need a linked node here.
        if (requiresLinkedNode(source, false)) {
            if (!ExchangeNodeLinkService.hasLinkedActiveNode(player.server, player.getUUID())) {
                return TradeDecision.deny(MarketErrorCode.DEPENDENCY_MISSING, "Link an Exchange Node before node automation");
            }
        }
        CentralExchangeItemState state = stateRepository.findByItemId(catalogItemId).orElse(null);
        if (state == null || !state.enabled()) {
            return TradeDecision.deny(MarketErrorCode.STALE_STATE, "Item not on the exchange catalog");
        }
        if (!state.buyEnabled()) {
            return TradeDecision.deny(MarketErrorCode.PERMISSION_DENIED, "Demand disabled");
        }
        TradeDecision stock = canDemandQuantity(state, quantity);
        if (!stock.allowed()) {
            return stock;
        }
        // Affordability is skipped for ADMIN and when no player is given. The cost is
        // multiplyMills of the unit estimate and the quantity. The post-trade quantity is passed
        // to the estimate, but the estimate reads only the current price.
        if (source != TradeSource.ADMIN && player != null) {
            long unitMills = estimateUnitMills(state, state.signedCentralQuantity() - quantity);
            long costMills = SpurMoney.multiplyMills(unitMills, quantity);
            if (!exchangeBankService.canAfford(player, costMills)) {
                return TradeDecision.deny(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
            }
        }
        return TradeDecision.allow();
    }

    /**
     * Checks the stock that would remain after removing the quantity. Without negative stock, the
     * remainder may not drop below zero: stock 5 with demand 6 leaves -1 and is denied. With
     * negative stock allowed, a negative limit is a floor the remainder may reach but not pass:
     * with limit -10 and stock 2, a demand of 12 reaches -10 and passes, while 13 is denied.
     */
    public TradeDecision canDemandQuantity(CentralExchangeItemState state, long quantity) {
        long after = state.signedCentralQuantity() - quantity;
        if (!state.allowNegativeStock()) {
            if (after < 0L) {
                return TradeDecision.deny(MarketErrorCode.STALE_STATE, "Insufficient exchange stock");
            }
            return TradeDecision.allow();
        }
        long floor = state.negativeStockLimit();
        // When negative stock is allowed, a limit of zero or above means there is no floor at all,
        // rather than a floor at that value.
        if (floor >= 0L) {
            return TradeDecision.allow();
        }
        if (after < floor) {
            return TradeDecision.deny(MarketErrorCode.STALE_STATE, "Exchange stock limit reached");
        }
        return TradeDecision.allow();
    }

    /**
     * Non-fluid ids are returned unchanged. A fluid id already ending in _bucket is kept as it is.
     * Otherwise the _bucket form is used when FluidTradeUnitResolver resolves it, and the bare id
     * is used when only the bare id resolves. When neither resolves, the _bucket form is the
     * default.
     */
    public static String catalogIdForKind(String itemId, ExchangeCatalogKind kind) {
        if (kind == ExchangeCatalogKind.FLUID) {
            if (itemId.endsWith("_bucket")) {
                return itemId;
            }
            return FluidTradeUnitResolver.resolve(itemId + "_bucket")
                .map(u -> itemId + "_bucket")
                .orElseGet(() ->
                    FluidTradeUnitResolver.resolve(itemId).isPresent()
                        ? itemId
                        : itemId + "_bucket"
                );
        }
        return itemId;
    }

    /**
     * The node-link rule: never for ADMIN, always for node contracts and legacy schedules, and for
     * manual instant trades only when supplying.
     */
    private static boolean requiresLinkedNode(TradeSource source, boolean supply) {
        if (source == TradeSource.ADMIN) {
            return false;
        }
        if (source == TradeSource.NODE_CONTRACT || source == TradeSource.LEGACY_SCHEDULE) {
            return true;
        }
        return source == TradeSource.MANUAL_INSTANT && supply;
    }

    /**
     * A zero or negative current price falls back to 1 mill per unit, so the unit estimate is
     * never zero.
     */
    private long estimateUnitMills(CentralExchangeItemState state, long signedQuantity) {
        // Uses the current price as the per-unit estimate.
        return state.currentPriceSpur() > 0L ? SpurMoney.exchangePriceMills(state.currentPriceSpur()) : 1L;
    }
}
