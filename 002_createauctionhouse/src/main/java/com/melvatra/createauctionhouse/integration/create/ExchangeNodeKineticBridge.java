/*
 * Couples exchange nodes to a Create rotation network on the server side. Demand calls turn the
 * coupled shaft port, chosen by findCoupledShaftPort, into a rotation source at a fixed rpm and
 * store stress and rpm injections for each shaft; supply calls store only a stress load. All
 * injections live in the shared static STATE, keyed by packed block positions and stamped with the
 * game tick, and they expire unless republished. Readers such as naturalSuUnitsFromShaftRpm and
 * the spare-capacity methods subtract these injections so they measure only what the network
 * itself provides. A breadth-first walk from the node's connected ports collects the reachable
 * kinetic block entities, following Create's own connections and links through other exchange
 * nodes, and is reused for clearing, speed and capacity queries.
 */
package com.melvatra.createauctionhouse.integration.create;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.GaugeBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ExchangeNodeKineticBridge {
    /**
     * Conversion factor between shaft rpm and the unit these methods report:
     * naturalSuUnitsFromShaftRpm multiplies by it, and spareCatalogSuPerHourFromKinetic divides
     * spare stress by it, so 2048 spare stress gives 2.
     */
    public static final float SU_PER_RPM = 1024.0F;

    /**
     * Target rotation of the shaft port when driven by demand.
     */
    public static final float DEMAND_OUTPUT_RPM = 32.0F;

    public static final float MIN_OUTPUT_RPM = 32.0F;

    /**
     * Lifetime of a stored injection in game ticks: an entry stamped at tick 1000 is still present
     * at tick 1200 and is dropped by the first sweep at tick 1201 or later, so writers must
     * republish at least that often to keep it.
     */
    private static final long KEEP_TICKS = 200L;
    /**
     * One static cache, common to every node and every level; State switches between its maps by
     * dimension.
     */
    private static final State STATE = new State();

    private ExchangeNodeKineticBridge() {
    }

    /**
     * Demand toward the node: clears the injections when the quantity is not
     * positive, otherwise drives the coupled shaft port.
     */
    public static void propagateDemandToShaftNetwork(
            Level level,
            BlockPos nodePos,
            Direction facing,
            long catalogQuantity) {
        // Client levels are ignored, so all bookkeeping and network changes happen on the server.
        if (level == null || level.isClientSide)
            return;

        // A zero or negative quantity means no demand, so the node's injections are cleared and
        // its driven shaft is stopped instead.
        if (catalogQuantity <= 0L) {
            clearDemandNearNode(level, nodePos, facing);
            return;
        }

        // The quantity is passed on unchanged as the SU-per-minute figure.
        applyShaftOutput(level, nodePos, facing, catalogQuantity);
    }

    /**
     * Drives the coupled shaft port as a rotation source at
     * {@link #DEMAND_OUTPUT_RPM}, signed away from the node, and records it as
     * the demand anchor of the node.
     */
    public static void applyShaftOutput(
            Level level,
            BlockPos nodePos,
            Direction facing,
            long suPerMinute) {
        if (suPerMinute <= 0L || level == null || level.isClientSide)
            return;

        // Without a coupled port, or when the port is a gauge or not kinetic, nothing is published
        // and existing injections stay as they are.
        BlockPos anchor = findCoupledShaftPort(level, nodePos, facing);
        if (anchor == null)
            return;

        BlockEntity anchorBe = level.getBlockEntity(anchor);
        if (!(anchorBe instanceof KineticBlockEntity anchorKinetic) || isGaugeKinetic(anchorKinetic))
            return;

        // Example: an anchor directly below the node gives direction DOWN, a negative axis
        // direction, so the rpm is -32; an anchor above gives +32.
        float signedRpm = DEMAND_OUTPUT_RPM * rotationSignAwayFromNode(nodePos, anchor);
        // Example: 640 SU per minute becomes 640 / 32 = 20 stress units.
        float stress = stressUnitsForSuPerMinute(suPerMinute);
        // Other ports lose their stress and rpm first, so after a change of anchor only the
        // current one carries injected values; the anchor's own entries are then overwritten with
        // fresh tick stamps.
        clearPortInjectionsExcept(level, nodePos, facing, anchor);
        publishDemandStress(level, anchor, stress);
        publishDemandRpm(level, anchor, signedRpm);
        // Recording the anchor lets clearDemandNearNode stop this exact shaft later, even if the
        // port search would now pick another.
        STATE.recordDemandAnchor(level, nodePos, anchor);
        // Activation comes last, after the injected stress and rpm are already stored.
        activateDemandSourceShaft(anchorKinetic, signedRpm);
    }

    /** No-op. */
    public static void syncShaftNetworkRotation(
            Level level,
            BlockPos nodePos,
            Direction facing,
            BlockPos anchor,
            KineticBlockEntity anchorKinetic,
            float signedRpm,
            Set<KineticBlockEntity> network) {
    }

    public static void clearSyncedShaftRotation(
            Level level, BlockPos nodePos, Direction facing) {
    }

    /**
     * Records the supply as an additional stress load on the coupled shaft
     * port. Does not inject rotation.
     */
    public static void applyShaftSupplyLoad(
            Level level,
            BlockPos nodePos,
            Direction facing,
            long suPerMinute) {
        if (suPerMinute <= 0L || level == null || level.isClientSide)
            return;

        // Unlike the demand path, no rotation changes here; only the load entry at the port is
        // stored or refreshed, for getInjectedStressLoad to read.
        BlockPos anchor = findCoupledShaftPort(level, nodePos, facing);
        if (anchor == null)
            return;

        publishSupplyStressLoad(level, anchor, stressUnitsForSuPerMinute(suPerMinute));
    }

    public static void clearSupplyLoadNearNode(Level level, BlockPos nodePos, Direction facing) {
        if (level == null || level.isClientSide)
            return;
        // Loads are removed from every port neighbor and from every shaft reachable through the
        // network walk; the demand stress and rpm maps are left untouched.
        STATE.invalidateIfNeeded(level);
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            STATE.stressLoadByShaft.remove(nodePos.relative(dir).asLong());
        }
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            STATE.stressLoadByShaft.remove(kinetic.getBlockPos().asLong());
        }
    }

    public static void publishSupplyStressLoad(Level level, BlockPos shaftNeighbor, float stressUnits) {
        // Non-positive loads are dropped rather than stored, so an earlier entry at the same
        // position stays until it expires or is cleared.
        if (stressUnits <= 0.0F || level == null || level.isClientSide)
            return;
        STATE.invalidateIfNeeded(level);
        STATE.stressLoadByShaft.put(
                shaftNeighbor.asLong(),
                new TimedValue(stressUnits, level.getGameTime()));
    }

    public static float getInjectedStressLoad(Level level, BlockPos shaftPos) {
        // Returns 0 when nothing is stored or the entry has expired, since the sweep in
        // invalidateIfNeeded runs before the lookup.
        STATE.invalidateIfNeeded(level);
        TimedValue value = STATE.stressLoadByShaft.get(shaftPos.asLong());
        return value == null ? 0.0F : value.value;
    }

    public static void clearDemandNearNode(Level level, BlockPos nodePos, Direction facing) {
        if (level == null || level.isClientSide)
            return;
        STATE.invalidateIfNeeded(level);
        // The anchor record is removed first, so a second clear finds none and falls back to the
        // port search.
        Long anchorKey = STATE.demandAnchorByNode.remove(nodePos.asLong());
        // When no anchor is recorded, the port search is used as a fallback so that the currently
        // coupled shaft can still be stopped, but only while it still carries our injected rpm.
        BlockPos anchor = anchorKey != null
                ? BlockPos.of(anchorKey)
                : findCoupledShaftPort(level, nodePos, facing);
        if (anchorKey == null && anchor != null && getInjectedRpm(level, anchor) == 0.0F) {
            anchor = null;
        }

        // Both the direct port neighbors and all reachable shafts lose their demand stress and
        // rpm; supply loads stay in place.
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            long key = nodePos.relative(dir).asLong();
            STATE.stressByShaft.remove(key);
            STATE.rpmByShaft.remove(key);
        }
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            long key = kinetic.getBlockPos().asLong();
            STATE.stressByShaft.remove(key);
            STATE.rpmByShaft.remove(key);
        }

        // The shaft is stopped only after its injections are gone; deactivation still skips it if
        // another source drives it or it is already at rest.
        if (anchor != null) {
            BlockEntity be = level.getBlockEntity(anchor);
            if (be instanceof KineticBlockEntity kinetic) {
                deactivateDemandSourceShaft(kinetic);
            }
        }
    }

    public static boolean hasDrivableShaftConnection(Level level, BlockPos nodePos, Direction facing) {
        if (level == null || level.isClientSide)
            return false;
        return findCoupledShaftPort(level, nodePos, facing) != null;
    }

    @Nullable
    public static BlockPos findCoupledShaftPort(
            Level level,
            BlockPos nodePos,
            Direction facing) {
        // Direct neighbors on the node's port sides are checked first, in the order shaftPortSides
        // returns them; gauges and non-kinetic blocks are skipped.
        List<Direction> sides = shaftPortSidesForNode(level, nodePos, facing);

        BlockPos single = null;
        for (Direction dir : sides) {
            BlockPos port = nodePos.relative(dir);
            BlockEntity be = level.getBlockEntity(port);
            if (be instanceof KineticBlockEntity kinetic && !isGaugeKinetic(kinetic)) {
                // As soon as a second candidate appears, the choice is made between those two, so
                // any later side is not considered.
                if (single != null) {
                    return pickPreferredPort(nodePos, single, port);
                }
                single = port;
            }
        }

        if (single != null) {
            return single;
        }

        // Reached only when every kinetic port neighbor is a gauge: the walk then starts from
        // those gauges and returns the first non-gauge it meets, in the set's iteration order.
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            if (!isGaugeKinetic(kinetic)) {
                return kinetic.getBlockPos();
            }
        }

        return null;
    }

    private static BlockPos pickPreferredPort(BlockPos nodePos, BlockPos first, BlockPos second) {
        // Prefers the port on the positive side of its axis. Example: node at (0,0,0) with first
        // at (1,0,0), which is EAST, gives first; first at (-1,0,0), WEST, gives second without
        // checking second's side. A port that is not directly adjacent loses to the other.
        Direction toFirst = directionFromTo(nodePos, first);
        Direction toSecond = directionFromTo(nodePos, second);
        if (toFirst == null) {
            return second;
        }
        if (toSecond == null) {
            return first;
        }
        return toFirst.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? first
                : second;
    }

    @Nullable
    private static Direction directionFromTo(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        // Only direct neighbors yield a direction: (1,0,0) gives EAST, while (2,0,0) or (1,1,0)
        // are not at distance 1 and give null.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) != 1) {
            return null;
        }
        return Direction.getNearest(dx, dy, dz);
    }

    /**
     * Rotation sign for the shaft port, from the axis direction of the port as
     * seen from the node.
     */
    private static float rotationSignAwayFromNode(BlockPos nodePos, BlockPos anchor) {
        Direction fromNode = directionFromTo(nodePos, anchor);
        // Non-adjacent anchors, as found through the network walk, default to positive rotation.
        if (fromNode == null) {
            return 1.0F;
        }
        return fromNode.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : -1.0F;
    }

    /**
     * Turns the anchor shaft into a rotation source with the given signed rpm,
     * unless it is already driven by another source.
     */
    private static void activateDemandSourceShaft(
            KineticBlockEntity anchor,
            float signedRpm) {
        Level level = anchor.getLevel();
        // A shaft driven by another source (hasSource) is left untouched.
        if (level == null || level.isClientSide || anchor.hasSource()) {
            return;
        }

        float previousSpeed = anchor.getSpeed();
        // Already a source at the same speed, within 0.01, and on a network: only capacity and
        // stress are re-reported, so new stress values take effect without resetting the speed.
        if (anchor.isSource()
                && Math.abs(previousSpeed - signedRpm) < 0.01F
                && anchor.hasNetwork()) {
            refreshDemandSourceNetwork(anchor);
            return;
        }

        // Otherwise the shaft leaves its current network first, so the old network no longer holds
        // it.
        if (anchor.hasNetwork()) {
            anchor.getOrCreateNetwork().remove(anchor);
            anchor.detachKinetics();
        }

        // Speed is set before the new network id, which is the shaft's own packed position, and
        // before attachKinetics; onSpeedChanged gets the old speed, and sendData pushes the change
        // to clients.
        anchor.setSpeed(signedRpm);
        anchor.setNetwork(anchor.getBlockPos().asLong());
        anchor.attachKinetics();
        anchor.onSpeedChanged(previousSpeed);
        anchor.sendData();
    }

    private static void refreshDemandSourceNetwork(KineticBlockEntity anchor) {
        // Reports the anchor's current capacity and stress to its network and recalculates the
        // network; used when the speed needs no change.
        KineticNetwork network = anchor.getOrCreateNetwork();
        network.updateCapacityFor(anchor, anchor.calculateAddedStressCapacity());
        network.updateStressFor(anchor, anchor.calculateStressApplied());
        network.updateNetwork();
    }

    private static void deactivateDemandSourceShaft(KineticBlockEntity anchor) {
        // Stops a shaft only when no other source drives it and it is actually turning, with a
        // speed magnitude of at least 0.01.
        if (anchor.getLevel() == null
                || anchor.getLevel().isClientSide
                || anchor.hasSource()) {
            return;
        }

        float previousSpeed = anchor.getSpeed();
        if (Math.abs(previousSpeed) < 0.01F) {
            return;
        }

        // Removal, detach, zero speed and null network run in that order, the reverse of
        // activateDemandSourceShaft; onSpeedChanged receives the old speed.
        if (anchor.hasNetwork()) {
            anchor.getOrCreateNetwork().remove(anchor);
        }
        anchor.detachKinetics();
        anchor.setSpeed(0.0F);
        anchor.setNetwork(null);
        anchor.onSpeedChanged(previousSpeed);
        anchor.sendData();
    }

    private static void clearPortInjectionsExcept(
            Level level,
            BlockPos nodePos,
            Direction facing,
            BlockPos keep) {
        // Removes demand stress and rpm from every port neighbor except keep; supply loads and
        // entries on farther shafts stay.
        STATE.invalidateIfNeeded(level);
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            BlockPos port = nodePos.relative(dir);
            if (port.equals(keep)) {
                continue;
            }
            long key = port.asLong();
            STATE.stressByShaft.remove(key);
            STATE.rpmByShaft.remove(key);
        }
    }

    private static boolean isGaugeKinetic(KineticBlockEntity kinetic) {
        // Gauges are excluded from port selection and from activation as a source.
        return kinetic instanceof GaugeBlockEntity;
    }

    /**
     * Rotation sign of the port: away from node (anchor or shaft speed).
     */
    public static float outputRotationSign(Level level, BlockPos nodePos, Direction facing) {
        // When a coupled port exists, its position alone decides the sign.
        BlockPos anchor = findCoupledShaftPort(level, nodePos, facing);
        if (anchor != null) {
            return rotationSignAwayFromNode(nodePos, anchor);
        }

        float best = 0.0F;
        // Otherwise the fastest-turning port neighbor decides, gauges included; speeds below 0.5
        // in magnitude count as still.
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            BlockPos shaftPos = nodePos.relative(dir);
            BlockEntity shaft = level.getBlockEntity(shaftPos);
            if (!(shaft instanceof KineticBlockEntity shaftKinetic)) {
                continue;
            }
            float shaftSpeed = shaftKinetic.getSpeed();
            if (Math.abs(shaftSpeed) > Math.abs(best)) {
                best = shaftSpeed;
            }
        }

        if (Math.abs(best) >= 0.5F) {
            return Math.signum(best);
        }

        // Last fallback: positive when the side from placerRightSide is EAST, UP or SOUTH, the
        // positive axis directions, and negative otherwise.
        Direction defaultOut = ExchangeNodeBlock.placerRightSide(facing);
        return defaultOut == Direction.EAST
                || defaultOut == Direction.UP
                || defaultOut == Direction.SOUTH
                        ? 1.0F
                        : -1.0F;
    }

    public static float networkRpmNearShaft(Level level, BlockPos nodePos, Direction facing) {
        // Returns the signed speed with the largest magnitude among port neighbors and reachable
        // shafts, keeping the earlier one on ties, or 0 when none turns; injected rotation is
        // counted too.
        float best = 0.0F;
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            BlockEntity be = level.getBlockEntity(nodePos.relative(dir));
            if (be instanceof KineticBlockEntity kinetic) {
                float speed = kinetic.getSpeed();
                if (Math.abs(speed) > Math.abs(best)) {
                    best = speed;
                }
            }
        }
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            float speed = kinetic.getSpeed();
            if (Math.abs(speed) > Math.abs(best)) {
                best = speed;
            }
        }
        return best;
    }

    public static boolean hasActiveInjection(Level level, BlockPos nodePos) {
        if (level == null || level.isClientSide) {
            return false;
        }
        // Facing is read from the block state, so a position that no longer holds an exchange node
        // reports no injection.
        BlockState state = level.getBlockState(nodePos);
        if (!(state.getBlock() instanceof ExchangeNodeBlock)) {
            return false;
        }
        Direction facing = state.getValue(ExchangeNodeBlock.FACING);
        BlockPos anchor = findCoupledShaftPort(level, nodePos, facing);
        // Only the rpm map is checked; a stored stress value alone does not count as active.
        return anchor != null && getInjectedRpm(level, anchor) != 0.0F;
    }

    public static void publishDemandKinetic(Level level, BlockPos shaftNeighbor, long catalogQuantity) {
        if (catalogQuantity <= 0L || level == null || level.isClientSide) {
            return;
        }

        // Same stress and rpm as the shaft-output path, but the rpm stays positive, the values go
        // straight to the given position, and the shaft is only re-attached rather than made a
        // source.
        float stress = stressUnitsForCatalogQuantity(catalogQuantity);
        float rpm = outputRpmForCatalogQuantity(catalogQuantity);

        publishDemandStress(level, shaftNeighbor, stress);
        publishDemandRpm(level, shaftNeighbor, rpm);
        wakeKinetic(level, shaftNeighbor);
    }

    public static void publishDemandStress(Level level, BlockPos shaftNeighbor, float stressUnits) {
        // Non-positive stress is ignored; each accepted call restamps the entry with the current
        // tick.
        if (stressUnits <= 0.0F || level == null || level.isClientSide) {
            return;
        }
        STATE.invalidateIfNeeded(level);
        STATE.stressByShaft.put(
                shaftNeighbor.asLong(),
                new TimedValue(stressUnits, level.getGameTime()));
    }

    public static void publishDemandRpm(Level level, BlockPos shaftNeighbor, float rpm) {
        // Only exact zero is rejected, so negative rpm from the signed demand path is stored as it
        // is; readers take the absolute value.
        if (rpm == 0.0F || level == null || level.isClientSide) {
            return;
        }
        STATE.invalidateIfNeeded(level);
        STATE.rpmByShaft.put(
                shaftNeighbor.asLong(),
                new TimedValue(rpm, level.getGameTime()));
    }

    public static float getInjectedStress(Level level, BlockPos shaftPos) {
        // Returns the stored value, or 0 when it is absent or has expired.
        STATE.invalidateIfNeeded(level);
        TimedValue value = STATE.stressByShaft.get(shaftPos.asLong());
        return value == null ? 0.0F : value.value;
    }

    public static float getInjectedRpm(Level level, BlockPos shaftPos) {
        // Returns the signed stored rpm, or 0 when it is absent or has expired.
        STATE.invalidateIfNeeded(level);
        TimedValue value = STATE.rpmByShaft.get(shaftPos.asLong());
        return value == null ? 0.0F : value.value;
    }

    /**
     * Ingress drive: shaft rpm already in the network.
     * SU = rpm * SU_PER_RPM — do not add demand rpm here.
     */
    public static long suUnitsFromShaftRpm(Level level, BlockPos shaftNeighbor) {
        return naturalSuUnitsFromShaftRpm(level, shaftNeighbor);
    }

    public static long naturalSuUnitsFromShaftRpm(Level level, BlockPos shaftPos) {
        BlockEntity be = level.getBlockEntity(shaftPos);
        if (!(be instanceof KineticBlockEntity kinetic)) {
            return 0L;
        }
        // Subtracts the injected rpm so only rotation from other sources counts. Example: speed
        // -64 with injected -32 gives 64 - 32 = 32 rpm, and 32 * 1024 = 32768; below 0.5 rpm the
        // result is 0.
        float rpm = Math.abs(kinetic.getSpeed());
        float injected = Math.abs(getInjectedRpm(level, shaftPos));
        if (injected > 0.0F) {
            rpm = Math.max(0.0F, rpm - injected);
        }
        if (rpm < 0.5F) {
            return 0L;
        }
        // Rounded to the nearest whole unit, so 0.5 rpm gives 512.
        return Math.max(1L, Math.round(rpm * SU_PER_RPM));
    }

    public static long naturalSuUnitsFromNodeNetwork(Level level, BlockPos nodePos, Direction facing) {
        // Takes the largest value over reachable shafts, not the sum; gives 0 when the walk finds
        // none.
        long max = 0L;
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            max = Math.max(max, naturalSuUnitsFromShaftRpm(level, kinetic.getBlockPos()));
        }
        return max;
    }

    /**
     * Spare capacity (excluding our injections) on the accessible shaft network.
     */
    public static long spareCatalogSuPerHourFromNodeNetwork(
            Level level,
            BlockPos nodePos,
            Direction facing) {
        // Direct port neighbors are checked as well, since the walk starts only from ports that
        // hasShaftTowards accepts.
        long max = 0L;
        for (KineticBlockEntity kinetic : collectShaftNetworkKinetics(level, nodePos, facing)) {
            max = Math.max(max, spareCatalogSuPerHourFromKinetic(level, kinetic));
        }
        for (Direction dir : shaftPortSidesForNode(level, nodePos, facing)) {
            BlockEntity be = level.getBlockEntity(nodePos.relative(dir));
            if (be instanceof KineticBlockEntity kinetic) {
                max = Math.max(max, spareCatalogSuPerHourFromKinetic(level, kinetic));
            }
        }
        return max;
    }

    public static long spareCatalogSuPerHourFromKinetic(Level level, KineticBlockEntity kinetic) {
        if (kinetic.getLevel() == null || kinetic.getLevel().isClientSide) {
            return 0L;
        }

        // Both the injected rpm and the injected stress are removed first, so the result reflects
        // only what other sources supply.
        float injectedStress = getInjectedStress(level, kinetic.getBlockPos());
        float injectedRpm = Math.abs(getInjectedRpm(level, kinetic.getBlockPos()));
        float rpm = Math.abs(kinetic.getSpeed());
        if (injectedRpm > 0.0F) {
            rpm = Math.max(0.0F, rpm - injectedRpm);
        }
        // A shaft below 0.5 rpm after the subtraction has no spare capacity.
        if (rpm < 0.5F) {
            return 0L;
        }

        float capacity = kinetic.calculateAddedStressCapacity();
        float applied = kinetic.calculateStressApplied();
        if (injectedStress > 0.0F) {
            capacity = Math.max(0.0F, capacity - injectedStress);
        }
        // Example: capacity 4096 minus injected 1024 is 3072; minus applied 1024 leaves 2048,
        // which divided by 1024 gives 2. A spare of 511 rounds to 0.
        float spare = Math.max(0.0F, capacity - applied);
        if (spare <= 0.0F) {
            return 0L;
        }

        return Math.max(0L, Math.round(spare / SU_PER_RPM));
    }

    public static float stressUnitsForSuPerMinute(long suPerMinute) {
        if (suPerMinute <= 0L) {
            return 0.0F;
        }
        // Float division by the fixed demand rpm: 100 SU per minute gives 3.125 stress units; zero
        // or negative input gives 0.
        return suPerMinute / DEMAND_OUTPUT_RPM;
    }

    /**
     * Demand toward the node.
     * catalog item -> stress unit for accelerating the shaft network.
     */
    public static float stressUnitsForCatalogQuantity(long quantity) {
        return stressUnitsForSuPerMinute(quantity);
    }

    /**
     * Demand toward the node: always {@link #DEMAND_OUTPUT_RPM}, whatever the
     * quantity.
     */
    public static float outputRpmForCatalogQuantity(long quantity) {
        return DEMAND_OUTPUT_RPM;
    }

    public static void wakeKinetic(Level level, BlockPos shaftPos) {
        if (level == null || level.isClientSide)
            return;
        // attachKinetics makes Create re-evaluate the shaft's connections; non-kinetic positions
        // are ignored.
        BlockEntity be = level.getBlockEntity(shaftPos);
        if (be instanceof KineticBlockEntity kinetic) {
            kinetic.attachKinetics();
        }
    }

    public static boolean areConnectedThroughExchangeNode(
            KineticBlockEntity from,
            KineticBlockEntity to) {
        Level level = from.getLevel();
        // Entities without a level, or in different levels, are not linked.
        if (level == null || to.getLevel() != level) {
            return false;
        }
        // Each check looks only for a node next to its first position, so both orders are tried.
        return connectsViaExchangeNodeShaft(level, from.getBlockPos(), to.getBlockPos())
                || connectsViaExchangeNodeShaft(level, to.getBlockPos(), from.getBlockPos());
    }

    private static boolean connectsViaExchangeNodeShaft(
            Level level,
            BlockPos kineticPos,
            BlockPos otherPos) {
        // Each of the six neighbors that is an exchange node is tested; the node must expose a
        // shaft connection on the face toward kineticPos and actually have a shaft there.
        for (Direction dir : Direction.values()) {
            BlockPos nodePos = kineticPos.relative(dir);
            BlockState state = level.getBlockState(nodePos);
            if (!(state.getBlock() instanceof ExchangeNodeBlock node)) {
                continue;
            }
            Direction facing = state.getValue(ExchangeNodeBlock.FACING);
            ExchangeNodeVariant variant = node.variant();
            if (!ExchangeNodeBlock.isShaftConnectionFace(facing, dir.getOpposite(), variant)
                    || !node.hasShaftTowards(level, nodePos, state, dir.getOpposite())) {
                continue;
            }
            // The node's other port sides are then checked for a link to otherPos; the entry face
            // itself is skipped.
            for (Direction out : ExchangeNodeBlock.shaftPortSides(facing, variant)) {
                if (out == dir.getOpposite()) {
                    continue;
                }
                BlockPos portPos = nodePos.relative(out);
                // The SU variant links along each port's own axis; other variants link along the
                // node's shaft axis.
                Direction.Axis linkAxis = variant == ExchangeNodeVariant.SU
                        ? out.getAxis()
                        : ExchangeNodeBlock.shaftAxis(facing);
                if (linksShaftPort(level, portPos, otherPos, linkAxis)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean linksShaftPort(
            Level level,
            BlockPos portPos,
            BlockPos otherPos,
            Direction.Axis axis) {
        // Linked when otherPos is the port itself, or a direct neighbor of a kinetic port along
        // the axis. Example: port (5,0,0) with axis X links (6,0,0) but not (5,1,0).
        if (otherPos.equals(portPos)) {
            return true;
        }
        return level.getBlockEntity(portPos) instanceof KineticBlockEntity
                && otherPos.distManhattan(portPos) == 1
                && alignedOnAxis(portPos, otherPos, axis);
    }

    private static boolean alignedOnAxis(BlockPos from, BlockPos to, Direction.Axis axis) {
        return switch (axis) {
            case X -> from.getY() == to.getY() && from.getZ() == to.getZ();
            case Y -> from.getX() == to.getX() && from.getZ() == to.getZ();
            case Z -> from.getX() == to.getX() && from.getY() == to.getY();
        };
    }

    public static void refreshIntakeKineticNetwork(ServerLevel level, BlockPos nodePos, Direction facing) {
        if (level == null || level.isClientSide) {
            return;
        }
        // Re-attaches the coupled port, if any, so Create re-reads it; no injections change.
        BlockPos anchor = findCoupledShaftPort(level, nodePos, facing);
        if (anchor != null) {
            wakeKinetic(level, anchor);
        }
    }

    private static Set<KineticBlockEntity> collectShaftNetworkKinetics(
            Level level,
            BlockPos nodePos,
            Direction facing) {
        // Breadth-first walk; visited is keyed by position, so an entity queued twice is processed
        // once and cycles end.
        Set<KineticBlockEntity> found = new HashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();

        seedShaftNetworkKinetics(level, nodePos, facing, queue);

        while (!queue.isEmpty()) {
            KineticBlockEntity kinetic = queue.poll();
            BlockPos pos = kinetic.getBlockPos();
            if (!visited.add(pos)) {
                continue;
            }
            found.add(kinetic);
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(pos.relative(dir));
                if (!(neighbor instanceof KineticBlockEntity next)) {
                    continue;
                }
                // A neighbor joins when Create itself connects the two or when an exchange node
                // links them, so the walk can continue past other exchange nodes.
                if (RotationPropagator.isConnected(kinetic, next)
                        || areConnectedThroughExchangeNode(kinetic, next)) {
                    queue.add(next);
                }
            }
        }

        return found;
    }

    private static void seedShaftNetworkKinetics(
            Level level,
            BlockPos nodePos,
            Direction facing,
            ArrayDeque<KineticBlockEntity> queue) {
        // Seeds nothing when nodePos no longer holds an exchange node, which leaves the walk
        // empty.
        BlockState nodeState = level.getBlockState(nodePos);
        if (!(nodeState.getBlock() instanceof ExchangeNodeBlock node)) {
            return;
        }

        for (Direction dir : ExchangeNodeBlock.shaftPortSides(nodeState)) {
            if (!node.hasShaftTowards(level, nodePos, nodeState, dir)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(nodePos.relative(dir));
            if (be instanceof KineticBlockEntity kinetic) {
                queue.add(kinetic);
            }
        }
    }

    private static List<Direction> shaftPortSidesForNode(Level level, BlockPos nodePos, Direction facing) {
        // Sides are read from the block now at nodePos.
        BlockState state = level.getBlockState(nodePos);
        return ExchangeNodeBlock.shaftPortSides(state);
    }

    /**
     * A single static cache shared by every node, holding separate maps for each dimension.
     * Every reader and writer calls invalidateIfNeeded first, so it sees the current dimension's
     * maps and drops stale entries.
     */
    private static final class State {
        /**
         * Dimension whose maps are currently selected; null until the first call.
         */
        ResourceKey<Level> dimension;
        /**
         * Tick of the last expiry sweep; Long.MIN_VALUE forces a sweep on the next call.
         */
        long gameTime = Long.MIN_VALUE;
        /**
         * The four working maps are aliases of the current dimension's entries in the maps below,
         * so writes through them persist per dimension.
         */
        Map<Long, TimedValue> stressByShaft = new HashMap<>();
        Map<Long, TimedValue> rpmByShaft = new HashMap<>();
        Map<Long, TimedValue> stressLoadByShaft = new HashMap<>();
        Map<Long, Long> demandAnchorByNode = new HashMap<>();
        final Map<ResourceKey<Level>, Map<Long, TimedValue>> stressByDimension = new HashMap<>();
        final Map<ResourceKey<Level>, Map<Long, TimedValue>> rpmByDimension = new HashMap<>();
        final Map<ResourceKey<Level>, Map<Long, TimedValue>> stressLoadByDimension = new HashMap<>();
        final Map<ResourceKey<Level>, Map<Long, Long>> anchorsByDimension = new HashMap<>();

        void invalidateIfNeeded(Level level) {
            // All cached injections are keyed by packed BlockPos longs, which carry no dimension,
            // so a different level switches to that dimension's own maps, including demand
            // anchors, before any lookup.
            if (dimension != level.dimension()) {
                dimension = level.dimension();
                stressByShaft = stressByDimension.computeIfAbsent(dimension, key -> new HashMap<>());
                rpmByShaft = rpmByDimension.computeIfAbsent(dimension, key -> new HashMap<>());
                stressLoadByShaft = stressLoadByDimension.computeIfAbsent(dimension, key -> new HashMap<>());
                demandAnchorByNode = anchorsByDimension.computeIfAbsent(dimension, key -> new HashMap<>());
                // Resetting the tick forces an expiry sweep of the newly selected maps within the
                // same call.
                gameTime = Long.MIN_VALUE;
            }
            if (gameTime != level.getGameTime()) {
                gameTime = level.getGameTime();
                // Demand anchors are never expired by age. They are only cleared by
                // clearDemandNearNode.
                stressByShaft.entrySet().removeIf(entry -> gameTime - entry.getValue().tick > KEEP_TICKS);
                rpmByShaft.entrySet().removeIf(entry -> gameTime - entry.getValue().tick > KEEP_TICKS);
                stressLoadByShaft.entrySet().removeIf(entry -> gameTime - entry.getValue().tick > KEEP_TICKS);
            }
        }

        void recordDemandAnchor(Level level, BlockPos nodePos, BlockPos anchor) {
            // Overwrites any earlier anchor of the same node; the check first makes sure the
            // current dimension's map is used.
            invalidateIfNeeded(level);
            demandAnchorByNode.put(nodePos.asLong(), anchor.asLong());
        }
    }

    /**
     * A stored value together with the game tick it was written at, which the expiry sweep
     * compares against KEEP_TICKS.
     */
    private static final class TimedValue {
        final float value;
        final long tick;

        private TimedValue(float value, long tick) {
            this.value = value;
            this.tick = tick;
        }
    }
}
