package com.melvatra.createauctionhouse.market.service;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Answers whether a player has a loaded, linked Exchange Node.
 */
public final class ExchangeNodeLinkService {
    private ExchangeNodeLinkService() {
    }

    public static boolean hasLinkedActiveNode(MinecraftServer server, UUID owner) {
        // A null server or owner returns false rather than throwing.
        if (server == null || owner == null) {
            return false;
        }
        return ExchangeNodeSelectionResolver.hasLoadedLinkedNode(server, owner);
    }
}
