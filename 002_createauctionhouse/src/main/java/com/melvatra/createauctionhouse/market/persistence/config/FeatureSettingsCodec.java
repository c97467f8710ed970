/*
 * Maps each feature toggle to a boolean NBT key and back. On decode, the first eight toggles read
 * as false when their key is missing. daily_rewards and numismatics_physical read as true when
 * absent, so a tag saved without those two keys turns them on.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.FeatureSettings;

import net.minecraft.nbt.CompoundTag;

public final class FeatureSettingsCodec {
    private FeatureSettingsCodec() {}

    public static CompoundTag encode(FeatureSettings value) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("auctions", value.auctionsEnabled());
        tag.putBoolean("orders", value.ordersEnabled());
        tag.putBoolean("shop", value.serverShopEnabled());
        tag.putBoolean("sell", value.serverSellEnabled());
        tag.putBoolean("exchange", value.centralExchangeEnabled());
        tag.putBoolean("pricing", value.dynamicPricingEnabled());
        tag.putBoolean("history", value.historyEnabled());
        tag.putBoolean("mailbox", value.mailboxEnabled());
        tag.putBoolean("daily_rewards", value.dailyRewardsEnabled());
        tag.putBoolean("numismatics_physical", value.numismaticsPhysicalCurrencyEnabled());
        return tag;
    }

    public static FeatureSettings decode(CompoundTag tag) {
        // The arguments are positional booleans, so their order must match the FeatureSettings
        // constructor. Swapping two of them still compiles but crosses the toggles.
        return new FeatureSettings(
            tag.getBoolean("auctions"),
            tag.getBoolean("orders"),
            tag.getBoolean("shop"),
            tag.getBoolean("sell"),
            tag.getBoolean("exchange"),
            tag.getBoolean("pricing"),
            tag.getBoolean("history"),
            tag.getBoolean("mailbox"),
            !tag.contains("daily_rewards") || tag.getBoolean("daily_rewards"),
            !tag.contains("numismatics_physical") || tag.getBoolean("numismatics_physical")
        );
    }
}
