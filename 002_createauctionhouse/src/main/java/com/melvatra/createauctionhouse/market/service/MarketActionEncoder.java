/*
 * Builds AdminActionOption values and writes them into NBT CompoundTags. The factories differ in
 * the id they derive, the category they pick from the action type and the destructive flag. Every
 * factory produces an enabled action with an empty value and an empty disabled reason.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

final class MarketActionEncoder {
    private MarketActionEncoder() {}

    static CompoundTag encodeAction(AdminActionOption action) {
        // Writes ten keys under fixed names, and a reader must use the same names, such as target
        // for targetId and long_value for longValue.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", action.id());
        tag.putString("label", action.label());
        tag.putString("category", action.category().name());
        tag.putString("type", action.type().name());
        tag.putString("target", action.targetId());
        tag.putString("value", action.value());
        tag.putLong("long_value", action.longValue());
        tag.putBoolean("enabled", action.enabled());
        tag.putString("disabled_reason", action.disabledReason());
        tag.putBoolean("destructive", action.destructive());
        return tag;
    }

    static AdminActionOption toggle(String label, String target) {
        // The id is toggle_ followed by the target, giving one toggle id per target; toggles are
        // always GENERAL and not destructive.
        return new AdminActionOption(
                "toggle_" + target,
                label,
                AdminActionCategory.GENERAL,
                AdminActionType.TOGGLE_FEATURE,
                target,
                "",
                0L,
                true,
                "",
                false);
    }

    static AdminActionOption adjustLong(String label, AdminActionType type, String target, long delta) {
        return new AdminActionOption(
                "adj_" + target + "_" + delta,
                label,
                switch (type) {
                    case ADJUST_AUCTION_LONG -> AdminActionCategory.AUCTIONS;
                    case ADJUST_ORDER_LONG -> AdminActionCategory.ORDERS;
                    default -> AdminActionCategory.GENERAL;
                },
                type,
                target,
                "",
                delta,
                true,
                "",
                false);
    }

    static AdminActionOption adjustInt(String label, AdminActionType type, String target, long delta) {
        return new AdminActionOption(
                "adjint_" + target + "_" + delta,
                label,
                switch (type) {
                    case ADJUST_AUCTION_INT -> AdminActionCategory.AUCTIONS;
                    case ADJUST_ORDER_INT -> AdminActionCategory.ORDERS;
                    default -> AdminActionCategory.GENERAL;
                },
                type,
                target,
                "",
                delta,
                true,
                "",
                false);
    }

    static AdminActionOption simple(AdminActionType type, String label, String target, boolean destructive) {
        return new AdminActionOption(
                type.name().toLowerCase(Locale.ROOT),
                label,
                type == AdminActionType.VALIDATE ? AdminActionCategory.GENERAL : AdminActionCategory.MAINTENANCE,
                type,
                target,
                "",
                0L,
                true,
                "",
                destructive);
    }
}
