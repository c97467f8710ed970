package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared logic for linking an exchange node block entity to the market Exchange.
 */
public final class ExchangeNodeLinker {
    private ExchangeNodeLinker() {
    }

    /**
     * Claims the node for {@code player} (when unowned) and binds it to the market's Exchange
     * automation network. Returns whether the node was linked.
     */
    public static boolean tryLinkNodeToMarket(
        ServerLevel level,
        ExchangeNodeBlockEntity node,
        ServerPlayer player
    ) {
        // A node owned by someone else is never claimed or relinked.
        if (node.getOwner() != null && !node.getOwner().equals(player.getUUID())) {
            return false;
        }
        if (node.getOwner() == null) {
            // Claiming may fail, so ownership is checked again below rather than assumed.
            node.tryClaimOwner(player);
        }
        if (node.getOwner() == null || !node.getOwner().equals(player.getUUID())) {
            return false;
        }

        // Every node shares the market's single exchange automation network id, created on first
        // use.
        UUID networkId = MarketManager.marketRuntime(level.getServer()).state.exchangeAutomationNetworkIdOrCreate();
        node.bindToMarket(networkId);

        // Select the newly linked node for the player.
        String nodeKey = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
        MarketManager.marketRuntime(level.getServer()).selectExchangeNode(player.getUUID(), nodeKey);
        return true;
    }
}
