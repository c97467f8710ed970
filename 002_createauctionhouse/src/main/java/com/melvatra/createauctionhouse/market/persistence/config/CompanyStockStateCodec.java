/*
 * Serializes company stock states to NBT and back. encodeMap writes each map value as one
 * compound, in the map's iteration order, without storing the map keys. decodeMap rebuilds an
 * insertion-ordered map keyed by each decoded state's team id.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.CompanyStockState;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class CompanyStockStateCodec {
    private CompanyStockStateCodec() {}

    public static ListTag encodeMap(Map<String, CompanyStockState> values) {
        ListTag list = new ListTag();
        for (CompanyStockState state : values.values()) {
            list.add(encode(state));
        }
        return list;
    }

    public static Map<String, CompanyStockState> decodeMap(ListTag list) {
        Map<String, CompanyStockState> values = new LinkedHashMap<>();
        for (Tag raw : list) {
            // Each list element is cast to CompoundTag, so an element of any other tag type throws
            // ClassCastException.
            CompanyStockState value = decode((CompoundTag) raw);
            // If two entries carry the same team id, the later one replaces the earlier value but
            // keeps the earlier insertion position.
            values.put(value.teamId(), value);
        }
        return values;
    }

    public static CompoundTag encode(CompanyStockState value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("team", value.teamId());
        tag.putString("name", value.displayName());
        tag.putLong("value", value.totalCompanyValue());
        tag.putDouble("ptr", value.ptr());
        tag.putLong("price", value.priceSpur());
        tag.putLong("cycle_start", value.cycleStartedAt());
        tag.putLong("updated", value.lastUpdatedAt());
        return tag;
    }

    /**
     * Missing keys yield the getters' empty values: empty text, or 0 for numbers.
     */
    public static CompanyStockState decode(CompoundTag tag) {
        return new CompanyStockState(
            tag.getString("team"),
            tag.getString("name"),
            tag.getLong("value"),
            tag.getDouble("ptr"),
            tag.getLong("price"),
            tag.getLong("cycle_start"),
            tag.getLong("updated")
        );
    }
}
