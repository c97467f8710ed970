/*
 * Derives the ordered tab names for the admin and player menus from the feature toggles and the
 * rankings setting, and picks a player's starting tab. The admin list always starts with General
 * and Players and always contains Companies. The player list has none of these and can be empty.
 * Mailbox is added to the player list when the player's mailbox is unlocked, even if the mailbox
 * feature is off. defaultPlayerTab rebuilds the player list and picks from it by a fixed priority.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds admin and player tab lists and default tabs from feature and admin settings.
 */
final class MarketTabStateBuilder {

    /**
     * Tab order in the menu is the order in which tabs are added here; Companies sits
     * unconditionally between Central Exchange and Mailbox.
     */
    List<String> buildAdminTabs(FeatureSettings features, AdminSettings admin) {
        List<String> tabs = new ArrayList<>(List.of("General", "Players"));
        if (admin.showPlayerRankings()) {
            tabs.add("Leaderboard");
        }
        if (features.auctionsEnabled()) {
            tabs.add("Auctions");
        }
        if (features.ordersEnabled()) {
            tabs.add("Orders");
        }
        if (features.serverShopEnabled()) {
            tabs.add("Server Shop");
        }
        if (features.serverSellEnabled()) {
            tabs.add("Server Sell");
        }
        if (features.centralExchangeEnabled()) {
            tabs.add("Central Exchange");
        }
        tabs.add("Companies");
        if (features.mailboxEnabled()) {
            tabs.add("Mailbox");
        }
        if (features.dailyRewardsEnabled()) {
            tabs.add("Daily Rewards");
        }
        if (features.historyEnabled()) {
            tabs.add("History");
        }
        return tabs;
    }

    List<String> buildPlayerTabs(FeatureSettings features, AdminSettings admin, boolean mailboxUnlocked) {
        List<String> tabs = new ArrayList<>();
        if (admin.showPlayerRankings()) {
            tabs.add("Leaderboard");
        }
        if (features.auctionsEnabled()) {
            tabs.add("Auctions");
        }
        if (features.ordersEnabled()) {
            tabs.add("Orders");
        }
        if (features.serverShopEnabled()) {
            tabs.add("Server Shop");
        }
        if (features.serverSellEnabled()) {
            tabs.add("Server Sell");
        }
        if (features.centralExchangeEnabled()) {
            tabs.add("Central Exchange");
        }
        // For example, with mailboxEnabled false and mailboxUnlocked true, Mailbox still appears.
        if (features.mailboxEnabled() || mailboxUnlocked) {
            tabs.add("Mailbox");
        }
        if (features.dailyRewardsEnabled()) {
            tabs.add("Daily Rewards");
        }
        if (features.historyEnabled()) {
            tabs.add("History");
        }
        return tabs;
    }

    /**
     * Priority: an unlocked mailbox first, then Auctions, Orders, Server Shop, Server Sell, a
     * feature-enabled Mailbox, then Central Exchange. For example, with the mailbox feature on,
     * the mailbox locked and only Central Exchange otherwise enabled, the result is Mailbox.
     */
    String defaultPlayerTab(FeatureSettings features, AdminSettings admin, boolean mailboxUnlocked) {
        List<String> tabs = buildPlayerTabs(features, admin, mailboxUnlocked);
        if (mailboxUnlocked && tabs.contains("Mailbox")) {
            return "Mailbox";
        }
        if (tabs.contains("Auctions")) {
            return "Auctions";
        }
        if (tabs.contains("Orders")) {
            return "Orders";
        }
        if (tabs.contains("Server Shop")) {
            return "Server Shop";
        }
        if (tabs.contains("Server Sell")) {
            return "Server Sell";
        }
        if (tabs.contains("Mailbox")) {
            return "Mailbox";
        }
        if (tabs.contains("Central Exchange")) {
            return "Central Exchange";
        }
        // This is reached only when the list holds just some of Leaderboard, Daily Rewards and
        // History; it returns the first of these, such as Leaderboard when rankings are shown. An
        // empty list yields "Auctions".
        return tabs.isEmpty() ? "Auctions" : tabs.getFirst();
    }
}
