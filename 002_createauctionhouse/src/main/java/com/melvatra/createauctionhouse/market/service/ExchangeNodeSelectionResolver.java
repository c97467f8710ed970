/*
 * Works out which exchange node a player has selected, and makes sure the player's loaded nodes
 * are bound to the market. resolveSelectedKey walks a fallback chain: the in-memory selection,
 * then the persisted selection, then the first persisted link, then the first registered node. Any
 * fallback it uses is written back with selectExchangeNode, so the next call returns from the
 * in-memory map. prepareNode binds a loaded node that has no link but is recorded in persistence,
 * and refreshes the automation link of a node that is already linked. The lookup helpers call
 * prepareNode before testing hasMarketLink, and restoreLinksOnLogin runs it for every known key of
 * the player.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ExchangeNodeSelectionResolver {
    private ExchangeNodeSelectionResolver() {
    }

    /**
     * Returns "" when either argument is null or no step of the chain finds a key, and callers
     * treat a blank key as no selection; a result from any step after the in-memory one is also
     * stored in the runtime selection.
     */
    public static String resolveSelectedKey(MarketRuntime runtime, UUID owner) {
        if (runtime == null || owner == null) {
            return "";
        }
        String inMemory = runtime.selectedExchangeNodeKey.getOrDefault(owner, "");
        if (!inMemory.isBlank()) {
            return inMemory;
        }
        String persisted = ExchangeNodeLinkPersistence.selectedKey(runtime.state, owner);
        if (!persisted.isBlank()) {
            // Copying the persisted key into the runtime map lets the next call return early at
            // the in-memory check.
            runtime.selectExchangeNode(owner, persisted);
            return persisted;
        }
        // Fall back to the first persisted link, then the first registered node.
        for (String linked : ExchangeNodeLinkPersistence.linkedKeys(runtime.state, owner)) {
            runtime.selectExchangeNode(owner, linked);
            return linked;
        }
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(runtime.server, owner)) {
            runtime.selectExchangeNode(owner, ref.key());
            return ref.key();
        }
        return "";
    }

    public static Optional<ExchangeNodeBlockEntity> resolveSelectedLinkedNode(MinecraftServer server, MarketRuntime runtime, UUID owner) {
        String key = resolveSelectedKey(runtime, owner);
        if (key.isBlank()) {
            return Optional.empty();
        }
        // A node that is recorded in persistence but whose block entity has no link yet gets bound
        // here, so it can pass the hasMarketLink filter below.
        prepareNode(server, runtime, owner, key);
        return ExchangePlayerContractService.resolveNode(server, owner, key)
            .filter(ExchangeNodeBlockEntity::hasMarketLink);
    }

    public static Optional<ExchangeNodeBlockEntity> resolveSelectedLinkedNode(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return Optional.empty();
        }
        return resolveSelectedLinkedNode(player.getServer(), MarketManager.marketRuntime(player.getServer()), player.getUUID());
    }

    /**
     * Returns a player-facing message for the first check that fails, in this order: no key, node
     * not loaded or not owned, node still unlinked after prepareNode; returns "" when the node is
     * usable.
     */
    public static String contractNodeFailure(MinecraftServer server, MarketRuntime runtime, UUID owner) {
        String key = resolveSelectedKey(runtime, owner);
        if (key.isBlank()) {
            return "Link a node: Trade tab → Link node, then right-click your exchange node in the world";
        }
        // This is checked before prepareNode because prepareNode does nothing for a node it cannot
        // resolve, and the player would then get the "not linked" message instead.
        if (ExchangePlayerContractService.resolveNode(server, owner, key).isEmpty()) {
            return "That node is not loaded — go near it so the chunk loads, then try again";
        }
        prepareNode(server, runtime, owner, key);
        if (ExchangePlayerContractService.resolveNode(server, owner, key).filter(ExchangeNodeBlockEntity::hasMarketLink).isEmpty()) {
            return "Node is not linked — right-click it while Link node mode is active, or use Unlink then Link again";
        }
        return "";
    }

    public static void restoreLinksOnLogin(ServerPlayer player, MarketRuntime runtime) {
        if (player == null || runtime == null || player.getServer() == null) {
            return;
        }
        UUID owner = player.getUUID();
        ExchangeNodeLinkPersistence.restoreRuntimeSelection(runtime, owner);
        // The LinkedHashSet drops keys that appear both in the persisted links and in the
        // registry, and keeps the persisted keys first, so each node is prepared once.
        Set<String> keys = new LinkedHashSet<>(ExchangeNodeLinkPersistence.linkedKeys(runtime.state, owner));
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(player.getServer(), owner)) {
            keys.add(ref.key());
        }
        for (String key : keys) {
            prepareNode(player.getServer(), runtime, owner, key);
        }
        // Runs after restoreRuntimeSelection and fills in a fallback selection if none was
        // restored.
        resolveSelectedKey(runtime, owner);
    }

    public static void prepareNode(MinecraftServer server, MarketRuntime runtime, UUID owner, String nodeKey) {
        if (server == null || runtime == null || owner == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }
        // A key counts as persisted if it is in the linked list or equals the persisted selection;
        // only such nodes are re-bound, so a node that is registered but was never linked stays
        // unlinked.
        boolean persisted = ExchangeNodeLinkPersistence.linkedKeys(runtime.state, owner).contains(nodeKey)
            || nodeKey.equals(ExchangeNodeLinkPersistence.selectedKey(runtime.state, owner));
        ExchangePlayerContractService.resolveNode(server, owner, nodeKey).ifPresent(node -> {
            // refreshAutomationLink needs a ServerLevel, so a node in any other kind of level is
            // left untouched.
            if (!(node.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (!node.hasMarketLink() && persisted) {
                // Binds the node to the world's automation network id, which is created if it does
                // not exist yet.
                node.bindToMarket(runtime.state.exchangeAutomationNetworkIdOrCreate());
            } else if (node.hasMarketLink()) {
                node.refreshAutomationLink(level);
            }
        });
    }

    /**
     * Returns true as soon as a persisted link exists, even if that node is not loaded; otherwise
     * it needs a registered node that is loaded, owned by the player and linked.
     */
    public static boolean hasLoadedLinkedNode(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) {
            return false;
        }
        MarketRuntime runtime = MarketManager.marketRuntime(server);
        if (ExchangeNodeLinkPersistence.hasPersistedLink(runtime.state, owner)) {
            return true;
        }
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(server, owner)) {
            if (ExchangePlayerContractService.resolveNode(server, owner, ref.key())
                .filter(ExchangeNodeBlockEntity::hasMarketLink)
                .isPresent()) {
                return true;
            }
        }
        return false;
    }
}
