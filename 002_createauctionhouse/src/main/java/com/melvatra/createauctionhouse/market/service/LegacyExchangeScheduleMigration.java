/*
 * Moves schedule entries stored per player in the market state onto that player's exchange nodes
 * as OUTPUT I/O contracts, then deletes the player's legacy list. migrateAllPlayers covers every
 * stored player: it migrates online players through migratePlayerSchedules and discards the lists
 * of offline ones. Each enabled entry goes to the player's first node that resolves, is
 * automation-linked and has no contract yet. An entry that finds no such node is dropped along
 * with the list.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** One-time migration of legacy {@code playerExchangeSchedules} into linked exchange nodes. */
public final class LegacyExchangeScheduleMigration {
    private LegacyExchangeScheduleMigration() {
    }

    public static void migratePlayerSchedules(MarketRuntime runtime, ServerPlayer player) {
        UUID playerId = player.getUUID();
        // Works on a copy so the stored list can be removed afterwards without touching the loop.
        List<ExchangeNodeScheduleEntry> legacy = new ArrayList<>(
                runtime.state.playerExchangeSchedules().getOrDefault(playerId, List.of()));
        if (legacy.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (ExchangeNodeScheduleEntry entry : legacy) {
            // Disabled entries are never migrated; they are lost when the list is removed.
            if (!entry.enabled()) {
                changed = true;
                continue;
            }
            if (applyToFirstUsableNode(runtime, player, entry)) {
                changed = true;
            }
        }
        // The list is non-empty at this point, so the player's list is always removed and the
        // state marked dirty, whether or not any entry found a node.
        if (changed || !legacy.isEmpty()) {
            runtime.state.playerExchangeSchedules().remove(playerId);
            runtime.state.markDirty();
        }
    }

    public static void migrateAllPlayers(MinecraftServer server, MarketRuntime runtime) {
        // Loops over a copy of the key set because both migratePlayerSchedules and the offline
        // branch remove keys from the same map during the loop.
        for (UUID playerId : new ArrayList<>(runtime.state.playerExchangeSchedules().keySet())) {
            List<ExchangeNodeScheduleEntry> legacy = runtime.state.playerExchangeSchedules().get(playerId);
            if (legacy == null || legacy.isEmpty()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                migratePlayerSchedules(runtime, player);
            } else {
                runtime.state.playerExchangeSchedules().remove(playerId);
                runtime.state.markDirty();
            }
        }
    }

    private static boolean applyToFirstUsableNode(
            MarketRuntime runtime, ServerPlayer player, ExchangeNodeScheduleEntry entry) {
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(runtime.server, player.getUUID())) {
            Optional<ExchangeNodeBlockEntity> nodeOpt = ExchangePlayerContractService.resolveNode(
                    runtime.server, player.getUUID(), ref.key());
            if (nodeOpt.isEmpty() || !nodeOpt.get().isAutomationLinked()) {
                continue;
            }
            ExchangeNodeBlockEntity node = nodeOpt.get();
            if (node.ioContract() != null) {
                continue;
            }
            // Copies the entry's catalog item, kind, quantity per pulse, interval, next run tick
            // and enabled flag, and fixes the direction to OUTPUT.
            ExchangeNodeIoContract contract = new ExchangeNodeIoContract(
                    entry.catalogItemId(),
                    entry.kind(),
                    entry.quantityPerPulse(),
                    entry.intervalTicks(),
                    ExchangeNodeIoContract.IoDirection.OUTPUT,
                    entry.nextRunTick(),
                    entry.enabled());
            node.setIoContract(contract);
            return true;
        }
        return false;
    }
}
