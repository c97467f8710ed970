/*
 * Binds, toggles, deletes and runs automation contracts on exchange node blocks, turning the
 * player's draft settings into a contract stored on the node and then settling it against the
 * central exchange. bindContract reads the drafts from the shared MarketRuntime maps, checks the
 * catalog, node variant and trade policy, configures the node ports and stores an
 * ExchangeNodeIoContract. processNode is the periodic driver: item and fluid contracts fire a
 * pulse once their nextRunTick is reached, while SU contracts are billed or settled per minute
 * through ExchangeSuRuntimeService state keyed by node position. Output pulses charge the owner
 * before delivering and reverse the charge if delivery fails; input pulses supply from the node's
 * intake slots or fluid tank.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeIoContract;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ExchangeNodeContractService {
    /**
     * Base cadence in game ticks: the minimum interval for item and fluid contracts, the fixed
     * interval for SU contracts, and the delay before a newly bound input contract first runs.
     */
    private static final int NODE_TICK_INTERVAL = 20;

    /**
     * Shared market state: holds the per-player draft maps, the persistent SU runtime state and
     * the exchange services this class calls.
     */
    private final MarketRuntime runtime;

    public ExchangeNodeContractService(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Reads the player's drafts for direction, quantity, interval and time unit, and stops at the
     * first failed check. Each branch calls configurePorts before validating, so the node's ports
     * are set for the new kind and direction even when validation then fails. A direction draft
     * that is missing defaults to "output".
     */
    public MarketResult bindContract(ServerPlayer player) {
        // This runtime lookup serves only the failure hint below; every other step uses the
        // injected runtime.
        MarketRuntime m = MarketManager.marketRuntime(player.getServer());
        var nodeOpt = ExchangeNodeSelectionResolver.resolveSelectedLinkedNode(player);
        if (nodeOpt.isEmpty()) {
            String hint = ExchangeNodeSelectionResolver.contractNodeFailure(player.getServer(), m, player.getUUID());
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, hint.isBlank()
                ? "No exchange node ready" : hint);
        }
        ExchangeNodeBlockEntity node = nodeOpt.get();
        String itemId = chartItem(player);
        if (itemId.isBlank()) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Select an item on the chart first");
        }
        // The item must have catalog metadata and be enabled. effectiveKind may then reclassify it
        // from its id and the stored catalog kind.
        CentralExchangeItemState meta = runtime.centralExchangeStateRepository.findByItemId(itemId).orElse(null);
        if (meta == null || !meta.enabled()) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Item not on the exchange catalog");
        }
        var direction = ExchangeNodeIoContract.IoDirection.fromString(
            runtime.contractDraftDirection.getOrDefault(player.getUUID(), "output"));
        var kind = ExchangeCatalogKindDetector.effectiveKind(itemId, meta.catalogKind());
        MarketResult variant = validateNodeVariant(node, kind);
        if (variant.code() != MarketErrorCode.OK) {
            return variant;
        }
        long now = player.serverLevel().getGameTime();
        ExchangeNodeAutomationService automation = runtime.exchangeNodeAutomationService();
        if (direction == ExchangeNodeIoContract.IoDirection.INPUT) {
            // The quantity default depends on the kind (1 for fluid, 512 otherwise), and Math.max
            // clamps a draft of zero or less to 1.
            long defaultQty = kind == ExchangeCatalogKind.FLUID ? 1L : 512L;
            long qty = Math.max(1L, runtime.contractDraftQty.getOrDefault(player.getUUID(), defaultQty));
            // SU intake is fixed at NODE_TICK_INTERVAL because it is settled per minute by
            // accumulated ticks. Other kinds take the scheduled interval, raised to at least 20: a
            // draft of 10 becomes 20, and a draft of 100 stays 100.
            int intervalTicks = kind == ExchangeCatalogKind.SU
                ? NODE_TICK_INTERVAL
                : Math.max(NODE_TICK_INTERVAL,
                    runtime.contractScheduleIntervalTicks.getOrDefault(player.getUUID(), NODE_TICK_INTERVAL));
            configurePorts(node, kind, direction);
            MarketResult allowed = validateInputContract(player, node, automation, itemId, kind, qty, intervalTicks);
            if (allowed.code() != MarketErrorCode.OK) return allowed;
            if (kind == ExchangeCatalogKind.SU) {
                // Resets the minute accumulator so the new SU supply contract starts a fresh
                // minute.
                node.setSuIntakeMinuteTicks(0);
            }
            // An input contract becomes due one NODE_TICK_INTERVAL after binding, whatever its
            // interval.
            var contract = new ExchangeNodeIoContract(itemId, kind, qty, intervalTicks, direction, now + NODE_TICK_INTERVAL, true);
            node.setIoContract(contract);
            return MarketResult.ok(kind == ExchangeCatalogKind.SU
                ? "SU supply bound — paid each full minute of shaft output at your configured SU/min"
                : "Intake contract bound");
        }
        // Output drafts default to 1 unit every 5 of the "s" unit. For SU output the quantity is
        // read as SU per minute, and the time fields are ignored.
        long qty = Math.max(1L, runtime.contractDraftQty.getOrDefault(player.getUUID(), 1L));
        int timeValue = Math.max(1, runtime.contractDraftTimeValue.getOrDefault(player.getUUID(), 5));
        var timeUnit = ExchangeNodeIoContract.TimeUnit.fromString(
            runtime.contractDraftTimeUnit.getOrDefault(player.getUUID(), "s"));
        if (kind == ExchangeCatalogKind.SU) {
            long suPerMinute = qty;
            configurePorts(node, kind, direction);
            MarketResult allowed = validateSuDemandContract(player, node, automation, itemId, suPerMinute);
            if (allowed.code() != MarketErrorCode.OK) return allowed;
            // SU demand is paid up front for the first minute. The draft SU/min is converted to
            // catalog units, checked against trade policy and charged. Only after that is the
            // demand session started, which later billing minutes depend on.
            long catalogUnits = ExchangeSuRuntimeService.catalogUnitsPerMinute(suPerMinute);
            var policy = runtime.centralExchangeTradePolicy().canDemand(
                player, itemId, catalogUnits, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
            if (!policy.allowed()) return policy.toResult();
            MarketResult charge = runtime.centralExchangeService().demandForAutomation(player, itemId, catalogUnits);
            if (charge.code() != MarketErrorCode.OK) return charge;
            String key = ExchangeSuGrantService.nodeKey(nodeLevel(node), node.getBlockPos());
            ExchangeSuRuntimeService.startDemandSession(runtime.state, key, suPerMinute, now);
            var contract = new ExchangeNodeIoContract(itemId, kind, suPerMinute, NODE_TICK_INTERVAL,
                direction, now + NODE_TICK_INTERVAL, true);
            node.setIoContract(contract);
            // Called after setIoContract because refreshSuOutputKinetics reads the contract back
            // from the node to decide whether to spin the shaft.
            refreshSuOutputKinetics(nodeLevel(node), node);
            return MarketResult.ok("SU demand active: " + suPerMinute + " SU/min at 32 RPM (billed each minute while running; partial minutes are not refunded)");
        }
        // For item and fluid output, the interval comes from the time value and unit. The first
        // pulse is due one full interval after binding (now + intervalTicks).
        int intervalTicks = ExchangeNodeIoContract.intervalTicksFor(timeValue, timeUnit);
        configurePorts(node, kind, direction);
        MarketResult allowed = validateOutputContract(player, node, automation, itemId, kind, qty, intervalTicks);
        if (allowed.code() != MarketErrorCode.OK) return allowed;
        var contract = new ExchangeNodeIoContract(itemId, kind, qty, intervalTicks,
            direction, now + intervalTicks, true);
        node.setIoContract(contract);
        return MarketResult.ok("Contract bound to node");
    }

    /**
     * Resolves the player's selected linked node and toggles it. Despite the name, this resumes a
     * halted contract as well as halting a running one.
     */
    public MarketResult haltContract(ServerPlayer player) {
        var nodeOpt = ExchangeNodeSelectionResolver.resolveSelectedLinkedNode(player);
        if (nodeOpt.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "No linked node selected");
        }
        return toggleContractAtNode(player, nodeOpt.get());
    }

    /**
     * Flips the enabled flag of the node's contract. Stopping an SU contract first shuts down its
     * kinetics: output nodes stop the shaft, and intake nodes reset the minute accumulator and
     * remove the supply load.
     */
    public MarketResult toggleContractAtNode(ServerPlayer player, ExchangeNodeBlockEntity node) {
        var contract = node.ioContract();
        if (contract == null) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "No contract on this node");
        }
        boolean wasEnabled = contract.enabled();
        ServerLevel level = nodeLevel(node);
        if (wasEnabled && contract.kind() == ExchangeCatalogKind.SU) {
            if (contract.direction() == ExchangeNodeIoContract.IoDirection.OUTPUT) {
                node.stopShaftOutput(level);
            } else {
                node.setSuIntakeMinuteTicks(0);
                node.clearShaftSupplyLoad(level);
            }
        }
        node.setIoContract(contract.withEnabled(!wasEnabled));
        // Resuming SU output charges one minute of catalog units immediately. The demand session
        // and shaft refresh happen only when that charge succeeds. The returned message reports
        // the toggle in either case.
        if (!wasEnabled && contract.kind() == ExchangeCatalogKind.SU
            && contract.direction() == ExchangeNodeIoContract.IoDirection.OUTPUT) {
            long suPerMinute = contract.quantityPerPulse();
            long catalogUnits = ExchangeSuRuntimeService.catalogUnitsPerMinute(suPerMinute);
            MarketResult charge = runtime.centralExchangeService().demandForAutomation(player, contract.catalogItemId(), catalogUnits);
            if (charge.code() == MarketErrorCode.OK) {
                String key = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
                ExchangeSuRuntimeService.startDemandSession(runtime.state, key, suPerMinute, level.getGameTime());
                refreshSuOutputKinetics(level, node);
            }
        }
        return MarketResult.ok(!wasEnabled ? "Contract resumed" : "Contract halted");
    }

    /**
     * Clears the node's SU runtime state and shaft output before removing the contract. Any
     * contract kind goes through this; for non-SU contracts the SU state is keyed by position and
     * has no matching SU contract.
     */
    public MarketResult deleteContract(ServerPlayer player) {
        var nodeOpt = ExchangeNodeSelectionResolver.resolveSelectedLinkedNode(player);
        if (nodeOpt.isEmpty()) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "No linked node selected");
        }
        ExchangeNodeBlockEntity node = nodeOpt.get();
        if (node.ioContract() == null) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "No contract on this node");
        }
        clearNodeSuStorage(nodeLevel(node), node);
        // SU contracts also drop the intake minute accumulator and the shaft supply load, so an
        // intake shaft is not left loaded after removal.
        if (node.ioContract() != null && node.ioContract().kind() == ExchangeCatalogKind.SU) {
            node.setSuIntakeMinuteTicks(0);
            node.clearShaftSupplyLoad(nodeLevel(node));
        }
        node.setIoContract(null);
        return MarketResult.ok("Contract removed");
    }

    /**
     * Does nothing unless the node is linked for automation and has an owner. player may be null;
     * the SU output billing path skips the charge in that case.
     */
    public void processNode(ServerLevel level, ExchangeNodeBlockEntity node, ServerPlayer player) {
        if (!node.isAutomationLinked() || node.getOwner() == null) return;
        var contract = node.ioContract();
        if (contract == null || !contract.enabled()) {
            // A disabled SU output contract has its shaft paused on every call, so it stays
            // stopped while halted.
            if (contract != null && contract.kind() == ExchangeCatalogKind.SU
                    && contract.direction() == ExchangeNodeIoContract.IoDirection.OUTPUT) {
                node.pauseShaftKinetics(level);
            }
            ejectUnacceptedIntakeItems(level, node, player);
            return;
        }
        long now = level.getGameTime();
        // SU contracts ignore nextRunTick and are handled on every call, then rescheduled
        // NODE_TICK_INTERVAL ahead. Their minute timing comes from the SU runtime state for output
        // and from the node's tick accumulator for input.
        if (contract.kind() == ExchangeCatalogKind.SU) {
            ExchangeNodeAutomationService automation = runtime.exchangeNodeAutomationService();
            if (contract.direction() == ExchangeNodeIoContract.IoDirection.OUTPUT) {
                executeSuOutputBilling(level, node, player, contract);
                refreshSuOutputKinetics(level, node);
            } else {
                executeSuInputSettlement(level, node, player, automation, contract);
                ejectUnacceptedIntakeItems(level, node, player);
            }
            node.setIoContract(contract.withNextRunTick(now + NODE_TICK_INTERVAL));
            return;
        }
        // Before the pulse is due, input nodes still discard fluid that doesn't match the contract
        // and re-check the intake slots between pulses.
        if (now < contract.nextRunTick()) {
            if (contract.direction() == ExchangeNodeIoContract.IoDirection.INPUT) {
                if (contract.kind() == ExchangeCatalogKind.FLUID) {
                    node.ejectMismatchedFluid(level, contract.catalogItemId());
                }
                ejectUnacceptedIntakeItems(level, node, player);
            }
            return;
        }
        ExchangeNodeAutomationService automation = runtime.exchangeNodeAutomationService();
        // The pulse result is not acted on here. The next run is always one interval later, so a
        // failed pulse (no stock, no funds, no capacity) is only retried after a full interval.
        MarketResult result = switch (contract.direction()) {
            case OUTPUT -> executeOutputPulse(level, node, player, automation, contract);
            case INPUT -> executeInputPulse(level, node, player, automation, contract);
        };
        node.setIoContract(contract.withNextRunTick(now + contract.intervalTicks()));
        if (contract.direction() == ExchangeNodeIoContract.IoDirection.INPUT) {
            ejectUnacceptedIntakeItems(level, node, player);
        }
    }

    /**
     * After contract/demand changes, drive output shaft kinetics from per-node SU rate.
     */
    public void refreshSuOutputKinetics(ServerLevel level, ExchangeNodeBlockEntity node) {
        // Leaves the shaft untouched unless the shaft port is in OUTPUT mode. Any contract that is
        // not an enabled SU output pauses the shaft.
        if (node.shaftPortMode() != ExchangeNodeBlockEntity.FunnelMode.OUTPUT) return;
        ExchangeNodeIoContract contract = node.ioContract();
        if (contract == null || !contract.enabled() || contract.kind() != ExchangeCatalogKind.SU
                || contract.direction() != ExchangeNodeIoContract.IoDirection.OUTPUT) {
            node.pauseShaftKinetics(level);
            return;
        }
        String key = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
        long now = level.getGameTime();
        // Legacy grants are migrated into the runtime state before the active rate is read, so
        // that rate includes them.
        ExchangeSuRuntimeService.migrateLegacyGrants(runtime.state, key, now);
        long suPerMinute = ExchangeSuRuntimeService.activeSuPerMinute(runtime.state, key);
        Direction outward = node.getBlockState().getValue(ExchangeNodeBlock.FACING);
        // A positive SU/min rate is applied to the kinetic network at the node's facing side. A
        // zero rate clears the demand near the node and stops the shaft animation.
        if (suPerMinute > 0) {
            ExchangeNodeKineticBridge.applyShaftOutput(level, node.getBlockPos(), outward, suPerMinute);
            node.setShaftAnimState(true, 0.53333336F);
        } else {
            ExchangeNodeKineticBridge.clearDemandNearNode(level, node.getBlockPos(), outward);
            node.setShaftAnimState(false, 0f);
        }
    }

    /**
     * pollDemandMinuteDue returns the catalog units owed for elapsed minutes; zero or less means
     * nothing is due yet. If the charge fails, the SU session state is cleared, the shaft paused
     * and the contract disabled, so the node stops producing until the player resumes it.
     */
    private void executeSuOutputBilling(ServerLevel level, ExchangeNodeBlockEntity node,
                                        ServerPlayer owner, ExchangeNodeIoContract contract) {
        String key = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
        long now = level.getGameTime();
        long dueCatalog = ExchangeSuRuntimeService.pollDemandMinuteDue(runtime.state, key, now);
        if (dueCatalog <= 0L) return;
        if (owner == null) {
            return;
        }
        MarketResult charge = runtime.centralExchangeService()
            .demandForAutomation(owner, contract.catalogItemId(), dueCatalog);
        if (charge.code() != MarketErrorCode.OK) {
            ExchangeSuRuntimeService.clearNode(runtime.state, key);
            node.pauseShaftKinetics(level);
            node.setIoContract(contract.withEnabled(false));
        }
    }

    /**
     * Each call applies the shaft supply load and adds NODE_TICK_INTERVAL ticks to the node's
     * accumulator, whatever time actually passed. Payment is made only when the accumulator
     * reaches TICKS_PER_MINUTE. At that point it resets to 0 and the shaft must be turning at an
     * absolute RPM of at least 0.5, or the minute is forfeited.
     */
    private MarketResult executeSuInputSettlement(ServerLevel level, ExchangeNodeBlockEntity node,
                                                  ServerPlayer ownerOnline,
                                                  ExchangeNodeAutomationService automation,
                                                  ExchangeNodeIoContract contract) {
        if (node.shaftPortMode() != ExchangeNodeBlockEntity.FunnelMode.INPUT) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Shaft port not in INPUT mode");
        }
        Direction outward = node.getBlockState().getValue(ExchangeNodeBlock.FACING);
        ExchangeNodeKineticBridge.refreshIntakeKineticNetwork(level, node.getBlockPos(), outward);
        // Clamps the contracted SU/min to at least 1 before applying it as load and paying for it.
        long suPerMin = Math.max(1L, contract.quantityPerPulse());
        ExchangeNodeKineticBridge.applyShaftSupplyLoad(level, node.getBlockPos(), outward, suPerMin);
        int ticks = node.suIntakeMinuteTicks() + NODE_TICK_INTERVAL;
        if (ticks < ExchangeSuRuntimeService.TICKS_PER_MINUTE) {
            node.setSuIntakeMinuteTicks(ticks);
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Accruing SU supply minute");
        }
        node.setSuIntakeMinuteTicks(0);
        float rpm = Math.abs(ExchangeNodeKineticBridge.networkRpmNearShaft(level, node.getBlockPos(), outward));
        if (rpm < 0.5F) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Shaft idle — no SU supply this minute");
        }
        return automation.supplySuFromShaft(ownerOnline, contract.catalogItemId(), suPerMin);
    }

    /**
     * Rejects a non-positive rate, then checks automation demand limits using the rate converted
     * to catalog units per minute.
     */
    private MarketResult validateSuDemandContract(ServerPlayer player, ExchangeNodeBlockEntity node,
                                                   ExchangeNodeAutomationService automation,
                                                   String itemId, long suPerMinute) {
        if (suPerMinute <= 0L) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "SU/min must be positive");
        }
        long catalogUnits = ExchangeSuRuntimeService.catalogUnitsPerMinute(suPerMinute);
        MarketResult policy = automation.validateAutomationDemand(player, itemId, catalogUnits);
        if (policy.code() != MarketErrorCode.OK) return policy;
        return MarketResult.ok("Valid");
    }

    /** Cost per hour (72,000 ticks) of a node contract at the given pulse rate. */
    public static long estimatePerHourMills(long qty, int intervalTicks, long unitPriceMills) {
        if (intervalTicks <= 0 || qty <= 0L || unitPriceMills <= 0L) {
            return 0L;
        }
        double ticksPerDisplayHour = SuIntakeMath.TICKS_PER_HOUR;
        double pulsesPerHour = ticksPerDisplayHour / intervalTicks;
        long tradesPerHour = (long) Math.ceil(pulsesPerHour * qty);
        return SpurMoney.multiplyMills(unitPriceMills, tradesPerHour);
    }

    /**
     * Uses a fixed order: policy check, physical capacity check, charge, delivery. The capacity
     * check comes before charging so a full node is not billed. If delivery still fails after the
     * charge, reverseAutomationDemand undoes the purchase.
     */
    private MarketResult executeOutputPulse(ServerLevel level, ExchangeNodeBlockEntity node,
                                            ServerPlayer owner,
                                            ExchangeNodeAutomationService automation,
                                            ExchangeNodeIoContract contract) {
        if (contract.kind() == ExchangeCatalogKind.SU) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "SU demand uses per-minute billing");
        }
        long qty = contract.quantityPerPulse();
        String itemId = contract.catalogItemId();
        ExchangeCatalogKind kind = contract.kind();
        String key = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
        long now = level.getGameTime();
        var tradePolicy = runtime.centralExchangeTradePolicy();
        var policyDecision = tradePolicy.canDemand(owner, itemId, qty,
            CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
        if (!policyDecision.allowed()) {
            return policyDecision.toResult();
        }
        if (!ExchangeNodePhysicalAdapter.canAcceptExact(node, runtime.state, kind, itemId, qty, key, now, automation)) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Output capacity unavailable");
        }
        MarketResult demand = runtime.centralExchangeService().demandForAutomation(owner, itemId, qty);
        if (demand.code() != MarketErrorCode.OK) return demand;
        if (!ExchangeNodePhysicalAdapter.deliverExact(level, node, runtime.state, kind, itemId, qty, key, now, automation)) {
            runtime.centralExchangeService().reverseAutomationDemand(owner, itemId, qty);
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Delivery failed; purchase rolled back");
        }
        return demand;
    }

    /**
     * For SU contracts with an INPUT shaft port, the intake kinetic network is refreshed first.
     * Items and fluids are then supplied; the SU branch only returns a failure, since SU intake is
     * settled per minute elsewhere.
     */
    private MarketResult executeInputPulse(ServerLevel level, ExchangeNodeBlockEntity node,
                                           ServerPlayer owner,
                                           ExchangeNodeAutomationService automation,
                                           ExchangeNodeIoContract contract) {
        if (contract.kind() == ExchangeCatalogKind.SU && node.shaftPortMode() == ExchangeNodeBlockEntity.FunnelMode.INPUT) {
            Direction out = node.getBlockState().getValue(ExchangeNodeBlock.FACING);
            ExchangeNodeKineticBridge.refreshIntakeKineticNetwork(level, node.getBlockPos(), out);
        }
        return switch (contract.kind()) {
            case ITEM -> supplyItemsFromBuffer(node, owner, automation, contract);
            case FLUID -> supplyFluidFromTank(level, node, owner, automation, contract);
            case SU -> MarketResult.fail(MarketErrorCode.STALE_STATE, "SU supply uses per-minute settlement");
        };
    }

    /**
     * Scans the 18 intake slots in order, taking matching stacks until the pulse quantity is met.
     * Example: need 10, slot 0 holds 6 and slot 3 holds 8 of the item, so 6 are taken and then 4,
     * leaving 4 in slot 3.
     */
    private MarketResult supplyItemsFromBuffer(ExchangeNodeBlockEntity node, ServerPlayer owner,
                                               ExchangeNodeAutomationService automation,
                                               ExchangeNodeIoContract contract) {
        long need = contract.quantityPerPulse();
        for (int i = 0; i < 18 && need > 0L; i++) {
            ItemStack slot = node.intakeStack(i);
            if (slot.isEmpty()) continue;
            var sid = automation.catalogItemIdForStack(slot);
            if (sid.isEmpty() || !sid.get().equals(contract.catalogItemId())) continue;
            long take = Math.min(need, slot.getCount());
            ItemStack chunk = slot.copyWithCount((int) take);
            // A slot is shrunk only after its supply call succeeds. A failure stops the scan and
            // returns that result, while chunks already supplied from earlier slots stay supplied.
            MarketResult r = automation.supplyItems(owner, chunk);
            if (r.code() != MarketErrorCode.OK) return r;
            slot.shrink((int) take);
            node.setIntakeStack(i, slot);
            need -= take;
        }
        // Partial supply is kept but reported as "Waiting for items". The leftover need is not
        // carried into the next pulse.
        return need <= 0L ? MarketResult.ok("Supplied") : MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Waiting for items");
    }

    private MarketResult supplyFluidFromTank(ServerLevel level, ExchangeNodeBlockEntity node,
                                             ServerPlayer owner,
                                             ExchangeNodeAutomationService automation,
                                             ExchangeNodeIoContract contract) {
        // Fluid that doesn't match the catalog entry is discarded first, so only the contracted
        // fluid remains to be sold.
        node.ejectMismatchedFluid(level, contract.catalogItemId());
        int maxMb = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(
            contract.catalogItemId(), contract.quantityPerPulse());
        if (maxMb <= 0) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Unknown fluid catalog entry");
        }
        String fluidId = node.fluidTankFluidId();
        if (fluidId.isBlank()
                || !ExchangeNodeFluidUnits.fluidMatchesCatalog(contract.catalogItemId(), fluidId)) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Waiting for matching fluid");
        }
        // Takes at most the tank amount, capped at the millibuckets equal to the contract
        // quantity. The amount is converted to catalog units, clamped to the contract quantity and
        // converted back to millibuckets. Only the fluid for the units actually sold is drained,
        // and only after the supply call succeeds.
        int availableMb = Math.min(node.fluidTankAmount(), maxMb);
        String bucketCatalogId = CentralExchangeTradePolicy
            .catalogIdForKind(contract.catalogItemId(), ExchangeCatalogKind.FLUID);
        // Uses the policy's kind-specific catalog id when there is one, otherwise the bucket
        // catalog id derived from the tank's fluid.
        if (bucketCatalogId.isBlank()) {
            bucketCatalogId = ExchangeNodeFluidUnits.bucketCatalogId(fluidId);
        }
        long units = ExchangeNodeFluidUnits.catalogUnitsFromMillibuckets(bucketCatalogId, availableMb);
        if (units <= 0L) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Waiting for fluid");
        }
        units = Math.min(units, contract.quantityPerPulse());
        int consumeMb = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(bucketCatalogId, units);
        MarketResult r = automation.supplyFluidCatalogUnits(owner, bucketCatalogId, units);
        if (r.code() != MarketErrorCode.OK) return r;
        node.drainFluidMillibuckets(consumeMb);
        return MarketResult.ok("Supplied fluid");
    }

    /**
     * Walks the 18 intake slots and tests each stack against the node's contract. A stack passes
     * if it maps to a catalog id and either there is no contract, or the contract is an ITEM input
     * for that same id that the owner is allowed to supply.
     */
    private void ejectUnacceptedIntakeItems(ServerLevel level, ExchangeNodeBlockEntity node,
                                             ServerPlayer owner) {
        ExchangeNodeAutomationService automation = runtime.exchangeNodeAutomationService();
        for (int i = 0; i < 18; i++) {
            ItemStack slot = node.intakeStack(i);
            if (slot.isEmpty()) continue;
            Optional<String> sid = automation.catalogItemIdForStack(slot);
            ExchangeNodeIoContract contract = node.ioContract();
            boolean ok = sid.isPresent()
                && (contract == null
                    || contract.direction() == ExchangeNodeIoContract.IoDirection.INPUT
                    && contract.kind() == ExchangeCatalogKind.ITEM
                    && sid.get().equals(contract.catalogItemId())
                    && automation.allowedToSupply(owner, sid.get()));
        }
    }

    /**
     * Checks, in order: interval at least NODE_TICK_INTERVAL, positive quantity, a known fluid
     * entry with at most 81 buckets per pulse, and supply policy for the kind-specific catalog id.
     * Any policy denial is reported as ROLE_NOT_ALLOWED with a fixed message.
     */
    private MarketResult validateInputContract(ServerPlayer player, ExchangeNodeBlockEntity node,
                                               ExchangeNodeAutomationService automation,
                                               String itemId, ExchangeCatalogKind kind,
                                               long qty, int intervalTicks) {
        if (intervalTicks < NODE_TICK_INTERVAL) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Interval too short");
        }
        if (qty <= 0L) return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        if (kind == ExchangeCatalogKind.FLUID) {
            if (ExchangeNodeFluidUnits.millibucketsForCatalogUnits(itemId, qty) <= 0) {
                return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Unknown fluid catalog entry");
            }
            if (qty > 81L) {
                return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY,
                    "Fluid intake rate exceeds node tank capacity (max 81 buckets per pulse)");
            }
        }
        String catalogId = CentralExchangeTradePolicy.catalogIdForKind(itemId, kind);
        var policy = runtime.centralExchangeTradePolicy().canSupply(
            player, catalogId, qty, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
        return policy.allowed() ? MarketResult.ok("Valid") : MarketResult.fail(MarketErrorCode.ROLE_NOT_ALLOWED, "Your role cannot supply this resource");
    }

    /**
     * Checks the interval, quantity and demand policy before rejecting SU, which must go through
     * the per-minute path. Item quantities are capped by the node's per-pulse buffer capacity. The
     * node must also accept the exact output at the current game time, which for fluids means a
     * connected pipe or tank that takes the fluid.
     */
    private MarketResult validateOutputContract(ServerPlayer player, ExchangeNodeBlockEntity node,
                                                ExchangeNodeAutomationService automation,
                                                String itemId, ExchangeCatalogKind kind,
                                                long qty, int intervalTicks) {
        if (intervalTicks < NODE_TICK_INTERVAL) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Interval too short");
        }
        if (qty <= 0L) return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Quantity must be positive");
        var decision = runtime.centralExchangeTradePolicy().canDemand(
            player, itemId, qty, CentralExchangeTradePolicy.TradeSource.NODE_CONTRACT);
        if (!decision.allowed()) return decision.toResult();
        if (kind == ExchangeCatalogKind.SU) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "SU demand uses per-minute billing");
        }
        if (kind == ExchangeCatalogKind.ITEM && qty > ExchangeNodePhysicalAdapter.maxItemOutputPerPulse(node)) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY,
                "Output quantity exceeds node buffer capacity ("
                    + ExchangeNodePhysicalAdapter.maxItemOutputPerPulse(node) + " items/pulse)");
        }
        String key = ExchangeSuGrantService.nodeKey(nodeLevel(node), node.getBlockPos());
        if (!ExchangeNodePhysicalAdapter.canAcceptExact(node, runtime.state, kind, itemId, qty, key,
                nodeLevel(node).getGameTime(), automation)) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, kind == ExchangeCatalogKind.FLUID
                ? "Connect an empty fluid pipe or tank to the top port — it must accept this fluid"
                : "Node cannot accept output for this contract");
        }
        return MarketResult.ok("Valid");
    }

    /**
     * Drops the node's SU runtime entry, then refreshes kinetics so the shaft reflects the cleared
     * state.
     */
    private void clearNodeSuStorage(ServerLevel level, ExchangeNodeBlockEntity node) {
        String key = ExchangeSuGrantService.nodeKey(level, node.getBlockPos());
        ExchangeSuRuntimeService.clearNode(runtime.state, key);
        refreshSuOutputKinetics(level, node);
    }

    /**
     * Delegates to the SU runtime's per-minute cost estimate.
     */
    public static long estimateMinuteCostMills(long suPerMinute, long unitPriceMills) {
        return ExchangeSuRuntimeService.estimateMinuteCostMills(suPerMinute, unitPriceMills);
    }

    /**
     * Fails when the node's variant doesn't support the kind, naming both. For example, a fluid
     * entry on an item-only node tells the player to pick a fluid entry.
     */
    private static MarketResult validateNodeVariant(ExchangeNodeBlockEntity node, ExchangeCatalogKind kind) {
        ExchangeNodeVariant variant = node.variant();
        if (variant.supports(kind)) {
            return MarketResult.ok("Valid");
        }
        return MarketResult.fail(MarketErrorCode.STALE_STATE,
            "This is a " + variant.displayName() + " — pick a " + catalogKindLabel(kind)
                + " catalog entry or use the matching node block");
    }

    private static String catalogKindLabel(ExchangeCatalogKind kind) {
        return switch (kind) {
            case ITEM -> "item";
            case FLUID -> "fluid";
            case SU -> "stress (SU/min)";
        };
    }

    /**
     * Sets up the node's automation ports for the given kind and direction before a contract is
     * validated and stored.
     */
    private static void configurePorts(ExchangeNodeBlockEntity node, ExchangeCatalogKind kind,
                                       ExchangeNodeIoContract.IoDirection direction) {
        node.prepareAutomationPorts(kind, direction);
    }

    /**
     * Prefers the item currently selected on the exchange chart and falls back to the schedule
     * item. If neither is set it returns an empty string, which bindContract rejects as
     * INVALID_ITEM.
     */
    private String chartItem(ServerPlayer player) {
        String chart = runtime.exchangeChartItem.getOrDefault(player.getUUID(), "");
        if (!chart.isBlank()) {
            return chart;
        }
        return runtime.contractScheduleItemId.getOrDefault(player.getUUID(), "");
    }

    /**
     * Node logic needs a ServerLevel for game time and kinetics. A node whose level is not a
     * ServerLevel throws IllegalStateException.
     */
    private static ServerLevel nodeLevel(ExchangeNodeBlockEntity node) {
        if (node.getLevel() instanceof ServerLevel sl) {
            return sl;
        }
        throw new IllegalStateException("Exchange node is not in a server level");
    }
}
