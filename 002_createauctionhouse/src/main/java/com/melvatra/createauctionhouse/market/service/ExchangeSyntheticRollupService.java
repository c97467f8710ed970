/*
 * Keeps one running synthetic demand and supply counter per item for the current time window, and
 * estimates gross demand and supply from price candles. accrue adds deltas to the rollup in
 * state.exchangeSyntheticRollups and starts a fresh one whenever the stored rollup belongs to a
 * different window. The readers compute the window the same way and report zero for a missing or
 * out-of-window rollup, so totals from an earlier window never carry into the next. The candle
 * methods turn price moves in mills into unit counts by dividing by a per-unit price.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;
import com.melvatra.createauctionhouse.market.domain.ExchangeSyntheticRollup;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.List;

/**
 * Per-item synthetic supply/demand rollups for the current window.
 */
public final class ExchangeSyntheticRollupService {
    private ExchangeSyntheticRollupService() {
    }

    public static void accrue(
            MarketWorldState state,
            String itemId,
            long demandDelta,
            long supplyDelta,
            long windowMs,
            long now) {
        // A call passes if either delta is positive; a negative delta in such a call is clamped to
        // zero below.
        if (itemId == null || itemId.isBlank() || (demandDelta <= 0L && supplyDelta <= 0L)) {
            return;
        }
        // Calendar-day windows use a fixed day start. Any other window starts at a fixed multiple
        // of its length, so calls within the same window share one rollup.
        long periodStart = ExchangeCalendarWindow.isCalendarDayWindow(windowMs)
                ? ExchangeCalendarWindow.dailyPeriodStartMs(now)
                : now - Math.floorMod(now, Math.max(1L, windowMs));
        ExchangeSyntheticRollup current = state.exchangeSyntheticRollups().get(itemId);
        // With a one-hour window of 3,600,000 ms and now at 7,250,000, floorMod gives 50,000 and
        // the window starts at 7,200,000; a rollup stored for any other start is replaced by an
        // empty one, which resets the totals at each window boundary.
        if (current == null || current.windowStartMs() != periodStart) {
            current = ExchangeSyntheticRollup.empty(periodStart);
        }
        // Rollups are replaced whole rather than changed in place.
        state.exchangeSyntheticRollups().put(itemId, new ExchangeSyntheticRollup(
                current.windowStartMs(),
                current.demandQty() + Math.max(0L, demandDelta),
                current.supplyQty() + Math.max(0L, supplyDelta)));
    }

    public static long demandQty(MarketWorldState state, String itemId, long windowMs, long now) {
        return rollup(state, itemId, windowMs, now).demandQty();
    }

    public static long supplyQty(MarketWorldState state, String itemId, long windowMs, long now) {
        return rollup(state, itemId, windowMs, now).supplyQty();
    }

    /**
     * Returns the rollup's demand quantity when it is positive and 0 otherwise.
     */
    public static long demandQty(
            MarketWorldState state,
            String itemId,
            long windowMs,
            long now,
            List<ExchangeOhlcvCandle> candles,
            long perUnitMills) {
        long rollup = demandQty(state, itemId, windowMs, now);
        if (rollup > 0L) {
            return rollup;
        }
        return 0L;
    }

    /**
     * Returns the rollup's supply quantity when it is positive and 0 otherwise.
     */
    public static long supplyQty(
            MarketWorldState state,
            String itemId,
            long windowMs,
            long now,
            List<ExchangeOhlcvCandle> candles,
            long perUnitMills) {
        long rollup = supplyQty(state, itemId, windowMs, now);
        if (rollup > 0L) {
            return rollup;
        }
        return 0L;
    }

    /**
     * Counts a falling body (open above close) plus any upper wick above the body's top, for
     * candles at or after now minus windowMs. With open 500, close 300, high 650 and 100 mills per
     * unit, the body gives 2 and the wick of 150 gives 1, so 3.
     */
    public static long grossDemandFromCandles(
            List<ExchangeOhlcvCandle> candles, long windowMs, long now, long perUnitMills) {
        if (candles == null || candles.isEmpty()) {
            return 0L;
        }
        long cutoff = now - windowMs;
        // Raising the per-unit price to at least 1 keeps the division in unitsFromMills from
        // dividing by zero.
        long scale = Math.max(1L, perUnitMills);
        long total = 0L;
        for (ExchangeOhlcvCandle candle : candles) {
            if (candle.timestamp() < cutoff) {
                continue;
            }
            long open = candle.openMills();
            long close = candle.closeMills();
            long high = candle.highMills();
            long low = candle.lowMills();
            if (close < open) {
                total += unitsFromMills(open - close, scale);
            }
            long bodyHigh = Math.max(open, close);
            if (high > bodyHigh) {
                total += unitsFromMills(high - bodyHigh, scale);
            }
        }
        return total;
    }

    /**
     * Mirrors grossDemandFromCandles: a rising body plus any lower wick below the body's bottom.
     * With open 300, close 500, low 250 and 100 mills per unit, the body gives 2 and the wick of
     * 50 still counts as 1, so 3.
     */
    public static long grossSupplyFromCandles(
            List<ExchangeOhlcvCandle> candles, long windowMs, long now, long perUnitMills) {
        if (candles == null || candles.isEmpty()) {
            return 0L;
        }
        long cutoff = now - windowMs;
        long scale = Math.max(1L, perUnitMills);
        long total = 0L;
        for (ExchangeOhlcvCandle candle : candles) {
            if (candle.timestamp() < cutoff) {
                continue;
            }
            long open = candle.openMills();
            long close = candle.closeMills();
            long high = candle.highMills();
            long low = candle.lowMills();
            if (close > open) {
                total += unitsFromMills(close - open, scale);
            }
            long bodyLow = Math.min(open, close);
            if (low < bodyLow) {
                total += unitsFromMills(bodyLow - low, scale);
            }
        }
        return total;
    }

    /**
     * The window start must be computed exactly as in accrue, or reads will miss the rollup that
     * accrue stored. The empty rollup returned here is not stored.
     */
    private static ExchangeSyntheticRollup rollup(MarketWorldState state, String itemId, long windowMs, long now) {
        long periodStart = ExchangeCalendarWindow.isCalendarDayWindow(windowMs)
                ? ExchangeCalendarWindow.dailyPeriodStartMs(now)
                : now - Math.floorMod(now, Math.max(1L, windowMs));
        ExchangeSyntheticRollup current = state.exchangeSyntheticRollups().get(itemId);
        if (current != null && current.windowStartMs() == periodStart) {
            return current;
        }
        return ExchangeSyntheticRollup.empty(periodStart);
    }

    /**
     * Any positive move counts as at least one unit, so 30 mills at 100 per unit gives 1.
     */
    private static long unitsFromMills(long millsDelta, long perUnitMills) {
        if (millsDelta <= 0L) {
            return 0L;
        }
        return Math.max(1L, millsDelta / perUnitMills);
    }
}
