/*
 * Builds a one-line chat notice from the posting player's profile name, the quantity, the item
 * label and the price per unit. It sends the notice to every online player through the server's
 * player list.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Global chat line when a player posts a sell ask or buy offer.
 * Shown to all online players.
 */
public final class MarketAnnouncementService {
    private MarketAnnouncementService() {}

    public static void announceListing(ServerPlayer player, String itemId, long quantity, long unitPriceSpur) {
        String item = MarketUiFormatters.itemLabel(itemId);
        String price = MarketUiFormatters.formatSpur(unitPriceSpur);
        // Produces text such as: <name> posted 16 <item> ask: <price> each. MarketUiFormatters
        // formats the item label and the price.
        broadcast(
                player,
                player.getGameProfile().getName() + " posted " + quantity + " " + item + " ask: " + price + " each");
    }

    public static void announceOrder(ServerPlayer player, String itemId, long quantity, long unitOfferSpur) {
        String item = MarketUiFormatters.itemLabel(itemId);
        String price = MarketUiFormatters.formatSpur(unitOfferSpur);
        broadcast(
                player,
                player.getGameProfile().getName() + " ordered " + quantity + " " + item + ", bid: " + price + " each");
    }

    private static void broadcast(ServerPlayer player, String message) {
        // A missing player or server, or blank text, sends nothing. The false flag puts the line
        // in chat rather than the action bar.
        if (player == null || player.server == null || message == null || message.isBlank()) {
            return;
        }
        player.server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }
}
