/*
 * Builds the NBT payloads the client uses to show the central exchange and company stocks, from
 * the shared MarketRuntime state. exchangeRows keeps only enabled items, sorts them by item id and
 * sends each one through encodeRow. encodeRow combines the price at the item's current signed
 * stock, the OHLCV candles inside the configured supply/demand window, player and synthetic
 * volumes, and an optional chart. Slim rows leave out the chart arrays, and attachChartDataToRow
 * can later copy them into the row of one item. companyStockRows first syncs stocks from teams
 * when it can, and encodeExchangeSummary adds up the priced player volume across all enabled
 * items.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeRule;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.domain.CompanyStockState;
import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds market rows for the client.
 */
public final class ExchangeMarketAnalytics {
    /**
     * Caps the length of the snapshot-based chart array built by downsample; the candle-based
     * chart comes from ExchangeOhlcvPayload and does not pass through this cap.
     */
    private static final int MAX_CHART_POINTS = 64;

    /**
     * Only static members, so the class is never instantiated.
     */
    private ExchangeMarketAnalytics() {
    }

    public static ListTag exchangeRows(final MarketRuntime ctx, final List<CentralExchangeItemState> items, final ServerPlayer player) {
        // Default listing includes chart_prices and ohlc_bars in every row.
        return exchangeRows(ctx, items, player, true);
    }

    /** Rows without chart arrays. */
    public static ListTag exchangeRowsSlim(final MarketRuntime ctx, final List<CentralExchangeItemState> items, final ServerPlayer player) {
        // Meant to be paired with attachChartDataToRow, which adds the chart arrays to a single
        // chosen row afterwards.
        return exchangeRows(ctx, items, player, false);
    }

    /**
     * Disabled items are dropped before sorting, and rows come out in ascending itemId string
     * order; an empty or all-disabled list gives an empty ListTag. One timestamp and one settings
     * object are shared by every row, so all rows use the same window cutoff.
     */
    public static ListTag exchangeRows(
            final MarketRuntime ctx,
            final List<CentralExchangeItemState> items,
            final ServerPlayer player,
            final boolean includeChartData
    ) {
        final ListTag tag = new ListTag();
        final long now = System.currentTimeMillis();
        final CentralExchangeSettings global = ctx.state.centralExchangeSettings();
        for (final CentralExchangeItemState item : items.stream()
                .filter(CentralExchangeItemState::enabled)
                .sorted(Comparator.comparing(CentralExchangeItemState::itemId))
                .toList()) {
            tag.add(encodeRow(ctx, item, player, now, global, includeChartData));
        }
        return tag;
    }

