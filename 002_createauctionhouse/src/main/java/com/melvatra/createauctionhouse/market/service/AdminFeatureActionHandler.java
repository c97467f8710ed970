/*
 * Applies admin toggles and step adjustments to the world's feature settings and general admin
 * settings held in runtime.state. Each method reads the current settings object and builds a
 * replacement that changes the one component chosen by a string key. It copies every other
 * component over unchanged and writes the result back through the state setter. Numeric steps add
 * a signed delta and clamp the result to a floor, and tax percentages also to a ceiling of 100. An
 * unrecognised key writes the unchanged object back without raising an error, and no validation
 * pass is run here.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

/**
 * Holds no state of its own: every call reads and replaces settings on the shared runtime, so
 * calls compose, and toggling "auctions" twice restores the original flag.
 */
final class AdminFeatureActionHandler {
    /**
     * The runtime's state is read at the start of each call rather than kept here.
     */
    private final MarketRuntime runtime;

    AdminFeatureActionHandler(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Keys are matched exactly and case-sensitively, so "daily_rewards" flips dailyRewardsEnabled
     * while "dailyRewards" falls to the default and changes nothing. A null key throws
     * NullPointerException from the string switch before anything is written.
     */
    void toggleFeature(String key) {
        MarketWorldState state = runtime.state;
        FeatureSettings f = state.featureSettings();
        // The constructor takes every flag positionally, so each case must keep the argument order
        // exactly. Swapping two booleans would still compile but would cross-wire two features.
        state.setFeatureSettings(switch (key) {
            case "auctions" -> new FeatureSettings(!f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "orders" -> new FeatureSettings(f.auctionsEnabled(), !f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "shop" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), !f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "sell" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), !f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "exchange" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), !f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "pricing" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), !f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "history" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), !f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "mailbox" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), !f.mailboxEnabled(), f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "daily_rewards" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), !f.dailyRewardsEnabled(), f.numismaticsPhysicalCurrencyEnabled());
            case "numismatics_physical" -> new FeatureSettings(f.auctionsEnabled(), f.ordersEnabled(), f.serverShopEnabled(), f.serverSellEnabled(), f.centralExchangeEnabled(), f.dynamicPricingEnabled(), f.historyEnabled(), f.mailboxEnabled(), f.dailyRewardsEnabled(), !f.numismaticsPhysicalCurrencyEnabled());
            // For an unknown key the current object itself is passed back, so the setter still
            // runs but the content is identical.
            default -> f;
        });
    }

    /**
     * The three money keys pass delta through SpurMoney.toMills before adding it, while the two
     * duration keys add delta unconverted to the seconds fields.
     */
    void adjustGeneralLong(String key, long delta) {
        MarketWorldState state = runtime.state;
        AdminSettings s = state.adminSettings();
        state.setAdminSettings(switch (key) {
            // The transaction cap never drops below SpurMoney.MILLS_PER_SPUR. A negative step
            // larger than the current cap yields exactly that floor rather than zero or a negative
            // value.
            case "maxTransaction" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), Math.max(SpurMoney.MILLS_PER_SPUR, s.maxTransactionSpur() + SpurMoney.toMills(delta)), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // The listing creation fee floors at 0, so stepping down past zero leaves no fee
            // rather than a negative one.
            case "listingFee" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), Math.max(0, s.listingCreationFeeSpur() + SpurMoney.toMills(delta)), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // The order creation fee here also floors at 0. It is a field of AdminSettings,
            // separate from the OrderSettings fee that AdminOrderSettingsActionHandler adjusts.
            case "orderFee" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), Math.max(0, s.orderCreationFeeSpur() + SpurMoney.toMills(delta)), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // The default listing duration floors at 60 seconds: from 120 with delta -300 the sum
            // is -180, and Math.max returns 60. No upper bound against maxListingDurationSeconds
            // is applied here.
            case "listingDefaultDuration" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), Math.max(60L, s.defaultListingDurationSeconds() + delta), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // The default order duration uses the same 60-second floor and likewise has no upper
            // bound here.
            case "orderDefaultDuration" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), Math.max(60L, s.defaultOrderDurationSeconds() + delta), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // For an unknown key the current AdminSettings is written back as is.
            default -> s;
        });
    }

    /**
     * The sum of an int setting and a long delta is computed in long, clamped, and then cast back
     * to int for the constructor.
     */
    void adjustGeneralInt(String key, long delta) {
        MarketWorldState state = runtime.state;
        AdminSettings s = state.adminSettings();
        state.setAdminSettings(switch (key) {
            // The permission level floors at 0 with no ceiling: from 2 with delta -5 the result is
            // 0.
            case "opLevel" -> new AdminSettings((int) Math.max(0, s.adminPermissionLevel() + delta), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // Sale tax is clamped into 0..100 before the cast, so 95 + 10 = 105 becomes 100 and 3
            // - 10 = -7 becomes 0.
            case "listingTax" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), (int) Math.max(0, Math.min(100, s.listingSaleTaxPercent() + delta)), s.orderCreationFeeSpur(), s.orderFulfillmentTaxPercent(), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            // Fulfillment tax uses the same 0..100 clamp and is separate from
            // OrderSettings.fulfillmentTaxPercent.
            case "orderTax" -> new AdminSettings(s.adminPermissionLevel(), s.expensiveConfirmationThresholdSpur(), s.maxTransactionSpur(), s.defaultListingDurationSeconds(), s.defaultOrderDurationSeconds(), s.maxListingDurationSeconds(), s.maxOrderDurationSeconds(), s.listingCreationFeeSpur(), s.listingSaleTaxPercent(), s.orderCreationFeeSpur(), (int) Math.max(0, Math.min(100, s.orderFulfillmentTaxPercent() + delta)), s.maxActiveListingsPerPlayer(), s.maxActiveOrdersPerPlayer(), s.dimensionWhitelistMode(), s.bannedDimensionIds(), s.allowedDimensionIds(), s.showPlayerRankings(), s.playerRankingMetric(), s.balanceRefreshIntervalSeconds(), s.compactNumberFormat(), s.adminCompactNumberFormat(), s.useThousandsSeparators(), s.newPlayerBankBonusEnabled(), s.newPlayerBankBonusSpur());
            default -> s;
        });
    }
}
