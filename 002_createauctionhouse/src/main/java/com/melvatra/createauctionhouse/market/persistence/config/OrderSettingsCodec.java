/*
 * Converts order settings to and from NBT. decode starts from OrderSettings.defaults() and sends
 * each scalar through a small helper. A missing key, or a stored value outside its allowed range,
 * is replaced by the matching default instead of being clamped to a bound. Banned and allowed item
 * ids are stored as lists of string tags and come back as insertion-ordered sets.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.OrderSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class OrderSettingsCodec {
    private OrderSettingsCodec() {}

    public static CompoundTag encode(OrderSettings value) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("allow_create", value.allowOrderCreation());
        tag.putBoolean("allow_cancel", value.allowOrderCancellation());
        tag.putBoolean("allow_partial", value.allowPartialFulfillment());
        tag.putBoolean("allow_self_fill", value.allowSelfFill());
        tag.putBoolean("escrow", value.requireEscrowUpfront());
        tag.putBoolean("refund_cancel", value.refundEscrowOnCancel());
        tag.putBoolean("refund_expire", value.refundEscrowOnExpire());
        tag.putInt("max_active", value.maxActiveOrdersPerPlayer());
        tag.putLong("min_offer", value.minUnitOfferSpur());
        tag.putLong("max_offer", value.maxUnitOfferSpur());
        tag.putLong("min_duration", value.minDurationSeconds());
        tag.putLong("default_duration", value.defaultDurationSeconds());
        tag.putLong("max_duration", value.maxDurationSeconds());
        tag.putLong("fee", value.orderCreationFeeSpur());
        tag.putInt("tax", value.fulfillmentTaxPercent());
        tag.putBoolean("whitelist", value.whitelistMode());
        tag.put("banned", encodeStrings(value.bannedItemIds()));
        tag.put("allowed", encodeStrings(value.allowedItemIds()));
        return tag;
    }

    public static OrderSettings decode(CompoundTag tag) {
        OrderSettings defaults = OrderSettings.defaults();
        return new OrderSettings(
            boolValue(tag, "allow_create", defaults.allowOrderCreation()),
            boolValue(tag, "allow_cancel", defaults.allowOrderCancellation()),
            boolValue(tag, "allow_partial", defaults.allowPartialFulfillment()),
            boolValue(tag, "allow_self_fill", defaults.allowSelfFill()),
            boolValue(tag, "escrow", defaults.requireEscrowUpfront()),
            boolValue(tag, "refund_cancel", defaults.refundEscrowOnCancel()),
            boolValue(tag, "refund_expire", defaults.refundEscrowOnExpire()),
            positiveInt(tag, "max_active", defaults.maxActiveOrdersPerPlayer()),
            positiveLong(tag, "min_offer", defaults.minUnitOfferSpur()),
            positiveLong(tag, "max_offer", defaults.maxUnitOfferSpur()),
            positiveLong(tag, "min_duration", defaults.minDurationSeconds()),
            positiveLong(tag, "default_duration", defaults.defaultDurationSeconds()),
            positiveLong(tag, "max_duration", defaults.maxDurationSeconds()),
            nonNegativeLong(tag, "fee", defaults.orderCreationFeeSpur()),
            clampPercent(tag.contains("tax") ? tag.getInt("tax") : defaults.fulfillmentTaxPercent(), defaults.fulfillmentTaxPercent()),
            boolValue(tag, "whitelist", defaults.whitelistMode()),
            decodeStrings(tag.getList("banned", Tag.TAG_STRING)),
            decodeStrings(tag.getList("allowed", Tag.TAG_STRING))
        );
    }

    /**
     * A present key is read even when it is false; only an absent key takes the fallback.
     */
    private static boolean boolValue(CompoundTag tag, String key, boolean fallback) {
        return tag.contains(key) ? tag.getBoolean(key) : fallback;
    }

    /**
     * Zero or negative values give the fallback, so a stored min_offer of 0 loads as the default.
     * The fallback itself is returned without being checked.
     */
    private static long positiveLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value > 0L ? value : fallback;
    }

    /**
     * Unlike positiveLong, zero is kept here, so a stored fee of 0 stays 0 while -1 loads as the
     * default.
     */
    private static long nonNegativeLong(CompoundTag tag, String key, long fallback) {
        long value = tag.contains(key) ? tag.getLong(key) : fallback;
        return value >= 0L ? value : fallback;
    }

    /**
     * Same rule as positiveLong, for int fields: values of 0 or below fall back.
     */
    private static int positiveInt(CompoundTag tag, String key, int fallback) {
        int value = tag.contains(key) ? tag.getInt(key) : fallback;
        return value > 0 ? value : fallback;
    }

    private static int clampPercent(int value, int fallback) {
        return value >= 0 && value <= 100 ? value : fallback;
    }

    /**
     * Values are written in the set's iteration order, and decodeStrings preserves that order on
     * load.
     */
    private static ListTag encodeStrings(Set<String> values) {
        ListTag tag = new ListTag();
        for (String value : values) {
            tag.add(StringTag.valueOf(value));
        }
        return tag;
    }

    /**
     * LinkedHashSet drops repeated ids and keeps each one at its first position. getAsString reads
     * each element's text.
     */
    private static Set<String> decodeStrings(ListTag values) {
        LinkedHashSet<String> decoded = new LinkedHashSet<>();
        for (Tag value : values) {
            decoded.add(value.getAsString());
        }
        return decoded;
    }
}
