/*
 * Carries out player actions on exchange nodes: starting a link session, selecting a node,
 * unlinking it and cycling its ports, and it passes schedule actions on to runtime services. Every
 * node lookup goes through resolveNode, which returns a node only when its dimension exists, its
 * position is loaded, the block entity there is an exchange node and the owner matches. Actions on
 * the selected node use ExchangeNodeSelectionResolver, so they also get its fallback selection and
 * the re-binding of persisted links.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ExchangePlayerContractService {
    private final MarketRuntime runtime;

    public ExchangePlayerContractService(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    public MarketResult beginLink(ServerPlayer player) {
        ExchangeNodeLinkSession.begin(player, 6000);
        return MarketResult.ok("Right-click your Exchange Node to link it to the market.");
    }

    public MarketResult selectNode(ServerPlayer player, String nodeKey) {
        // The key must parse and resolve to a loaded node owned by the player. The selection is
        // then stored through the runtime only; this method writes nothing to persistence.
        ExchangeNodeRegistry.NodeRef ref = ExchangeNodeRegistry.NodeRef.parse(nodeKey);
        if (ref == null) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Invalid node");
        }
        if (resolveNode(runtime.server, player.getUUID(), nodeKey).isEmpty()) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "Exchange node not found or not owned");
        }
        runtime.selectExchangeNode(player.getUUID(), nodeKey);
        return MarketResult.ok("Node selected");
    }

    public MarketResult addSchedule(ServerPlayer player) {
        // Legacy schedules are migrated first, so they exist in their current form before the
        // contract is bound.
        LegacyExchangeScheduleMigration.migratePlayerSchedules(runtime, player);
        return runtime.exchangeNodeContractService().bindContract(player);
    }

    /**
     * Unlink the selected exchange node from the market and clear the player's node selection.
     */
    public MarketResult unlinkSelectedNode(ServerPlayer player) {
        // selectedNode returns only a linked node, so a selection that is not linked gets this
        // not-found message.
        ExchangeNodeBlockEntity node = selectedNode(player).orElse(null);
        if (node == null) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "Select an exchange node to unlink");
        }
        node.clearMarketLink();
        // Both the persisted and the in-memory selection are cleared. If only the in-memory one
        // were removed, resolveSelectedKey would load it again from persistence.
        ExchangeNodeLinkPersistence.clearSelection(runtime.state, player.getUUID());
        runtime.selectedExchangeNodeKey.remove(player.getUUID());
        return MarketResult.ok("Exchange node unlinked from the market");
    }

    public MarketResult removeSchedule(ServerPlayer player, int index) {
        return runtime.playerExchangeScheduleService().remove(player, index);
    }

    public MarketResult toggleSchedule(ServerPlayer player, int index) {
        return runtime.playerExchangeScheduleService().toggle(player, index);
    }

    public MarketResult toggleFunnel(ServerPlayer player, boolean leftSide) {
        // Maps the boolean to the port names "left" and "right".
        return togglePort(player, leftSide ? "left" : "right");
    }

    public MarketResult togglePort(ServerPlayer player, String port) {
        ExchangeNodeBlockEntity node = selectedNode(player).orElse(null);
        if (node == null) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "Select an exchange node to change port modes");
        }
        // Variants that do not allow manual toggling are rejected with STALE_STATE, and their port
        // mode is left as it is.
        if (!node.variant().allowsManualPortToggle()) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE,
                "Ports on " + node.variant().displayName() + " are set automatically when you bind a contract");
        }
        ExchangeNodeBlockEntity.PortSide side = ExchangeNodeBlockEntity.PortSide.parse(port);
        node.cyclePortMode(side);
        return MarketResult.ok("Port mode updated");
    }

    public Optional<ExchangeNodeBlockEntity> selectedNode(ServerPlayer player) {
        return ExchangeNodeSelectionResolver.resolveSelectedLinkedNode(player);
    }

    /**
     * Static, so ExchangeNodeSelectionResolver can call it without an instance. Every failed check
     * gives an empty result.
     */
    public static Optional<ExchangeNodeBlockEntity> resolveNode(MinecraftServer server, UUID owner, String nodeKey) {
        ExchangeNodeRegistry.NodeRef ref = ExchangeNodeRegistry.NodeRef.parse(nodeKey);
        if (ref == null || owner == null) {
            return Optional.empty();
        }
        ServerLevel level = server.getLevel(ref.dimension());
        // An unloaded position gives empty, which contractNodeFailure reports as "not loaded".
        if (level == null || !level.isLoaded(ref.pos())) {
            return Optional.empty();
        }
        BlockEntity be = level.getBlockEntity(ref.pos());
        if (!(be instanceof ExchangeNodeBlockEntity node)) {
            return Optional.empty();
        }
        // A node with a null owner never matches.
        if (node.getOwner() == null || !node.getOwner().equals(owner)) {
            return Optional.empty();
        }
        return Optional.of(node);
    }
}
