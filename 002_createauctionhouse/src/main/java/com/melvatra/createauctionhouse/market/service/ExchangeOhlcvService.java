/*
 * Keeps candle series in the world state's map, under keys of the form "symbol|kind", where kind
 * is "item" or "company". An item candle is merged into the last candle while it is still within
 * the configured interval; otherwise a new candle opens at the previous close. Company candles are
 * always appended, with no interval merging. The item price is computed here: from the dynamic
 * pricing formula when every pricing flag allows it, and from the base price otherwise. Reads,
 * resets and allCandles all work on the same shared map.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.persistence.config.ExchangeOhlcvCandleCodec;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rolling OHLCV history for item prices and company stock prices.
 * Live price movement lives in {@link CentralExchangePricingService}; this records it as candles.
 */
public final class ExchangeOhlcvService {
    private final MarketWorldState state;
    private final CentralExchangePricingService pricingService;
    private final DynamicPricingConfigService dynamicPricingConfigService;
    private final FeatureConfigService featureConfigService;

    public ExchangeOhlcvService(
        MarketWorldState state,
        CentralExchangePricingService pricingService,
        DynamicPricingConfigService dynamicPricingConfigService,
        FeatureConfigService featureConfigService
    ) {
        this.state = state;
        this.pricingService = pricingService;
        this.dynamicPricingConfigService = dynamicPricingConfigService;
        this.featureConfigService = featureConfigService;
    }

    public List<ExchangeOhlcvCandle> candles(String symbol, String kind) {
        // Returns a copy, so callers can change it without touching state; a missing series gives
        // an empty list.
        return new ArrayList<>(state.exchangeOhlcvCandles().getOrDefault(candleKey(symbol, kind), List.of()));
    }

    public void recordPriceActivity(CentralExchangeItemState item, long now, long volumeQty) {
        long closeMills = currentPriceMills(item);
        String key = candleKey(item.itemId(), "item");
        List<ExchangeOhlcvCandle> existing = state.exchangeOhlcvCandles().getOrDefault(key, List.of());
        // Converts the interval from seconds to milliseconds, with a floor of one second. Example:
        // 60 gives 60,000 ms, and 0 or a negative value gives 1,000 ms.
        long intervalMs = Math.max(1000L, state.centralExchangeSettings().candleIntervalSeconds() * 1000L);
        // Within the current interval, update the last candle instead of appending a new one.
        if (!existing.isEmpty() && (now - existing.getLast().timestamp()) < intervalMs) {
            ExchangeOhlcvCandle last = existing.getLast();
            // Keeps the original timestamp and open, widens high and low to include the new close,
            // and adds only non-negative volume. Example: last timestamp 10,000, now 50,000 and
            // interval 60,000 give a gap of 40,000, which is under the interval, so the candle is
            // updated.
            ExchangeOhlcvCandle updated = new ExchangeOhlcvCandle(
                last.timestamp(),
                last.symbol(),
                last.seriesKind(),
                last.openMills(),
                Math.max(last.highMills(), closeMills),
                Math.min(last.lowMills(), closeMills),
                closeMills,
                last.volumeQty() + Math.max(0L, volumeQty)
            );
            // Builds a new list and puts it back in the map, instead of changing the stored list
            // in place.
            List<ExchangeOhlcvCandle> list = new ArrayList<>(existing);
            list.set(list.size() - 1, updated);
            state.exchangeOhlcvCandles().put(key, list);
            return;
        }
        // A new candle opens at the previous close, so consecutive candles join up; the first
        // candle of a series opens at the current price and is flat. Volume is passed through
        // unchanged on this path.
        long open = existing.isEmpty() ? closeMills : existing.getLast().closeMills();
        ExchangeOhlcvCandle candle = new ExchangeOhlcvCandle(
            now,
            item.itemId(),
            "item",
            open,
            Math.max(open, closeMills),
            Math.min(open, closeMills),
            closeMills,
            volumeQty
        );
        // Appending is handed to ExchangeOhlcvCandleCodec, using the same map and key.
        ExchangeOhlcvCandleCodec.appendCandle(state.exchangeOhlcvCandles(), key, candle);
    }

    public void appendItemCandle(CentralExchangeItemState item, long now, long volumeQty) {
        recordPriceActivity(item, now, volumeQty);
    }

    /**
     * The price in spur is clamped to zero or more and converted to mills. Every call appends a
     * new candle with zero volume, regardless of how recent the last one is.
     */
    public void appendCompanyCandle(String teamId, long priceSpur, long now) {
        long closeMills = SpurMoney.toMills(Math.max(0L, priceSpur));
        String key = candleKey(teamId, "company");
        List<ExchangeOhlcvCandle> existing = state.exchangeOhlcvCandles().getOrDefault(key, List.of());
        long open = existing.isEmpty() ? closeMills : existing.getLast().closeMills();
        ExchangeOhlcvCandle candle = new ExchangeOhlcvCandle(
            now, teamId, "company", open, Math.max(open, closeMills), Math.min(open, closeMills), closeMills, 0L
        );
        ExchangeOhlcvCandleCodec.appendCandle(state.exchangeOhlcvCandles(), key, candle);
    }

    public void resetCandles(String symbol, String kind) {
        // A null or blank symbol clears every series of every kind, not just the given kind.
        if (symbol == null || symbol.isBlank()) {
            state.exchangeOhlcvCandles().clear();
            return;
        }
        state.exchangeOhlcvCandles().remove(candleKey(symbol, kind));
    }

    public void resetAllItemCandles() {
        // Depends on the "|item" suffix that candleKey produces.
        state.exchangeOhlcvCandles().keySet().removeIf(key -> key.endsWith("|item"));
    }

    private long currentPriceMills(CentralExchangeItemState item) {
        CentralExchangeSettings global = state.centralExchangeSettings();
        boolean dynamic = featureConfigService.settings().dynamicPricingEnabled();
        // The dynamic price is used only when the global feature flag is on, item pricing is
        // enabled and prices are not frozen. A sensitivity of zero or less is replaced by 0.001.
        if (dynamic && item.pricingSettings().enabled() && !item.pricingSettings().freezeAllPrices()) {
            double globalDelta = dynamicPricingConfigService.settings().sensitivity();
            return CentralExchangePricingService.bankQuantityPriceMills(
                item,
                item.signedCentralQuantity(),
                CentralExchangePricingService.perQuantityDelta(item, globalDelta > 0 ? globalDelta : 0.001D),
                global
            );
        }
        return SpurMoney.exchangePriceMills(item.basePriceSpur());
    }

    /**
     * Example: ("minecraft:iron_ingot", "item") gives "minecraft:iron_ingot|item".
     */
    public static String candleKey(String symbol, String kind) {
        return symbol + "|" + kind;
    }

    /**
     * Returns the live map, not a copy, so changes to it change the world state.
     */
    public Map<String, List<ExchangeOhlcvCandle>> allCandles() {
        return state.exchangeOhlcvCandles();
    }
}