    /**
     * Re-encodes the item with charts and copies only chart_prices and ohlc_bars into the first
     * row whose "item" string matches; every other field of that row keeps its earlier value. It
     * returns without change for a null or blank id, an unknown or disabled item, or when no row
     * matches.
     */
    public static void attachChartDataToRow(
            final ListTag rows,
            final MarketRuntime ctx,
            final String itemId,
            final ServerPlayer player
    ) {
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        final long now = System.currentTimeMillis();
        final CentralExchangeSettings global = ctx.state.centralExchangeSettings();
        final CentralExchangeItemState item = ctx.centralExchangeStateRepository.findByItemId(itemId).orElse(null);
        if (item == null || !item.enabled()) {
            return;
        }
        // A full row is computed here, volumes and prices included, but only its two chart entries
        // are used below.
        final CompoundTag charts = encodeRow(ctx, item, player, now, global, true);
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.getCompound(i);
            if (itemId.equals(row.getString("item"))) {
                if (charts.contains("chart_prices")) {
                    row.put("chart_prices", charts.getList("chart_prices", Tag.TAG_FLOAT));
                }
                if (charts.contains("ohlc_bars")) {
                    row.put("ohlc_bars", charts.getList("ohlc_bars", Tag.TAG_COMPOUND));
                }
                // Writes the updated compound back at the same index, and the early return stops
                // at the first matching row even if the id appears again.
                rows.set(i, row);
                return;
            }
        }
    }

    public static CompoundTag encodeRow(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final ServerPlayer player,
            final long now,
            final CentralExchangeSettings global
    ) {
        // Five-argument form always includes chart data.
        return encodeRow(ctx, item, player, now, global, true);
    }

    /**
     * Every "_24h" key is filled from the configured window, which is 24 hours only when
     * supplyDemandWindowHours is 24. Prices are carried in mills and also converted to whole spur
     * for the plain keys.
     */
    public static CompoundTag encodeRow(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final ServerPlayer player,
            final long now,
            final CentralExchangeSettings global,
            final boolean includeChartData
    ) {
        // Window hours are clamped to at least 1 and multiplied by a long, so the product cannot
        // overflow int: 24 gives 86,400,000 ms, while 0 or a negative setting gives one hour.
        final long windowMs = Math.max(1, global.supplyDemandWindowHours()) * 3_600_000L;
        // Snapshots come back sorted oldest first; the windowed ones are used only for the
        // fallback chart when no candles fall in the window.
        final List<CentralExchangeSnapshot> allSnapshots = snapshots(ctx, item.itemId());
        final List<CentralExchangeSnapshot> window = snapshotsInWindow(allSnapshots, now, windowMs);
        final double globalDelta = ctx.state.dynamicPricingSettings().sensitivity();
        final long stockNow = item.signedCentralQuantity();
        // The live price is read off the pricing curve at the current signed stock, so it moves
        // with stock and not with the last trade.
        final long currentMills = priceMillsAtStock(ctx, item, global, stockNow, globalDelta);
        final long current = CentralExchangePricingService.wholeSpurFromMills(currentMills);

        final List<ExchangeOhlcvCandle> candles = ctx.exchangeOhlcvService.candles(item.itemId(), "item");
        // Candles before the cutoff are dropped and the rest sorted by timestamp; high, low,
        // average and change below all read this list.
        final List<ExchangeOhlcvCandle> windowCandles = candlesInWindow(candles, now, windowMs);

        final long playerSupplyQty = ExchangeVolumeHelper.suppliedInWindow(ctx.state, item.itemId(), windowMs);
        final long playerDemandQty = ExchangeVolumeHelper.demandedInWindow(ctx.state, item.itemId(), windowMs);
        final long perUnitMills = millsPerStockUnit(ctx, item, global, globalDelta);
        // Synthetic volumes come from a fallback chain, so they are rarely zero even when no
        // trading took place in the window.
        final long synthDemandQty = syntheticDemand24h(ctx, item, global, windowMs, now, windowCandles, perUnitMills);
        final long synthSupplyQty = syntheticSupply24h(ctx, item, global, windowMs, now, windowCandles, perUnitMills);
        final long totalSupplyQty = playerSupplyQty + synthSupplyQty;
        final long totalDemandQty = playerDemandQty + synthDemandQty;
        // Supply counts as adding stock and demand as removing it: player supply 10, synthetic
        // supply 20, player demand 15 and synthetic demand 30 give a net flow of 30 - 45 = -15.
        final long netFlowQty = (playerSupplyQty + synthSupplyQty) - (playerDemandQty + synthDemandQty);
        final long netStockDelta = netFlowQty;

        // Only the chart and bars see the live close; the high, low and average helpers read the
        // stored candles together with currentMills directly.
        final List<ExchangeOhlcvCandle> candlesForUi = candlesWithLiveClose(windowCandles, currentMills);
        // With candles the change is measured from the window's opening price; without them it is
        // estimated by pricing the stock level implied by the net flow.
        final double change = !windowCandles.isEmpty()
                ? itemChangePercent(windowCandles, currentMills, windowMs, now)
                : stockBasedChangePercent(ctx, item, global, globalDelta, stockNow, netFlowQty);
        // candlesForUi is empty exactly when windowCandles is, because candlesWithLiveClose
        // returns an empty input unchanged.
        final float[] chart = candlesForUi.isEmpty()
                ? chartPrices(window, currentMills)
                : ExchangeOhlcvPayload.chartClosePrices(candlesForUi, currentMills);
        final long highMills = highMillsInWindow(windowCandles, currentMills);
        final long lowMills = lowMillsInWindow(windowCandles, currentMills);
        final long avgMills = averageMillsInWindow(windowCandles, currentMills);

        // Reverses the net flow to estimate stock at window start: stock 100 with net flow -15
        // gives 115.
        final long stockStart = stockNow - netStockDelta;
        // Price at current stock minus price at the estimated start stock, both on the current
        // curve; it is 0 when the net flow is 0 or pricing is static.
        final long priceDeltaMills = priceMillsAtStock(ctx, item, global, stockNow, globalDelta)
                - priceMillsAtStock(ctx, item, global, stockStart, globalDelta);

        final CompoundTag row = new CompoundTag();
        row.putString("item", item.itemId());
        row.putString("display_name", SuTradeUnitResolver.catalogDisplayName(
                item.itemId(), MarketUiFormatters.itemLabel(item.itemId())));
        row.putString("role_id", "");
        row.putString("industry", industryForItem(ctx, item.itemId()));
        row.putString("price_label", "Market");
        row.putString("catalog_kind", item.catalogKind().name());
        row.putLong("current_price", current);
        row.putLong("current_price_mills", currentMills);
        row.putLong("signed_qty", stockNow);
        // Both keys carry the same signed stock value.
        row.putLong("pricing_stock_qty", stockNow);
        row.putBoolean("show_stock", true);
        row.putDouble("change_24h", change);
        row.putLong("avg_24h_mills", avgMills);
        row.putLong("high_24h_mills", highMills);
        row.putLong("low_24h_mills", lowMills);
        row.putLong("avg_24h", CentralExchangePricingService.wholeSpurFromMills(avgMills));
        row.putLong("high_24h", CentralExchangePricingService.wholeSpurFromMills(highMills));
        row.putLong("low_24h", CentralExchangePricingService.wholeSpurFromMills(lowMills));
        row.putLong("supply_24h", totalSupplyQty);
        row.putLong("demand_24h", totalDemandQty);
        row.putLong("player_supply_24h", playerSupplyQty);
        row.putLong("player_demand_24h", playerDemandQty);
        row.putLong("synthetic_demand_24h", synthDemandQty);
        row.putLong("synthetic_supply_24h", synthSupplyQty);
        row.putLong("delta_24h_net_stock", netStockDelta);
        row.putLong("delta_24h_net_flow", netFlowQty);
        row.putLong("delta_24h_mills", priceDeltaMills);
        // Same value as change_24h, stored under a second key.
        row.putDouble("delta_24h_pct", change);
        // The slim form skips both chart keys entirely instead of writing empty lists.
        if (includeChartData) {
            final ListTag prices = new ListTag();
            for (final float price : chart) {
                prices.add(FloatTag.valueOf(price));
            }
            row.put("chart_prices", prices);
            row.put("ohlc_bars", ExchangeOhlcvPayload.encodeBars(candlesForUi));
        }
        // Without a player the can_supply and can_demand keys are left out, not set to false. Both
        // flags require manual instant trade to be enabled globally.
        if (player != null) {
            final boolean manualEnabled = global.manualInstantTradeEnabled();
            row.putBoolean("can_supply", manualEnabled && canTrade(ctx, item, player, CentralExchangeRule.Direction.SUPPLY));
            // Demand permission is read straight from the item's enabled and buy flags, while
            // supply goes through canTrade.
            row.putBoolean("can_demand", manualEnabled && item.enabled() && item.buyEnabled());
        }
        return row;
    }

    public static CompoundTag encodeRow(final MarketRuntime ctx, final CentralExchangeItemState item, final ServerPlayer player, final long now) {
        // Reads settings from the current state and includes charts.
        return encodeRow(ctx, item, player, now, ctx.state.centralExchangeSettings());
    }

    private static List<CentralExchangeSnapshot> snapshots(final MarketRuntime ctx, final String itemId) {
        // Uses the "recent" series and sorts by timestamp ascending, whatever order the repository
        // returns.
        return ctx.centralExchangeSnapshotRepository.find(itemId, "recent").stream()
                .sorted(Comparator.comparingLong(CentralExchangeSnapshot::timestamp))
                .toList();
    }

    private static List<CentralExchangeSnapshot> snapshotsInWindow(final List<CentralExchangeSnapshot> snapshots, final long now, final long windowMs) {
        // The cutoff is inclusive: a snapshot stamped exactly at the cutoff is kept.
        final long cut = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        return snapshots.stream().filter(s -> s.timestamp() >= cut).toList();
    }

    private static List<ExchangeOhlcvCandle> candlesInWindow(final List<ExchangeOhlcvCandle> candles, final long now, final long windowMs) {
        // A null or empty candle list yields an immutable empty list, so callers never see null.
        if (candles == null || candles.isEmpty()) {
            return List.of();
        }
        final long cut = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        return candles.stream()
                .filter(c -> c.timestamp() >= cut)
                .sorted(Comparator.comparingLong(ExchangeOhlcvCandle::timestamp))
                .toList();
    }

    /**
     * Starts from the live price so it always counts, then takes each candle's high and close:
     * current 5,000 with candle highs 4,800 and 5,300 gives 5,300.
     */
    private static long highMillsInWindow(final List<ExchangeOhlcvCandle> windowCandles, final long currentMills) {
        long high = currentMills;
        for (final ExchangeOhlcvCandle candle : windowCandles) {
            high = Math.max(high, candle.highMills());
            high = Math.max(high, candle.closeMills());
        }
        return high;
    }

    /**
     * Non-positive lows and closes are skipped, and the seed is the live price only when it is
     * positive. If nothing positive is found, the live price is returned as is: current 0 with a
     * candle low 0 and close 900 gives 900.
     */
    private static long lowMillsInWindow(final List<ExchangeOhlcvCandle> windowCandles, final long currentMills) {
        long low = currentMills > 0L ? currentMills : Long.MAX_VALUE;
        for (final ExchangeOhlcvCandle candle : windowCandles) {
            if (candle.lowMills() > 0L) {
                low = Math.min(low, candle.lowMills());
            }
            if (candle.closeMills() > 0L) {
                low = Math.min(low, candle.closeMills());
            }
        }
        return low == Long.MAX_VALUE ? currentMills : low;
    }

    /**
     * Averages the live price with every positive close using integer division, so the result
     * truncates: current 1,000 with closes 900, 0 and 1,100 gives (1,000 + 900 + 1,100) / 3 =
     * 1,000. With no candles it is the live price.
     */
    private static long averageMillsInWindow(final List<ExchangeOhlcvCandle> windowCandles, final long currentMills) {
        if (windowCandles.isEmpty()) {
            return currentMills;
        }
        long sum = currentMills;
        int count = 1;
        for (final ExchangeOhlcvCandle candle : windowCandles) {
            if (candle.closeMills() > 0L) {
                sum += candle.closeMills();
                count++;
            }
        }
        return sum / count;
    }

    /**
     * Returns a copy of the list in which only the last candle is rebuilt with the live price as
     * its close; the input list is not modified. Open falls back to close when it is non-positive,
     * and high and low are set from that open and the live price alone. Example: open 0, close
     * 2,000, live 2,500 gives open 2,000, high 2,500, low 2,000, close 2,500. Empty input or a
     * non-positive live price returns the input unchanged.
     */
    private static List<ExchangeOhlcvCandle> candlesWithLiveClose(final List<ExchangeOhlcvCandle> candles, final long currentMills) {
        if (candles.isEmpty() || currentMills <= 0L) {
            return candles;
        }
        final List<ExchangeOhlcvCandle> out = new ArrayList<>(candles);
        final ExchangeOhlcvCandle last = out.get(out.size() - 1);
        final long openMills = last.openMills() > 0L ? last.openMills() : last.closeMills();
        final long highMills = Math.max(openMills, currentMills);
        final long lowMills = Math.min(openMills, currentMills);
        out.set(out.size() - 1, new ExchangeOhlcvCandle(
                last.timestamp(),
                last.symbol(),
                last.seriesKind(),
                openMills,
                highMills,
                lowMills,
                currentMills,
                last.volumeQty()));
        return out;
    }

    /**
     * Prices the stock before and after the net flow on the same curve: start 1,000 mills and now
     * 1,100 mills gives 10.0. Zero flow or a non-positive price at either end gives 0.
     */
    private static double stockBasedChangePercent(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final CentralExchangeSettings global,
            final double globalDelta,
            final long stockNow,
            final long netFlowQty
    ) {
        final long stockStart = stockNow - netFlowQty;
        if (stockStart == stockNow) {
            return 0.0D;
        }
        final long nowMills = priceMillsAtStock(ctx, item, global, stockNow, globalDelta);
        final long startMills = priceMillsAtStock(ctx, item, global, stockStart, globalDelta);
        if (startMills <= 0L || nowMills <= 0L) {
            return 0.0D;
        }
        return ((nowMills - startMills) * 100.0D) / startMills;
    }

    /**
     * Tries the rollup total first, then the snapshot-based window volume, and only when both are
     * zero or negative falls back to a value computed from the item alone.
     */
    private static long syntheticDemand24h(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final CentralExchangeSettings global,
            final long windowMs,
            final long now,
            final List<ExchangeOhlcvCandle> candles,
            final long perUnitMills
    ) {
        final long rollup = ExchangeSyntheticRollupService.demandQty(ctx.state, item.itemId(), windowMs, now);
        if (rollup > 0L) {
            return rollup;
        }
        final long snapshots = ExchangeVolumeHelper.syntheticDemandInWindow(ctx.state, item.itemId(), windowMs);
        if (snapshots > 0L) {
            return snapshots;
        }
        return CentralExchangeDemandSynthesisService.syntheticDemand(item);
    }

    /**
     * Same fallback order as the demand side, using the supply counterparts.
     */
    private static long syntheticSupply24h(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final CentralExchangeSettings global,
            final long windowMs,
            final long now,
            final List<ExchangeOhlcvCandle> candles,
            final long perUnitMills
    ) {
        final long rollup = ExchangeSyntheticRollupService.supplyQty(ctx.state, item.itemId(), windowMs, now);
        if (rollup > 0L) {
            return rollup;
        }
        final long snapshots = ExchangeVolumeHelper.syntheticSupplyInWindow(ctx.state, item.itemId(), windowMs);
        if (snapshots > 0L) {
            return snapshots;
        }
        return CentralExchangeDemandSynthesisService.syntheticSupply(item);
    }

    /**
     * Absolute price step for one more unit of stock, never below 1: 10,000 mills at current stock
     * and 9,980 at stock + 1 gives 20. With static pricing both prices are equal and the result is
     * 1.
     */
    private static long millsPerStockUnit(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final CentralExchangeSettings global,
            final double globalDelta
    ) {
        final long stock = item.signedCentralQuantity();
        final long priceAt = priceMillsAtStock(ctx, item, global, stock, globalDelta);
        final long priceUp = priceMillsAtStock(ctx, item, global, stock + 1L, globalDelta);
        final long delta = Math.abs(priceUp - priceAt);
        return Math.max(1L, delta);
    }

    private static long baselineStockForChange(final List<CentralExchangeSnapshot> snapshots, final long stockNow) {
        for (final CentralExchangeSnapshot snapshot : snapshots) {
            if (snapshot.signedCentralQuantity() != stockNow) {
                return snapshot.signedCentralQuantity();
            }
        }
        return 0L;
    }

    private static long stockAtWindowStart(
            final CentralExchangeItemState item,
            final List<CentralExchangeSnapshot> snapshots,
            final long now,
            final long windowMs,
            final long playerSupply24h,
            final long playerDemand24h
    ) {
        if (playerSupply24h > 0L || playerDemand24h > 0L) {
            return item.signedCentralQuantity() - Math.max(0L, playerSupply24h) + Math.max(0L, playerDemand24h);
        }
        final long cut = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        CentralExchangeSnapshot beforeOrAtCut = null;
        for (final CentralExchangeSnapshot snapshot : snapshots) {
            if (snapshot.timestamp() <= cut) {
                beforeOrAtCut = snapshot;
            }
        }
        if (beforeOrAtCut != null) {
            return beforeOrAtCut.signedCentralQuantity();
        }
        for (final CentralExchangeSnapshot snapshot : snapshots) {
            if (snapshot.timestamp() > cut) {
                return snapshot.signedCentralQuantity();
            }
        }
        return item.signedCentralQuantity();
    }

    /**
     * A null ctx counts as dynamic pricing enabled. The flat base price is used when dynamic
     * pricing is off globally, or when the item's pricing is disabled or frozen; otherwise the
     * bank quantity curve is evaluated at the given signed stock, with a per-quantity delta built
     * from the item and the global sensitivity.
     */
    private static long priceMillsAtStock(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final CentralExchangeSettings global,
            final long signedQuantity,
            final double globalDelta
    ) {
        final boolean dynamic = ctx == null || ctx.featureConfigService.settings().dynamicPricingEnabled();
        if (!dynamic || !item.pricingSettings().enabled() || item.pricingSettings().freezeAllPrices()) {
            return SpurMoney.exchangePriceMills(item.basePriceSpur());
        }
        return CentralExchangePricingService.bankQuantityPriceMills(
                item, signedQuantity, CentralExchangePricingService.perQuantityDelta(item, globalDelta), global);
    }

    private static double changePercentMills(final List<CentralExchangeSnapshot> window, final long currentMills) {
        if (window.isEmpty() || currentMills <= 0L) {
            return 0.0D;
        }
        final long baseline = SpurMoney.exchangePriceMills(Math.max(0L, window.getFirst().currentPriceSpur()));
        if (baseline <= 0L) {
            return 0.0D;
        }
        return ((currentMills - baseline) * 100.0D) / baseline;
    }

    /**
     * Baseline is the open of the first candle at or after the cutoff, or its close when the open
     * is non-positive; if that is still non-positive the first candle in the list is used.
     * Baseline 2,000 with live 2,500 gives 25.0, and a non-positive baseline or live price gives
     * 0.
     */
    private static double itemChangePercent(final List<ExchangeOhlcvCandle> candles, final long currentMills, final long windowMs, final long now) {
        if (candles.isEmpty() || currentMills <= 0L) {
            return 0.0D;
        }
        final long cut = ExchangeCalendarWindow.cutoffMs(windowMs, now);
        long baseline = 0L;
        for (final ExchangeOhlcvCandle candle : candles) {
            if (candle.timestamp() >= cut) {
                baseline = candle.openMills() > 0L ? candle.openMills() : candle.closeMills();
                break;
            }
        }
        if (baseline <= 0L) {
            final ExchangeOhlcvCandle first = candles.getFirst();
            baseline = first.openMills() > 0L ? first.openMills() : first.closeMills();
        }
        if (baseline <= 0L) {
            return 0.0D;
        }
        return ((currentMills - baseline) * 100.0D) / baseline;
    }

    private static long averagePrice(final List<CentralExchangeSnapshot> window, final long current) {
        if (window.isEmpty()) {
            return current;
        }
        long sum = current;
        for (final CentralExchangeSnapshot snap : window) {
            sum += snap.currentPriceSpur();
        }
        return sum / (window.size() + 1L);
    }

    private static long highPrice(final List<CentralExchangeSnapshot> window, final long current) {
        long high = current;
        for (final CentralExchangeSnapshot snap : window) {
            high = Math.max(high, snap.currentPriceSpur());
        }
        return high;
    }

    private static long lowPrice(final List<CentralExchangeSnapshot> window, final long current) {
        long low = current;
        for (final CentralExchangeSnapshot snap : window) {
            if (snap.currentPriceSpur() > 0L) {
                low = Math.min(low, snap.currentPriceSpur());
            }
        }
        return low;
    }

    /**
     * Same static-price rules as priceMillsAtStock, but ctx must not be null here; dynamic items
     * are priced at their current signed stock.
     */
    private static long currentPriceMills(final MarketRuntime ctx, final CentralExchangeItemState item, final CentralExchangeSettings global, final double globalDelta) {
        final boolean dynamic = ctx.featureConfigService.settings().dynamicPricingEnabled();
        if (!dynamic || !item.pricingSettings().enabled() || item.pricingSettings().freezeAllPrices()) {
            return SpurMoney.exchangePriceMills(item.basePriceSpur());
        }
        return priceMillsAtStock(ctx, item, global, item.signedCentralQuantity(), globalDelta);
    }

    /**
     * Syncs stocks from teams before listing them, but only with a live server and teams
     * available, so the rows reflect the latest sync. Unlike item rows, every candle of the team
     * is used, with no window cut and no live-close replacement.
     */
    public static ListTag companyStockRows(final MarketRuntime ctx) {
        if (ctx.server != null && ctx.companyStockService.teamsAvailable()) {
            ctx.companyStockService.syncFromTeams(ctx.server, System.currentTimeMillis());
        }
        final ListTag tag = new ListTag();
        for (final CompanyStockState stock : ctx.companyStockService.listStocks()) {
            final List<ExchangeOhlcvCandle> candles = ctx.exchangeOhlcvService.candles(stock.teamId(), "company");
            // A negative stored price is clamped to 0 before it becomes mills for the change
            // calculations and the chart.
            final long currentMills = SpurMoney.toMills(Math.max(0L, stock.priceSpur()));
            final double change24 = CompanyPriceSnapshotService.change24hPercent(ctx.state, stock.teamId(), currentMills);
            final double change7d = CompanyPriceSnapshotService.change7dPercent(ctx.state, stock.teamId(), currentMills);
            // The adapter's team colour is used when it gives one, otherwise this fixed ARGB
            // value.
            final int teamColor = ctx.ftbTeamsCompanyAdapter.teamColorArgb(stock.teamId()).orElse(0xFFAAAAAA);
            final CompoundTag row = new CompoundTag();
            row.putString("team", stock.teamId());
            row.putString("display_name", CompanyDisplayNames.clean(stock.displayName()));
            row.putLong("price", stock.priceSpur());
            row.putDouble("ptr", stock.ptr());
            row.putLong("company_value", stock.totalCompanyValue());
            row.putDouble("change_24h", change24);
            row.putDouble("change_7d", change7d);
            row.putInt("team_color", teamColor);
            final ListTag prices = new ListTag();
            // Without candles the chart is a single point, the whole-spur price.
            final float[] chart = candles.isEmpty()
                    ? new float[]{stock.priceSpur()}
                    : ExchangeOhlcvPayload.chartClosePrices(candles, currentMills);
            for (final float price : chart) {
                prices.add(FloatTag.valueOf(price));
            }
            row.put("chart_prices", prices);
            row.put("ohlc_bars", ExchangeOhlcvPayload.encodeBars(candles));
            tag.add(row);
        }
        return tag;
    }

    /**
     * Values only player-supplied and player-demanded quantities, leaving synthetic volume out,
     * each at the item's current unit price. The net is demand minus supply, so a demand value of
     * 10,000 and a supply value of 6,000 give 4,000.
     */
    public static CompoundTag encodeExchangeSummary(final MarketRuntime ctx) {
        long supplyMills = 0L;
        long demandMills = 0L;
        final CentralExchangeSettings global = ctx.state.centralExchangeSettings();
        final double globalDelta = ctx.state.dynamicPricingSettings().sensitivity();
        final long windowMs = Math.max(1, global.supplyDemandWindowHours()) * 3_600_000L;
        // Map iteration order does not matter here because the loop only adds up totals; disabled
        // items add nothing.
        for (final CentralExchangeItemState item : ctx.state.exchangeStates().values()) {
            if (!item.enabled()) {
                continue;
            }
            final long unit = currentPriceMills(ctx, item, global, globalDelta);
            final long supplyQty = ExchangeVolumeHelper.suppliedInWindow(ctx.state, item.itemId(), windowMs);
            final long demandQty = ExchangeVolumeHelper.demandedInWindow(ctx.state, item.itemId(), windowMs);
            supplyMills += SpurMoney.multiplyMills(unit, supplyQty);
            demandMills += SpurMoney.multiplyMills(unit, demandQty);
        }
        final CompoundTag tag = new CompoundTag();
        tag.putLong("supply_value_24h_mills", supplyMills);
        tag.putLong("demand_value_24h_mills", demandMills);
        tag.putLong("net_delta_mills", demandMills - supplyMills);
        return tag;
    }

    private static double companyChangePercent(final List<ExchangeOhlcvCandle> candles, final long currentMills) {
        if (candles.isEmpty()) {
            return 0.0D;
        }
        final long baseline = candles.getFirst().closeMills();
        if (baseline <= 0L) {
            return 0.0D;
        }
        return ((currentMills - baseline) * 100.0D) / baseline;
    }

    /**
     * Each snapshot price is clamped at 0 and converted to mills, then the live price is appended
     * so the chart always ends at the current value before downsampling.
     */
    private static float[] chartPrices(final List<CentralExchangeSnapshot> window, final long currentMills) {
        final List<Long> values = new ArrayList<>();
        for (final CentralExchangeSnapshot snap : window) {
            values.add(SpurMoney.toMills(Math.max(0L, snap.currentPriceSpur())));
        }
        values.add(currentMills);
        if (values.isEmpty()) {
            return new float[]{Math.max(1.0F, currentMills / 1_000_000.0F)};
        }
        return downsample(values);
    }

    /**
     * Lists of at most MAX_CHART_POINTS values are converted one to one, each value divided by
     * 1,000,000. Longer lists are sampled at evenly spaced rounded indices that always include the
     * first and last values: 127 values give a step of 126 / 63 = 2.0, picking indices 0, 2, …,
     * 126. The clamp keeps a rounded index inside the list.
     */
    private static float[] downsample(final List<Long> values) {
        if (values.size() <= MAX_CHART_POINTS) {
            final float[] out = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                out[i] = values.get(i) / 1_000_000.0F;
            }
            return out;
        }
        final float[] out = new float[MAX_CHART_POINTS];
        final double step = (values.size() - 1) / (double) (MAX_CHART_POINTS - 1);
        for (int i = 0; i < MAX_CHART_POINTS; i++) {
            int idx = (int) Math.round(i * step);
            idx = Math.min(values.size() - 1, Math.max(0, idx));
            out[i] = values.get(idx) / 1_000_000.0F;
        }
        return out;
    }

    static String industryForItem(final MarketRuntime ctx, final String itemId) {
        return "—";
    }

    /**
     * Supply is allowed by the item's sell flag and demand by its buy flag.
     */
    private static boolean canTrade(
            final MarketRuntime ctx,
            final CentralExchangeItemState item,
            final ServerPlayer player,
            final CentralExchangeRule.Direction direction
    ) {
        return direction == CentralExchangeRule.Direction.SUPPLY ? item.sellEnabled() : item.buyEnabled();
    }
}
