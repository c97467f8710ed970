/*
 * Turns a paid Central Exchange demand into a stress-unit grant on the buyer's exchange output
 * node, then refreshes that node's automation link and kinetics. afterSuccessfulDemand stops early
 * for a non-positive quantity, a kind other than SU, no output node, a node outside a server
 * level, or a grant that ExchangeSuGrantService refuses. Only a successful grant leads to
 * refreshOutputNodeKinetics, which callers can also use by itself.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hook for SU delivery to a player's exchange output node.
 */
public final class ExchangeAutomationDeliveryService {

    private ExchangeAutomationDeliveryService() {}

    /**
     * Record a successful demand purchase for SU automation output (virtual SU generator).
     * Non-SU catalog kinds are ignored.
     */
    public static void afterSuccessfulDemand(
            MarketRuntime runtime,
            ServerPlayer player,
            String itemId,
            long quantity) {
        if (quantity <= 0L) {
            return;
        }
        CentralExchangeItemState state = runtime.centralExchangeStateRepository.findByItemId(itemId).orElse(null);
        // The id-based detector wins whenever it finds FLUID or SU. An item missing from the
        // repository falls back to ITEM, so an id containing "shaft" still counts as SU.
        ExchangeCatalogKind kind = ExchangeCatalogKindDetector.effectiveKind(
                itemId, state == null ? ExchangeCatalogKind.ITEM : state.catalogKind());
        if (kind != ExchangeCatalogKind.SU) {
            return;
        }
        Optional<ExchangeNodeBlockEntity> outputNode =
                runtime.playerExchangeScheduleService().resolveOutputNode(runtime.server, player.getUUID());
        if (outputNode.isEmpty()) {
            return;
        }
        // The grant key belongs to the node's own dimension, not the player's.
        if (!(outputNode.get().getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The node level's game time is the clock that both canGrant and grant check against.
        long now = level.getGameTime();
        String nodeKey = ExchangeSuGrantService.nodeKey(level, outputNode.get().getBlockPos());
        if (!ExchangeSuGrantService.canGrant(runtime.state, nodeKey, now)) {
            return;
        }
        if (!ExchangeSuGrantService.grant(runtime.state, nodeKey, quantity, now)) {
            return;
        }
        // This resolves the output node again instead of reusing the node found above.
        refreshOutputNodeKinetics(runtime, player);
    }

    public static void refreshOutputNodeKinetics(MarketRuntime runtime, ServerPlayer player) {
        Optional<ExchangeNodeBlockEntity> outputNode =
                runtime.playerExchangeScheduleService().resolveOutputNode(runtime.server, player.getUUID());
        if (outputNode.isEmpty()) {
            return;
        }
        ExchangeNodeBlockEntity node = outputNode.get();
        // A node outside a server level is skipped without an error. Its link is refreshed before
        // the SU output kinetics are recomputed.
        if (node.getLevel() instanceof ServerLevel serverLevel) {
            node.refreshAutomationLink(serverLevel);
            runtime.playerExchangeScheduleService().refreshSuOutputKinetics(serverLevel, node);
        }
    }
}
