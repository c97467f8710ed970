/*
 * Builds the NBT payload for one player's exchange and contract UI by filling a caller-supplied
 * CompoundTag. `encode` is the only public entry. It first writes node rows and the selected key,
 * then schedules, contract draft settings, supply and demand permission checks, SU state of the
 * selected node, and weekly trade history. Per-player settings come from UUID-keyed maps on
 * MarketRuntime. Two of those maps are written back: the schedule item and the history week index.
 * `encodeNodes` also writes `selected_node_*` keys straight into the shared tag while it builds
 * the node list.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/** Encodes exchange / contract UI state including histories and node summaries. */
public final class ExchangeContractUiEncoder {

    /**
     * Only static helpers are used, so instances are never created.
     */
    private ExchangeContractUiEncoder() {
    }

    /**
     * Every value is keyed by the player's UUID. Defaults fill in for any draft setting the player
     * has never changed, so the tag always carries the full set of `contract_*` keys.
     */
    public static void encode(MarketRuntime runtime, ServerPlayer player, CompoundTag exchangeCtx) {
        List<ExchangeNodeRegistry.NodeRef> refs = mergedNodeRefs(runtime, player.getUUID());
        String selectedKey = ExchangeNodeSelectionResolver.resolveSelectedKey(runtime, player.getUUID());
        exchangeCtx.putString("selected_node_key", selectedKey);
        // The whole context tag is passed in so the selected node's variant and contract details
        // land as top-level keys during the same loop that builds each row.
        exchangeCtx.put("nodes", encodeNodes(runtime, player, refs, selectedKey, exchangeCtx));
        // The output node is resolved once and shared by every schedule row and by the
        // `output_node_ready` flag, so they cannot disagree within one encode.
        Optional<ExchangeNodeBlockEntity> outputNode = runtime.playerExchangeScheduleService()
                .resolveOutputNode(runtime.server, player.getUUID());

        exchangeCtx.put("schedules", encodeSchedules(runtime, player, outputNode));
        exchangeCtx.putBoolean("output_node_ready", outputNode.isPresent());

        // The contract catalog is always written as an empty list here.
        exchangeCtx.put("contract_catalog", new ListTag());
        exchangeCtx.putBoolean("link_awaiting",
                com.melvatra.createauctionhouse.market.service.ExchangeNodeLinkSession
                        .isAwaiting(runtime.server, player.getUUID()));
        exchangeCtx.putBoolean("has_linked_node",
                com.melvatra.createauctionhouse.market.service.ExchangeNodeLinkService
                        .hasLinkedActiveNode(runtime.server, player.getUUID()));
        // This reads the same service and UUID as `encodeSchedules`, so it counts the schedule
        // rows written above.
        int legacyScheduleCount = runtime.playerExchangeScheduleService().schedules(player.getUUID()).size();
        exchangeCtx.putInt("legacy_schedule_count", legacyScheduleCount);
        // These two keys are fixed values that do not depend on any player state.
        exchangeCtx.putBoolean("automation_requires_online", true);
        exchangeCtx.putString("supply_flow_hint", "");

        // Both keys read the same map, so the schedule quantity and the draft quantity always
        // match, defaulting to 1.
        exchangeCtx.putLong("contract_schedule_qty",
                runtime.contractDraftQty.getOrDefault(player.getUUID(), 1L));
        exchangeCtx.putLong("contract_draft_qty",
                runtime.contractDraftQty.getOrDefault(player.getUUID(), 1L));
        exchangeCtx.putInt("contract_draft_time_value",
                runtime.contractDraftTimeValue.getOrDefault(player.getUUID(), 5));
        exchangeCtx.putString("contract_draft_time_unit",
                runtime.contractDraftTimeUnit.getOrDefault(player.getUUID(), "s"));
        exchangeCtx.putString("contract_draft_direction",
                runtime.contractDraftDirection.getOrDefault(player.getUUID(), "output"));
        // The default interval of 100 ticks corresponds to the 5-second default draft time above,
        // at 20 ticks per second.
        exchangeCtx.putInt("contract_schedule_interval",
                runtime.contractScheduleIntervalTicks.getOrDefault(player.getUUID(), 100));
        String chartItem = runtime.exchangeChartItem.getOrDefault(player.getUUID(), "");
        // A non-blank chart selection overwrites the stored schedule item in runtime state, so
        // picking an item on the chart also retargets the contract draft for later encodes.
        if (!chartItem.isBlank()) {
            runtime.contractScheduleItemId.put(player.getUUID(), chartItem);
        }
        // Fallback order: the stored schedule item first, then the player's selected target only
        // when no chart item is set. For example, with a blank chart and nothing stored,
        // `selectedPlayerTarget`'s value is shown. With a chart item set, the put above makes the
        // stored value equal to it.
        exchangeCtx.putString("contract_schedule_item",
                runtime.contractScheduleItemId.getOrDefault(player.getUUID(),
                        chartItem.isBlank() ? runtime.selectedPlayerTarget.getOrDefault(player.getUUID(), "") : chartItem));
        exchangeCtx.putString("contract_schedule_funnel",
                runtime.contractScheduleFunnel.getOrDefault(player.getUUID(),
                        ExchangeNodeScheduleEntry.OutputFunnel.RIGHT.name()));
        // The value is read back from the tag so the kind and policy checks below use exactly the
        // item that was written.
        String scheduleItem = exchangeCtx.getString("contract_schedule_item");
        ExchangeCatalogKind scheduleKind = ExchangeCatalogKind.ITEM;
        // A blank item stays ITEM. Otherwise the detector's guess is refined by the catalog's
        // recorded kind only when the detector says ITEM, and `effectiveKind` gets the final say.
        if (!scheduleItem.isBlank()) {
            scheduleKind = ExchangeCatalogKindDetector.detect(scheduleItem);
            if (scheduleKind == ExchangeCatalogKind.ITEM) {
                scheduleKind = runtime.centralExchangeStateRepository.findByItemId(scheduleItem)
                        .map(CentralExchangeItemState::catalogKind)
                        .orElse(ExchangeCatalogKind.ITEM);
            }
            scheduleKind = ExchangeCatalogKindDetector.effectiveKind(scheduleItem, scheduleKind);
        }
        exchangeCtx.putString("contract_schedule_kind", scheduleKind.name());

        if (!selectedKey.isBlank()) {
            ExchangeNodeSelectionResolver.prepareNode(runtime.server, runtime, player.getUUID(), selectedKey);
        }
        // Readiness is false for a blank key. A loaded node answers by its live market link. When
        // the node is not loaded, the persisted linked-key set decides. Note that `orElse`
        // evaluates its argument, so `linkedKeys` is queried even when the node is loaded.
        boolean nodeReady = !selectedKey.isBlank()
                && ExchangePlayerContractService.resolveNode(runtime.server, player.getUUID(), selectedKey)
                .map(ExchangeNodeBlockEntity::hasMarketLink)
                .orElse(ExchangeNodeLinkPersistence.linkedKeys(runtime.state, player.getUUID()).contains(selectedKey));
        exchangeCtx.putBoolean("contract_node_ready", nodeReady);
        if (!scheduleItem.isBlank()) {
            // Both checks probe a quantity of 1 with the NODE_CONTRACT source, so they answer only
            // whether the item may be traded at all.
            CentralExchangeTradePolicy.TradeDecision supplyDecision = runtime.centralExchangeTradePolicy()
                    .canSupply(player, scheduleItem, 1L, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
            CentralExchangeTradePolicy.TradeDecision demandDecision = runtime.centralExchangeTradePolicy()
                    .canDemand(player, scheduleItem, 1L, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
            exchangeCtx.putBoolean("contract_can_supply", nodeReady && supplyDecision.allowed());
            exchangeCtx.putBoolean("contract_can_demand", nodeReady && demandDecision.allowed());
            // A node failure message takes precedence over the policy reason. The reason is empty
            // only when the node is ready and the policy allows the trade.
            exchangeCtx.putString("contract_supply_block_reason",
                    !nodeReady ? ExchangeNodeSelectionResolver.contractNodeFailure(runtime.server, runtime, player.getUUID()) : (supplyDecision.allowed() ? "" : supplyDecision.reason()));
            exchangeCtx.putString("contract_demand_block_reason",
                    !nodeReady ? ExchangeNodeSelectionResolver.contractNodeFailure(runtime.server, runtime, player.getUUID()) : (demandDecision.allowed() ? "" : demandDecision.reason()));
        } else {
            // With no item chosen, both directions are blocked with the same prompt, whatever the
            // node state.
            exchangeCtx.putBoolean("contract_can_supply", false);
            exchangeCtx.putBoolean("contract_can_demand", false);
            exchangeCtx.putString("contract_supply_block_reason", "Select an item on the exchange chart first");
            exchangeCtx.putString("contract_demand_block_reason", "Select an item on the exchange chart first");
        }

        // SU migration takes the level's game time in ticks, whereas `encodeHistory` uses
        // wall-clock milliseconds.
        encodeSelectedNodeSuStorage(runtime, exchangeCtx, selectedKey, player.serverLevel().getGameTime());
        encodeHistory(runtime, player, exchangeCtx);
    }

    /** Writes the SU runtime state of the selected node; all zero when the node key is invalid. */
    private static void encodeSelectedNodeSuStorage(MarketRuntime runtime, CompoundTag exchangeCtx, String selectedKey,
                                                    long gameTime) {
        // This is always 1, which matches `active_su_grants` below never exceeding 1.
        exchangeCtx.putInt("max_su_grants", 1);
        if (!ExchangeSuGrantService.isValidNodeKey(selectedKey)) {
            exchangeCtx.putLong("active_su_units", 0L);
            exchangeCtx.putInt("active_su_grants", 0);
            exchangeCtx.putInt("su_prepaid_minutes_remaining", 0);
            exchangeCtx.putBoolean("su_grants_full", false);
            return;
        }
        // Migration runs before the reads below, so both reads see the migrated state of the node.
        ExchangeSuRuntimeService.migrateLegacyGrants(runtime.state, selectedKey, gameTime);
        exchangeCtx.putLong("active_su_units", ExchangeSuRuntimeService.activeSuPerMinute(runtime.state, selectedKey));
        // One active demand session counts as one grant; otherwise zero.
        exchangeCtx.putInt("active_su_grants", ExchangeSuRuntimeService.demandSession(runtime.state, selectedKey).isPresent() ? 1 : 0);
        exchangeCtx.putInt("su_prepaid_minutes_remaining", 0);
        exchangeCtx.putBoolean("su_grants_full", false);
    }

    /**
     * History is bucketed by week from wall-clock time, and the chosen week index persists per
     * player across encodes.
     */
    private static void encodeHistory(MarketRuntime runtime, ServerPlayer player, CompoundTag exchangeCtx) {
        long now = System.currentTimeMillis();
        List<ExchangePlayerHistoryReport.WeekSummary> weeks = ExchangePlayerHistoryReport.buildWeeks(
                runtime.state, player.getUUID(), now);
        // With no stored index, the last week in the list is selected.
        int weekIndex = runtime.exchangeHistoryWeekIndex.getOrDefault(player.getUUID(), weeks.size() - 1);
        // Clamps the index into the list's range. For example, a stored 9 with 4 weeks becomes 3,
        // and -2 becomes 0. The `weeks.get` call below relies on `buildWeeks` returning at least
        // one entry.
        weekIndex = Math.max(0, Math.min(weeks.size() - 1, weekIndex));
        // The clamped value is stored back, so later encodes and navigation start from a valid
        // index.
        runtime.exchangeHistoryWeekIndex.put(player.getUUID(), weekIndex);

        exchangeCtx.putInt("history_week_index", weekIndex);
        exchangeCtx.put("history_weeks", encodeWeeks(weeks, weekIndex));

        // The selected week's start and end bound the expense and revenue detail queries.
        ExchangePlayerHistoryReport.WeekSummary selected = weeks.get(weekIndex);
        List<ExchangePlayerHistoryReport.DetailLine> expenses = ExchangePlayerHistoryReport.expenseLines(
                runtime.state, player.getUUID(), selected.startMs(), selected.endMs());
        List<ExchangePlayerHistoryReport.DetailLine> revenue = ExchangePlayerHistoryReport.revenueLines(
                runtime.state, player.getUUID(), selected.startMs(), selected.endMs());

        exchangeCtx.put("history_expense_rows", encodeDetail(expenses));
        exchangeCtx.put("history_revenue_rows", encodeDetail(revenue));
        // Totals are the sums of `totalSpur` over the detail lines. Net is revenue minus expense,
        // e.g. 500 − 320 = 180, and goes negative when spending exceeds income.
        exchangeCtx.putLong("history_week_revenue",
                revenue.stream().mapToLong(ExchangePlayerHistoryReport.DetailLine::totalSpur).sum());
        exchangeCtx.putLong("history_week_expense",
                expenses.stream().mapToLong(ExchangePlayerHistoryReport.DetailLine::totalSpur).sum());
        exchangeCtx.putLong("history_week_net",
                exchangeCtx.getLong("history_week_revenue") - exchangeCtx.getLong("history_week_expense"));
    }

    /**
     * Each row's `index` is its list position, and only the row at `selectedIndex` has `selected`
     * set true.
     */
    private static ListTag encodeWeeks(List<ExchangePlayerHistoryReport.WeekSummary> weeks, int selectedIndex) {
        ListTag tag = new ListTag();
        for (int i = 0; i < weeks.size(); i++) {
            ExchangePlayerHistoryReport.WeekSummary week = weeks.get(i);
            CompoundTag row = new CompoundTag();
            row.putInt("index", i);
            row.putString("label", week.label());
            row.putLong("revenue", week.revenueSpur());
            row.putLong("expense", week.expenseSpur());
            row.putLong("net", week.netSpur());
            row.putBoolean("selected", i == selectedIndex);
            tag.add(row);
        }
        return tag;
    }

    /**
     * One row is written per detail line, in the list's order, with quantity, total and average
     * cost.
     */
    private static ListTag encodeDetail(List<ExchangePlayerHistoryReport.DetailLine> lines) {
        ListTag tag = new ListTag();
        for (ExchangePlayerHistoryReport.DetailLine line : lines) {
            CompoundTag row = new CompoundTag();
            row.putString("item_id", line.itemId());
            row.putLong("qty", line.quantity());
            row.putLong("total", line.totalSpur());
            row.putLong("avg", line.avgCostSpur());
            tag.add(row);
        }
        return tag;
    }

    /**
     * Returns the registry's node list for the owner unchanged.
     */
    private static List<ExchangeNodeRegistry.NodeRef> mergedNodeRefs(MarketRuntime runtime, UUID owner) {
        return ExchangeNodeRegistry.nodes(runtime.server, owner);
    }

    /**
     * Builds one row per non-null node ref. Loaded nodes report live block-entity flags. Unloaded
     * nodes fall back to the persisted link record and placeholder labels.
     */
    private static ListTag encodeNodes(MarketRuntime runtime, ServerPlayer player,
                                       List<ExchangeNodeRegistry.NodeRef> refs,
                                       String selectedKey,
                                       CompoundTag exchangeCtx) {
        ListTag tag = new ListTag();
        for (ExchangeNodeRegistry.NodeRef ref : refs) {
            if (ref == null) {
                continue;
            }
            // Each node is prepared before it is resolved, so the resolution below runs after
            // preparation for every listed node.
            ExchangeNodeSelectionResolver.prepareNode(runtime.server, runtime, player.getUUID(), ref.key());
            CompoundTag row = new CompoundTag();
            row.putString("key", ref.key());
            row.putInt("x", ref.pos().getX());
            row.putInt("y", ref.pos().getY());
            row.putInt("z", ref.pos().getZ());
            row.putBoolean("selected", ref.key().equals(selectedKey));
            // Persisted link membership is computed for every ref but only used when the block
            // entity cannot be resolved.
            boolean persistedLink = ExchangeNodeLinkPersistence.linkedKeys(runtime.state, player.getUUID()).contains(ref.key());
            Optional<ExchangeNodeBlockEntity> resolved = ExchangePlayerContractService.resolveNode(
                    runtime.server, player.getUUID(), ref.key());
            if (resolved.isPresent()) {
                ExchangeNodeBlockEntity node = resolved.get();
                row.putBoolean("linked", node.hasMarketLink());
                // Automation counts as ready only when the node has both a market link and an
                // automation link.
                row.putBoolean("automation_ready", node.hasMarketLink() && node.isAutomationLinked());
                row.putBoolean("paused", !node.isAutomationEnabled());
                row.putString("variant", node.variant().name());
                row.putString("variant_label", node.variant().displayName());
                ExchangeNodeIoContract contract = node.ioContract();
                // `contract_summary` is absent from rows whose node has no IO contract.
                if (contract != null) {
                    row.putString("contract_summary", contractSummary(contract));
                }
                // The selected node's details are copied to top-level keys only when it is listed
                // and loaded. Otherwise these keys are simply not written.
                if (ref.key().equals(selectedKey)) {
                    exchangeCtx.putString("selected_node_variant", node.variant().name());
                    exchangeCtx.putString("selected_node_variant_label", node.variant().displayName());
                    exchangeCtx.putBoolean("selected_node_legacy", node.variant().allowsManualPortToggle());
                    exchangeCtx.putBoolean("selected_node_has_contract", contract != null);
                    if (contract != null) {
                        exchangeCtx.putBoolean("selected_node_contract_enabled", contract.enabled());
                        exchangeCtx.putString("selected_node_contract_summary", contractSummary(contract));
                    }
                    // An empty item id is looked up when there is no contract. The estimated unit
                    // price is written only when the repository finds a state, converted from spur
                    // to mills.
                    runtime.centralExchangeStateRepository.findByItemId(contract != null ? contract.catalogItemId() : "")
                            .ifPresent(c -> exchangeCtx.putLong(
                                    "contract_est_unit_mills",
                                    SpurMoney.toMills(c.currentPriceSpur())));
                }
            } else {
                // An unloaded node cannot report live state, so automation reads false, paused
                // reads false, the `variant` key is omitted and the label flags the unloaded
                // chunk.
                row.putBoolean("linked", persistedLink);
                row.putBoolean("automation_ready", false);
                row.putBoolean("paused", false);
                row.putString("variant_label", persistedLink
                        ? "Exchange Node (chunk unloaded)"
                        : "Exchange Node");
                if (persistedLink) {
                    row.putString("contract_summary", "Load chunk to run automation");
                }
            }
            tag.add(row);
        }
        return tag;
    }

    /**
     * Builds a " · "-separated text of item label, rate and direction, with " · halted" appended
     * when the contract is disabled.
     */
    private static String contractSummary(ExchangeNodeIoContract contract) {
        String dir = contract.direction() == ExchangeNodeIoContract.IoDirection.INPUT ? "in" : "out";
        String label = MarketUiFormatters.itemLabel(contract.catalogItemId());
        if (contract.direction() == ExchangeNodeIoContract.IoDirection.INPUT) {
            // Input contracts show a per-pulse ceiling. Fluids are given in buckets, pluralised
            // unless the quantity is 1, plus the millibucket equivalent. SU is given per minute,
            // and every other kind per tick.
            String capacity = switch (contract.kind()) {
                case FLUID -> "≤" + contract.quantityPerPulse() + " bucket"
                        + (contract.quantityPerPulse() == 1 ? "" : "s") + "/pulse ("
                        + ExchangeNodeFluidUnits.millibucketsForCatalogUnits(contract.catalogItemId(), contract.quantityPerPulse())
                        + " mB)";
                case SU -> "≤" + contract.quantityPerPulse() + " SU/min";
                default -> "≤" + contract.quantityPerPulse() + "/tick";
            };
            return label + " · " + capacity + " · " + dir
                    + (contract.enabled() ? "" : " · halted");
        }
        // SU output is expressed per minute, with no interval shown.
        if (contract.kind() == ExchangeCatalogKind.SU) {
            return label + " · " + contract.quantityPerPulse() + " SU/min · " + dir
                    + (contract.enabled() ? "" : " · halted");
        }
        // Seconds are the interval in ticks divided by 20, rounded down, with a floor of 1. For
        // example, 100 ticks gives "x4 / 5s", while 10 ticks would floor to 0 and shows as 1s.
        int seconds = Math.max(1, contract.intervalTicks() / 20);
        return label + " · x" + contract.quantityPerPulse() + " / " + seconds + "s · " + dir
                + (contract.enabled() ? "" : " · halted");
    }

    /**
     * One row per stored schedule, indexed by position. Port readiness is checked against the
     * single output node resolved in `encode`.
     */
    private static ListTag encodeSchedules(MarketRuntime runtime, ServerPlayer player,
                                           Optional<ExchangeNodeBlockEntity> outputNode) {
        ListTag tag = new ListTag();
        List<ExchangeNodeScheduleEntry> schedules = runtime.playerExchangeScheduleService().schedules(player.getUUID());
        int index = 0;
        for (ExchangeNodeScheduleEntry entry : schedules) {
            CompoundTag row = new CompoundTag();
            // The effective kind, not the stored one, drives both the `kind` field and the port
            // check.
            ExchangeCatalogKind kind = ExchangeCatalogKindDetector.effectiveKind(
                    entry.catalogItemId(), entry.kind());
            row.putInt("index", index++);
            row.putString("item_id", entry.catalogItemId());
            // The item id is passed as both arguments to the display-name resolver.
            row.putString("display_label", SuTradeUnitResolver.catalogDisplayName(
                    entry.catalogItemId(), entry.catalogItemId()));
            row.putString("kind", kind.name());
            row.putString("output_funnel", entry.outputFunnel().name());
            row.putLong("qty", entry.quantityPerPulse());
            row.putInt("interval", entry.intervalTicks());
            row.putBoolean("enabled", entry.enabled());
            row.putBoolean("can_demand", runtime.exchangeNodeAutomationService.allowedToDemand(
                    player, entry.catalogItemId()));
            // With no output node, the port is never ready.
            boolean portReady = outputNode.map(node -> schedulePortReady(node, entry, kind)).orElse(false);
            row.putBoolean("port_ready", portReady);
            // A schedule is stalled when there is no output node or its port is not set to output.
            // Since `portReady` is already false without a node, this equals `!portReady`.
            row.putBoolean("stalled", outputNode.isEmpty() || !portReady);
            tag.add(row);
        }
        return tag;
    }

    /** Whether the node port matching the schedule's kind (and funnel side for items) is set to output. */
    private static boolean schedulePortReady(ExchangeNodeBlockEntity node, ExchangeNodeScheduleEntry entry,
                                             ExchangeCatalogKind kind) {
        return switch (kind) {
            case FLUID -> node.fluidPortMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT;
            case SU -> node.shaftPortMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT;
            // An item schedule needs a funnel-side selection. LEFT checks the left funnel, and any
            // other funnel side checks the right one.
            case ITEM -> entry.outputFunnel().isFunnelSide()
                    && (entry.outputFunnel() == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                    ? node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT
                    : node.rightFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT);
        };
    }
}
