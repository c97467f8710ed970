package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Fixed-point NBT codec for OHLC → {@code CompoundTag} list round trips. */
public final class OhlcNbtCodec {

    private OhlcNbtCodec() {}

    /** Decode a list of {@code {t,o,h,l,c,v}} compounds into bars (values divided by {@code unitsPerWhole}). */
    public static List<OhlcBar> decodeFixedPoint(ListTag tag, long unitsPerWhole) {
        // A non-positive scale yields an empty list instead of dividing by zero or flipping signs.
        if (tag == null || tag.isEmpty() || unitsPerWhole <= 0) return List.of();
        // Scaling goes through a float reciprocal, so large fixed-point values lose precision;
        // with unitsPerWhole 100, a stored 12345 decodes to about 123.45.
        float s = 1f / unitsPerWhole;
        List<OhlcBar> bars = new ArrayList<>(tag.size());
        for (Tag item : tag) {
            // Every element is assumed to be a compound tag; any other tag type throws
            // ClassCastException rather than being skipped.
            CompoundTag c = (CompoundTag) item;
            bars.add(new OhlcBar(
                    c.getLong("t"),
                    c.getLong("o") * s,
                    c.getLong("h") * s,
                    c.getLong("l") * s,
                    c.getLong("c") * s,
                    c.getLong("v")
            ));
        }
        return bars;
    }

    /** Encode bars into a list of {@code {t,o,h,l,c,v}} compounds (values stored as {@code round(value * unitsPerWhole)}). */
    public static ListTag encodeFixedPoint(List<OhlcBar> bars, long unitsPerWhole) {
        ListTag list = new ListTag();
        if (bars == null || bars.isEmpty() || unitsPerWhole <= 0) return list;
        for (OhlcBar b : bars) {
            CompoundTag c = new CompoundTag();
            c.putLong("t", b.timestamp());
            // Math.round on a float returns int, so prices times unitsPerWhole beyond the int
            // range saturate before being widened to long.
            c.putLong("o", Math.round(b.open() * unitsPerWhole));
            c.putLong("h", Math.round(b.high() * unitsPerWhole));
            c.putLong("l", Math.round(b.low() * unitsPerWhole));
            c.putLong("c", Math.round(b.close() * unitsPerWhole));
            // Volume is stored unscaled, matching the decoder, which reads "v" without dividing.
            c.putLong("v", Math.round(b.volume()));
            list.add(c);
        }
        return list;
    }
}
