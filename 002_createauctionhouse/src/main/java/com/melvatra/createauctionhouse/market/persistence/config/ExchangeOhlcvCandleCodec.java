/*
 * Persists string-keyed candle series as NBT. encodeMap writes one compound per entry holding the
 * key and its encoded list, and decodeMap restores the entries in stored order into an
 * insertion-ordered map. Each candle's timestamp, symbol, series kind, open, high, low, close and
 * volume go to fixed short keys. appendCandle grows one series while keeping only the newest 512
 * candles.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.ExchangeOhlcvCandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ExchangeOhlcvCandleCodec {
    /**
     * The cap is applied only in appendCandle; encoding and decoding keep lists at whatever length
     * they already have.
     */
    private static final int MAX_CANDLES = 512;

    private ExchangeOhlcvCandleCodec() {}

    public static ListTag encodeMap(Map<String, List<ExchangeOhlcvCandle>> values) {
        ListTag list = new ListTag();
        for (Map.Entry<String, List<ExchangeOhlcvCandle>> entry : values.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", entry.getKey());
            row.put("values", encodeList(entry.getValue()));
            list.add(row);
        }
        return list;
    }

    public static Map<String, List<ExchangeOhlcvCandle>> decodeMap(ListTag list) {
        Map<String, List<ExchangeOhlcvCandle>> values = new LinkedHashMap<>();
        for (Tag raw : list) {
            CompoundTag row = (CompoundTag) raw;
            // A repeated key replaces the earlier list. A values entry whose elements are not
            // compounds reads as an empty list.
            values.put(row.getString("key"), decodeList(row.getList("values", Tag.TAG_COMPOUND)));
        }
        return values;
    }

    public static ListTag encodeList(List<ExchangeOhlcvCandle> values) {
        ListTag list = new ListTag();
        for (ExchangeOhlcvCandle value : values) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("ts", value.timestamp());
            tag.putString("symbol", value.symbol());
            tag.putString("kind", value.seriesKind());
            tag.putLong("open", value.openMills());
            tag.putLong("high", value.highMills());
            tag.putLong("low", value.lowMills());
            tag.putLong("close", value.closeMills());
            tag.putLong("volume", value.volumeQty());
            list.add(tag);
        }
        return list;
    }

    public static List<ExchangeOhlcvCandle> decodeList(ListTag list) {
        List<ExchangeOhlcvCandle> values = new ArrayList<>();
        for (Tag raw : list) {
            CompoundTag tag = (CompoundTag) raw;
            values.add(new ExchangeOhlcvCandle(
                tag.getLong("ts"),
                tag.getString("symbol"),
                tag.getString("kind"),
                tag.getLong("open"),
                tag.getLong("high"),
                tag.getLong("low"),
                tag.getLong("close"),
                tag.getLong("volume")
            ));
        }
        return values;
    }

    public static void appendCandle(Map<String, List<ExchangeOhlcvCandle>> target, String key, ExchangeOhlcvCandle candle) {
        // The current series is copied into a new ArrayList, so the list held in the map is never
        // changed in place. A missing key starts from an empty list.
        List<ExchangeOhlcvCandle> values = new ArrayList<>(target.getOrDefault(key, List.of()));
        values.add(candle);
        // Oldest candles are dropped from the front. A series of 512 plus the new candle holds
        // 513, loses its first entry and ends at 512.
        while (values.size() > MAX_CANDLES) {
            values.removeFirst();
        }
        // target must accept put, since the trimmed copy replaces the key's previous list.
        target.put(key, values);
    }
}
