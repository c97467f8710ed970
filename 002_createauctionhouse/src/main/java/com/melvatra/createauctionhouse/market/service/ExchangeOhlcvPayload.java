/*
 * Converts stored OHLCV candles into the forms the client uses: NBT bars for the full candles, and
 * float close prices for a line chart. Prices are kept in mills and are divided by 1,000,000 for
 * the chart.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Player-facing OHLCV encoding and chart prices. */
public final class ExchangeOhlcvPayload {
    private ExchangeOhlcvPayload() {
    }

    /**
     * Each candle becomes one compound with single-letter keys, in list order. The list must not
     * be null; unlike chartClosePrices, this method has no null check.
     */
    public static ListTag encodeBars(List<ExchangeOhlcvCandle> candles) {
        ListTag list = new ListTag();
        for (ExchangeOhlcvCandle candle : candles) {
            CompoundTag bar = new CompoundTag();
            bar.putLong("t", candle.timestamp());
            bar.putLong("o", candle.openMills());
            bar.putLong("h", candle.highMills());
            bar.putLong("l", candle.lowMills());
            bar.putLong("c", candle.closeMills());
            bar.putLong("v", candle.volumeQty());
            list.add(bar);
        }
        return list;
    }

    /**
     * Close-line prices for charts, one per candle, plus a tail point for the live price
     * when it differs from the last persisted close.
     */
    public static float[] chartClosePrices(List<ExchangeOhlcvCandle> candles, long currentMills) {
        // A null list is treated the same as an empty one.
        List<ExchangeOhlcvCandle> list = candles == null ? List.of() : candles;
        if (list.isEmpty()) {
            // With no candles, a non-positive live price gives an empty array; a positive one
            // gives a single point.
            if (currentMills <= 0L) {
                return new float[0];
            }
            float close = millsToChart(currentMills);
            return new float[] { close };
        }
        float[] out = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            out[i] = closeOrOpenChart(list.get(i));
        }
        if (currentMills > 0L) {
            // The tail point is added only when the live price differs after float conversion.
            // Example: a last close of 2,500,000 mills gives 2.5, and a live price of 2,750,000
            // gives 2.75, so the array gains a tail point of 2.75.
            float lastClose = millsToChart(list.getLast().closeMills());
            float currentClose = millsToChart(currentMills);
            if (lastClose != currentClose) {
                float[] extended = new float[out.length + 1];
                System.arraycopy(out, 0, extended, 0, out.length);
                extended[out.length] = currentClose;
                return extended;
            }
        }
        return out;
    }

    private static float closeOrOpenChart(ExchangeOhlcvCandle candle) {
        // A candle whose close is zero or negative falls back to its open price, so the line does
        // not drop to zero.
        long mills = candle.closeMills() > 0 ? candle.closeMills() : candle.openMills();
        return millsToChart(mills);
    }

    private static float millsToChart(long mills) {
        // Example: 1,250,000 mills becomes 1.25 on the chart.
        return mills / 1_000_000f;
    }
}
