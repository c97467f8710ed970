/*
 * Stores the daily reward tier list as an NBT list of compounds, one per tier, with glow kept as
 * its enum name. decode returns DailyRewardSettings.defaults() when the tag is null, has no list
 * under tiers, or yields no tiers. Otherwise it builds settings from the decoded tiers in stored
 * order.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.DailyRewardSettings;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTier;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTierGlow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class DailyRewardSettingsCodec {
    private DailyRewardSettingsCodec() {}

    public static CompoundTag encode(DailyRewardSettings value) {
        CompoundTag tag = new CompoundTag();
        ListTag tiers = new ListTag();
        for (DailyRewardTier tier : value.tiers()) {
            CompoundTag row = new CompoundTag();
            row.putString("id", tier.id());
            row.putString("label", tier.label());
            row.putInt("balance_percent", tier.balancePercent());
            row.putInt("weight", tier.weight());
            row.putString("glow", tier.glow().name());
            tiers.add(row);
        }
        tag.put("tiers", tiers);
        return tag;
    }

    public static DailyRewardSettings decode(CompoundTag tag) {
        // Because of the type check, a non-list value stored under tiers also falls back to
        // defaults.
        if (tag == null || !tag.contains("tiers", Tag.TAG_LIST)) {
            return DailyRewardSettings.defaults();
        }
        List<DailyRewardTier> tiers = new ArrayList<>();
        // getList returns an empty list when the stored elements are not compounds. That empty
        // list reaches the empty check below and yields defaults.
        ListTag list = tag.getList("tiers", Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag row = (CompoundTag) raw;
            tiers.add(new DailyRewardTier(
                row.getString("id"),
                row.getString("label"),
                row.getInt("balance_percent"),
                row.getInt("weight"),
                DailyRewardTierGlow.fromString(row.getString("glow"))
            ));
        }
        if (tiers.isEmpty()) {
            return DailyRewardSettings.defaults();
        }
        // List.copyOf hands the settings an unmodifiable copy of the decoded tiers.
        return new DailyRewardSettings(List.copyOf(tiers));
    }
}
