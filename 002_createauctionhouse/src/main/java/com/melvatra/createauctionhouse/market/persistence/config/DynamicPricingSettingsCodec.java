/*
 * Converts dynamic pricing settings to and from NBT. decode fills most missing numeric keys with
 * fixed literals rather than a defaults object. It also bounds a few values: the interval and
 * target stock to at least 1, and the negative stock limit to at most 0.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;

import net.minecraft.nbt.CompoundTag;

public final class DynamicPricingSettingsCodec {
    private DynamicPricingSettingsCodec() {}

    public static CompoundTag encode(DynamicPricingSettings value) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enabled", value.enabled());
        tag.putLong("interval", value.updateIntervalSeconds());
        tag.putDouble("smoothing", value.smoothingFactor());
        tag.putDouble("max_change", value.maxPercentChangePerUpdate());
        // The sensitivity value is stored under the supply_weight key, and decode reads it back
        // from that same key.
        tag.putDouble("supply_weight", value.sensitivity());
        tag.putLong("target_stock", value.defaultTargetStock());
        tag.putDouble("min_mult", value.minMultiplier());
        tag.putDouble("max_mult", value.maxMultiplier());
        tag.putBoolean("freeze", value.freezeAllPrices());
        tag.putBoolean("allow_negative", value.allowNegativeStockByDefault());
        tag.putLong("negative_limit", value.defaultNegativeStockLimit());
        return tag;
    }

    public static DynamicPricingSettings decode(CompoundTag tag) {
        // enabled and freeze read false when absent, but allow_negative reads true. The interval
        // floor also applies to a missing key, since getLong then gives 0, which becomes 1.
        // Math.min turns a stored limit of 50 into 0 and keeps -200 as is.
        return new DynamicPricingSettings(
            tag.getBoolean("enabled"),
            Math.max(1L, tag.getLong("interval")),
            tag.contains("smoothing") ? tag.getDouble("smoothing") : 0.20D,
            tag.contains("max_change") ? tag.getDouble("max_change") : 0.05D,
            tag.contains("supply_weight") ? tag.getDouble("supply_weight") : 0.35D,
            tag.contains("target_stock") ? Math.max(1L, tag.getLong("target_stock")) : 1024L,
            tag.contains("min_mult") ? tag.getDouble("min_mult") : 0.25D,
            tag.contains("max_mult") ? tag.getDouble("max_mult") : 10.0D,
            tag.getBoolean("freeze"),
            !tag.contains("allow_negative") || tag.getBoolean("allow_negative"),
            tag.contains("negative_limit") ? Math.min(0L, tag.getLong("negative_limit")) : -1024L
        );
    }
}
