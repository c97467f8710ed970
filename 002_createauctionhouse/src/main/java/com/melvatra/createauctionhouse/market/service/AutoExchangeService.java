/*
 * Prices and carries out instant trades between a player and the Central Exchange. sellToExchange
 * and buyFromExchange both check the admin's manual-trade switch first. They then build a quote
 * through getQuote and pass its total to CentralExchangeService supply or demand. A quote with a
 * unit price of zero or less counts as refused, and its explanation becomes the failure message.
 * getQuote runs its gating checks in a fixed order, projects the stock after the trade, and asks
 * the pricing service for one unit price at that stock.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeQuote;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.ExchangeRepository;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.server.level.ServerPlayer;

public final class AutoExchangeService {
    private final FeatureConfigService features;
    private final ExchangeRepository exchangeRepository;
    private final CentralExchangeService centralExchange;
    private final CentralExchangePricingService pricingService;
    private final MarketWorldState worldState;
    private final CentralExchangeTradePolicy tradePolicy;

    public AutoExchangeService(
            FeatureConfigService features,
            ExchangeRepository exchangeRepository,
            CentralExchangeTradePolicy tradePolicy,
            CentralExchangeService centralExchange,
            CentralExchangePricingService pricingService,
            MarketWorldState worldState) {
        this.features = features;
        this.exchangeRepository = exchangeRepository;
        this.tradePolicy = tradePolicy;
        this.centralExchange = centralExchange;
        this.pricingService = pricingService;
        this.worldState = worldState;
    }

    public MarketResult sellToExchange(ServerPlayer player, String itemId, long quantity) {
        if (!worldState.centralExchangeSettings().manualInstantTradeEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Manual exchange trading disabled by admin");
        }
        // Only the sell side needs a linked active Exchange Node. buyFromExchange has no such
        // check.
        if (!ExchangeNodeLinkService.hasLinkedActiveNode(player.server, player.getUUID())) {
            return MarketResult.fail(MarketErrorCode.DEPENDENCY_MISSING,
                    "Link an Exchange Node (Central Exchange → Trade tab) before supplying to the market.");
        }
        ExchangeQuote quote = getQuote(player, itemId, quantity, ExchangeQuote.ExchangeSide.SELL_TO_EXCHANGE);
        // Every blocked quote has a unit price of 0, so this catches each refusal. A priced quote
        // that comes out at zero also fails here, but with an empty explanation.
        if (quote.unitPriceMills() <= 0) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, quote.explanation());
        }
        // The total is quoted before the trade is applied, and it is passed along with the
        // quantity.
        return centralExchange.supply(player, itemId, quantity, quote.totalMills());
    }

    public MarketResult buyFromExchange(ServerPlayer player, String itemId, long quantity) {
        if (!worldState.centralExchangeSettings().manualInstantTradeEnabled()) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, "Manual exchange trading disabled by admin");
        }
        ExchangeQuote quote = getQuote(player, itemId, quantity, ExchangeQuote.ExchangeSide.BUY_FROM_EXCHANGE);
        if (quote.unitPriceMills() <= 0) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, quote.explanation());
        }
        return centralExchange.demand(player, itemId, quantity, quote.totalMills());
    }

    /**
     * The first failing check wins, in this order: exchange feature, positive quantity, item row
     * present and enabled, the side's flag, and then stock policy for buys.
     */
    public ExchangeQuote getQuote(ServerPlayer player, String itemId, long quantity, ExchangeQuote.ExchangeSide side) {
        if (!features.settings().centralExchangeEnabled()) {
            return blocked(itemId, quantity, side, "Exchange disabled");
        }
        if (quantity <= 0) {
            return blocked(itemId, quantity, side, "Invalid quantity");
        }
        CentralExchangeItemState state = exchangeRepository.findState(itemId).orElse(null);
        if (state == null || !state.enabled()) {
            return blocked(itemId, quantity, side, "Item not on exchange");
        }
        if (side == ExchangeQuote.ExchangeSide.SELL_TO_EXCHANGE && !state.sellEnabled()) {
            return blocked(itemId, quantity, side, "Supply disabled for this item");
        }
        if (side == ExchangeQuote.ExchangeSide.BUY_FROM_EXCHANGE && !state.buyEnabled()) {
            return blocked(itemId, quantity, side, "Demand disabled for this item");
        }
        // Only buys are checked against the trade policy for available quantity. Sells are not
        // capped here.
        if (side == ExchangeQuote.ExchangeSide.BUY_FROM_EXCHANGE) {
            CentralExchangeTradePolicy.TradeDecision stock = tradePolicy.canDemandQuantity(state, quantity);
            if (!stock.allowed()) {
                return blocked(itemId, quantity, side, stock.reason());
            }
        }
        CentralExchangeSettings exchangeSettings = worldState.centralExchangeSettings();
        // The price is taken at the stock after the trade. For example, a signed quantity of 10
        // gives 15 when selling 5 and 5 when buying 5, and the whole quantity is priced at that
        // one unit price.
        long projectedStock = side == ExchangeQuote.ExchangeSide.SELL_TO_EXCHANGE
                ? state.signedCentralQuantity() + quantity
                : state.signedCentralQuantity() - quantity;
        long pricingStock = CentralExchangeDemandSynthesisService.bankPricingStock(state, projectedStock, exchangeSettings);
        double globalDelta = globalDeltaPerQty();
        long baseUnitMills = pricingService.unitPriceMills(state, pricingStock,
                features.settings().dynamicPricingEnabled(), globalDelta);
        // A negative price from the pricing service is clamped to 0, so sell and buy then refuse
        // the quote.
        long unitMills = Math.max(0L, baseUnitMills);
        // With a unit price of 250 mills and a quantity of 4, the total is 1000 mills.
        long totalMills = SpurMoney.multiplyMills(unitMills, quantity);
        return new ExchangeQuote(itemId, side, quantity, unitMills, totalMills, 0, 1.0D, 1.0D, 1.0D, "");
    }

    /**
     * The refusal reason is carried as the explanation, with a unit price and total of zero.
     * Callers detect a refusal only through unitPriceMills being zero or less.
     */
    private ExchangeQuote blocked(String itemId, long quantity, ExchangeQuote.ExchangeSide side, String reason) {
        return new ExchangeQuote(itemId, side, quantity, 0, 0, 0, 0.0D, 1.0D, 1.0D, reason);
    }

    /**
     * This is true whenever a stored row is enabled. It ignores the feature switch and the sell
     * and buy flags.
     */
    public boolean isEconomyItem(String itemId) {
        return exchangeRepository.findState(itemId)
                .filter(CentralExchangeItemState::enabled)
                .isPresent();
    }

    /**
     * A configured sensitivity of zero or less falls back to 0.001 per unit of quantity.
     */
    private double globalDeltaPerQty() {
        double global = worldState.dynamicPricingSettings().sensitivity();
        return global > 0.0D ? global : 0.001D;
    }
}
