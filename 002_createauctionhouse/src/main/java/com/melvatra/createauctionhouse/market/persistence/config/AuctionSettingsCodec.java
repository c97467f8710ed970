/*
 * Converts auction settings to and from NBT, storing booleans, numbers and item-id sets under
 * their own keys, with item ids as lists of string tags. Decoding starts from
 * AuctionSettings.defaults(). Missing booleans take the default, and prices, durations and the
 * active-listing cap must be positive. The fee may be zero, tax must lie from 0 to 100, and any
 * other value falls back.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.AuctionSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class AuctionSettingsCodec {
    private AuctionSettingsCodec() {
    }

    public static CompoundTag encode(AuctionSettings value) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("allow_listing_creation", value.allowListingCreation());
        tag.putBoolean("allow_listing_cancel", value.allowListingCancellation());
        tag.putBoolean("allow_partial", value.allowPartialPurchases());
        tag.putBoolean("allow_auto_return", value.allowExpiredListingAutoReturn());
        tag.putBoolean("allow_self_buy", value.allowSelfBuy());
        tag.putInt("max_active", value.maxActiveListingsPerPlayer());
        // Prices are stored as raw longs, and decoding applies no legacy Spur conversion, unlike
        // AdminSettingsCodec.
        tag.putLong("min_price", value.minUnitPriceSpur());
        tag.putLong("max_price", value.maxUnitPriceSpur());
        tag.putLong("min_duration", value.minDurationSeconds());
        tag.putLong("default_duration", value.defaultDurationSeconds());
        tag.putLong("max_duration", value.maxDurationSeconds());
        tag.putLong("fee", value.listingCreationFeeSpur());
        tag.putInt("tax", value.saleTaxPercent());
        tag.putBoolean("whitelist", value.whitelistMode());
        // Item ids are written in the set's iteration order.
        tag.put("banned", encodeStrings(value.bannedItemIds()));
        tag.put("allowed", encodeStrings(value.allowedItemIds()));
        return tag;
    }

    public static AuctionSettings decode(CompoundTag tag) {
        AuctionSettings d = AuctionSettings.defaults();
        return new AuctionSettings(
            boolValue(tag, "allow_listing_creation", d.allowListingCreation()),
            boolValue(tag, "allow_listing_cancel", d.allowListingCancellation()),
            boolValue(tag, "allow_partial", d.allowPartialPurchases()),
            boolValue(tag, "allow_auto_return", d.allowExpiredListingAutoReturn()),
            boolValue(tag, "allow_self_buy", d.allowSelfBuy()),
            positiveInt(tag, "max_active", d.maxActiveListingsPerPlayer()),
            positiveLong(tag, "min_price", d.minUnitPriceSpur()),
            positiveLong(tag, "max_price", d.maxUnitPriceSpur()),
            positiveLong(tag, "min_duration", d.minDurationSeconds()),
            positiveLong(tag, "default_duration", d.defaultDurationSeconds()),
            positiveLong(tag, "max_duration", d.maxDurationSeconds()),
            nonNegativeLong(tag, "fee", d.listingCreationFeeSpur()),
            clampPercent(tag.contains("tax") ? tag.getInt("tax") : d.saleTaxPercent(), d.saleTaxPercent()),
            boolValue(tag, "whitelist", d.whitelistMode()),
            decodeStrings(tag.getList("banned", Tag.TAG_STRING)),
            decodeStrings(tag.getList("allowed", Tag.TAG_STRING))
        );
    }

    private static boolean boolValue(CompoundTag tag, String key, boolean fallback) {
        return tag.contains(key) ? tag.getBoolean(key) : fallback;
    }

    private static long positiveLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value > 0L ? value : fallback;
    }

    private static long nonNegativeLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value >= 0L ? value : fallback;
    }

    private static int positiveInt(CompoundTag tag, String key, int fallback) {
        int value = tag.contains(key) ? tag.getInt(key) : fallback;
        return value > 0 ? value : fallback;
    }

    private static int clampPercent(int value, int fallback) {
        return value >= 0 && value <= 100 ? value : fallback;
    }

    private static ListTag encodeStrings(Set<String> values) {
        ListTag tag = new ListTag();
        for (String value : values) {
            tag.add(StringTag.valueOf(value));
        }
        return tag;
    }

    /**
     * The LinkedHashSet keeps list order and collapses repeated ids into one entry.
     */
    private static Set<String> decodeStrings(ListTag values) {
        LinkedHashSet<String> decoded = new LinkedHashSet<>();
        for (Tag value : values) {
            decoded.add(value.getAsString());
        }
        return decoded;
    }
}
