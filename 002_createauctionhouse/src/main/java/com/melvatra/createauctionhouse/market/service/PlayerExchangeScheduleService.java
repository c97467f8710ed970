/*
 * Keeps a per-player list of legacy exchange schedule entries inside the shared market state;
 * reads and removal work, but adding and toggling return a STALE_STATE failure. Every lookup goes
 * through schedulesMutable, which stores an empty list for a player seen for the first time, so
 * even a read can add a key to the state map. Output routing tries the player's selected node key
 * first, then the registry's nodes in order, and accepts the first node whose automation is both
 * enabled and linked. Kinetics refreshes pass straight through to the runtime's node contract
 * service.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** @deprecated Use Exchange Node contracts; legacy player schedules are read-only. */
@Deprecated
public final class PlayerExchangeScheduleService {

    /**
     * Shared runtime: its state holds the schedule map and dirty flag, and its
     * selectedExchangeNodeKey map drives the choice of output node.
     */
    private final MarketRuntime runtime;

    public PlayerExchangeScheduleService(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot edit the stored list; it still goes through
     * schedulesMutable, which stores an empty list for an unknown player.
     */
    public List<ExchangeNodeScheduleEntry> schedules(UUID playerId) {
        return List.copyOf(schedulesMutable(playerId));
    }

    /**
     * Rejects every addition whatever the entry, and leaves state untouched.
     */
    public MarketResult add(ServerPlayer player, ExchangeNodeScheduleEntry entry) {
        return MarketResult.fail(MarketErrorCode.STALE_STATE,
                "Legacy schedules are retired — bind an Exchange Node contract instead");
    }

    /**
     * Index is zero-based; the list is the live stored one, so removing from it changes state, and
     * markDirty makes the change persist. Example: with two entries, index 1 removes the second,
     * while 2 or -1 returns INVALID_QUANTITY and changes nothing.
     */
    public MarketResult remove(ServerPlayer player, int index) {
        List<ExchangeNodeScheduleEntry> list = schedulesMutable(player.getUUID());
        if (index < 0 || index >= list.size()) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Invalid schedule");
        }
        list.remove(index);
        runtime.state.markDirty();
        return MarketResult.ok("Legacy schedule removed");
    }

    /**
     * Rejects every change to an entry's enabled flag.
     */
    public MarketResult toggle(ServerPlayer player, int index) {
        return MarketResult.fail(MarketErrorCode.STALE_STATE,
                "Legacy schedules are read-only — use node contracts");
    }

    /** No-op. */
    public void disableConflictingSchedules(UUID playerId, ExchangeNodeBlockEntity.PortSide port) {
    }

    /** No-op: node migration disabled. */
    public void migrateFromNode(UUID playerId, List<ExchangeNodeScheduleEntry> legacySchedules) {
    }

    /**
     * A null owner returns empty at once. A blank, missing, unresolvable or non-deliverable
     * selected key falls through to the registry scan, which returns the first node passing
     * canDeliverOutput, or empty if none does.
     */
    public Optional<ExchangeNodeBlockEntity> resolveOutputNode(MinecraftServer server, UUID owner) {
        if (owner == null) {
            return Optional.empty();
        }
        String selected = runtime.selectedExchangeNodeKey.get(owner);
        // isBlank treats a whitespace-only key the same as no selection.
        if (selected != null && !selected.isBlank()) {
            var direct = ExchangePlayerContractService.resolveNode(server, owner, selected);
            if (direct.filter(this::canDeliverOutput).isPresent()) {
                return direct;
            }
        }
        // If the registry lists the selected node, it is checked again here; it already failed, so
        // it is skipped again and the result does not change.
        for (ExchangeNodeRegistry.NodeRef ref : ExchangeNodeRegistry.nodes(server, owner)) {
            var node = ExchangePlayerContractService.resolveNode(server, owner, ref.key());
            if (node.filter(this::canDeliverOutput).isPresent()) {
                return node;
            }
        }
        return Optional.empty();
    }

    /**
     * Both flags are required: a node with automation enabled but not linked is rejected.
     */
    public boolean canDeliverOutput(ExchangeNodeBlockEntity node) {
        return node.isAutomationEnabled() && node.isAutomationLinked();
    }

    /** @deprecated Legacy schedules are read-only; routing uses node contracts. */
    @Deprecated
    public void processSchedules(ServerLevel level, ExchangeNodeBlockEntity node, ServerPlayer player) {
    }

    /**
     * Same delegate as refreshSuOutputKinetics; both names lead to the contract service's SU
     * output refresh.
     */
    public void refreshDemandKinetics(ServerLevel level, ExchangeNodeBlockEntity node) {
        runtime.exchangeNodeContractService().refreshSuOutputKinetics(level, node);
    }

    public void refreshSuOutputKinetics(ServerLevel level, ExchangeNodeBlockEntity node) {
        runtime.exchangeNodeContractService().refreshSuOutputKinetics(level, node);
    }

    /**
     * Scans the read-only copy and returns true at the first entry that is enabled and whose
     * effective kind is SU.
     */
    public boolean hasEnabledSuSchedules(UUID playerId) {
        for (ExchangeNodeScheduleEntry entry : schedules(playerId)) {
            if (entry.enabled() && effectiveKind(entry) == ExchangeCatalogKind.SU) {
                return true;
            }
        }
        return false;
    }

    /**
     * computeIfAbsent puts the new list into the state map, so the caller gets the stored list
     * itself, not a copy.
     */
    private List<ExchangeNodeScheduleEntry> schedulesMutable(UUID playerId) {
        return runtime.state.playerExchangeSchedules()
                .computeIfAbsent(playerId, ignored -> new ArrayList<>());
    }

    /**
     * The kind is derived from the catalog item id together with the stored kind, not from the
     * stored kind alone.
     */
    private static ExchangeCatalogKind effectiveKind(ExchangeNodeScheduleEntry entry) {
        return ExchangeCatalogKindDetector.effectiveKind(entry.catalogItemId(), entry.kind());
    }

    /**
     * ITEM needs a funnel-side output whose left or right funnel is in OUTPUT mode; FLUID and SU
     * need the node's fluid or shaft port in OUTPUT mode. The switch has no default, so a new
     * ExchangeCatalogKind constant breaks compilation until it gets a case.
     */
    private static boolean canDeliverOnNode(ExchangeNodeBlockEntity node, ExchangeNodeScheduleEntry entry) {
        return switch (effectiveKind(entry)) {
            case ITEM -> entry.outputFunnel().isFunnelSide()
                    && (entry.outputFunnel() == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                    ? node.leftFunnelMode() : node.rightFunnelMode()) == ExchangeNodeBlockEntity.FunnelMode.OUTPUT;
            case FLUID -> node.fluidPortMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT;
            case SU -> node.shaftPortMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT;
        };
    }
}
