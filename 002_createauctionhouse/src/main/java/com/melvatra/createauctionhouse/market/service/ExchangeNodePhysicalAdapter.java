/*
 * Connects market deliveries to an exchange node's physical outputs: its item funnels, its fluid
 * tank with neighbouring fluid handlers, and its shaft port for SU. canAcceptExact and
 * deliverExact dispatch on the catalog kind. The item path picks a funnel with defaultItemFunnel,
 * checks room in batches of at most 64, then deposits those same batches through the node. The
 * fluid path converts catalog units to millibuckets, counts free tank space first and simulates
 * neighbouring handlers only for the overflow. Fluid pushes and probes draw from a
 * DrainOnlyHandler wrapped around a fixed stack, so callers cap totals by counting what each
 * transfer moved.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.ExchangeCatalogKind;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class ExchangeNodePhysicalAdapter {
    private ExchangeNodePhysicalAdapter() {
    }

    /**
     * Sums the free item room of every funnel set to OUTPUT, using countInsertable. A funnel in
     * any other mode adds nothing, so a node with no output funnel reports 0. The ITEM variant and
     * other variants are summed the same way.
     */
    public static long maxItemOutputPerPulse(ExchangeNodeBlockEntity node) {
        if (node.variant() == ExchangeNodeVariant.ITEM) {
            long total = 0L;
            if (node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
                total += countInsertable(node.leftOutputHandler());
            }
            if (node.rightFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
                total += countInsertable(node.rightOutputHandler());
            }
            return total;
        }
        long total = 0L;
        if (node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
            total += countInsertable(node.leftOutputHandler());
        }
        if (node.rightFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
            total += countInsertable(node.rightOutputHandler());
        }
        return total;
    }

    /**
     * Reports whether the node can physically take the whole quantity right now, without moving
     * anything. ITEM and FLUID defer to the helpers below.
     */
    public static boolean canAcceptExact(
            ExchangeNodeBlockEntity node,
            MarketWorldState state,
            ExchangeCatalogKind kind,
            String catalogItemId,
            long quantity,
            String nodeKey,
            long gameTime,
            ExchangeNodeAutomationService automation) {
        return switch (kind) {
            case ITEM -> canAcceptExactItems(node, catalogItemId, quantity, automation);
            case FLUID -> canAcceptExactFluid(node, catalogItemId, quantity);
            // SU is accepted only when the shaft port is in OUTPUT mode and no SU demand session
            // is open for this node key.
            case SU -> node.shaftPortMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT
                    && ExchangeSuRuntimeService.demandSession(state, nodeKey).isEmpty();
        };
    }

    /**
     * Moves the goods for real. For items, a false result can come after some batches were already
     * deposited, because deliverExactItems does not take them back.
     */
    public static boolean deliverExact(
            ServerLevel level,
            ExchangeNodeBlockEntity node,
            MarketWorldState marketState,
            ExchangeCatalogKind kind,
            String catalogItemId,
            long quantity,
            String nodeKey,
            long gameTime,
            ExchangeNodeAutomationService automation) {
        return switch (kind) {
            case ITEM -> deliverExactItems(level, node, catalogItemId, quantity, automation);
            case FLUID -> deliverExactFluid(level, node, catalogItemId, quantity);
            // SU has no physical delivery in this method, so this branch reports false.
            case SU -> false;
        };
    }

    /**
     * Fluid deliveries need the fluid port in OUTPUT mode. The node's own tank absorbs what it can
     * first, and only the overflow must fit in neighbouring handlers.
     */
    public static boolean canAcceptExactFluid(ExchangeNodeBlockEntity node, String catalogItemId, long catalogUnits) {
        if (node.fluidPortMode() != ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
            return false;
        }
        // A result of zero or less is rejected rather than counted as already fitting.
        int millibuckets = ExchangeNodeFluidUnits.millibucketsForCatalogUnits(catalogItemId, catalogUnits);
        if (millibuckets <= 0) {
            return false;
        }
        // Example: a 4000 mB tank holding 3500 mB, with 1000 mB requested, gives tankSpace 500,
        // inTank 500 and needAdjacent 500, so 500 mB must be simulated into neighbours.
        int tankSpace = node.fluidTankCapacity() - node.fluidTankAmount();
        int inTank = Math.min(tankSpace, millibuckets);
        int needAdjacent = millibuckets - inTank;
        if (needAdjacent <= 0) {
            return true;
        }
        // Probing neighbours needs a server level; without one, any overflow counts as not
        // acceptable.
        if (node.getLevel() instanceof ServerLevel level) {
            return simulateAdjacentFluidAcceptance(level, node, catalogItemId, needAdjacent);
        }
        return false;
    }

    /**
     * Returns the millibuckets that neighbouring handlers actually accepted, up to the stack's
     * amount. The wrapped stack is never reduced, so the returned count is the only record of what
     * moved.
     */
    public static int pushFluidToAdjacent(ServerLevel level, ExchangeNodeBlockEntity node, FluidStack stack) {
        if (stack.isEmpty() || stack.getAmount() <= 0) {
            return 0;
        }
        // DrainOnlyHandler hands out copies without shrinking. Each transfer below is therefore
        // capped at maxAmount - transferred, which keeps the total at or under the stack's amount.
        IFluidHandler source = new DrainOnlyHandler(stack);
        int transferred = 0;
        int maxAmount = stack.getAmount();

        // FLUID-variant nodes push through each of their fluid port sides in turn and stop once
        // the full amount has gone.
        if (node.variant() == ExchangeNodeVariant.FLUID) {
            for (Direction dir : ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.FLUID)) {
                if (transferred >= maxAmount) {
                    break;
                }
                transferred += transferFluidTo(level, node.getBlockPos().relative(dir), dir.getOpposite(), source, maxAmount - transferred);
            }
            return transferred;
        }

        // Other variants have a single fluid port. Fluid goes first into the block on that face,
        // then into that block's own neighbours.
        Direction port = ExchangeNodeBlock.fluidSide();
        BlockPos nodePos = node.getBlockPos();
        BlockPos portFace = nodePos.relative(port);

        // port.getOpposite() is the face of the port block that touches the node.
        transferred += transferFluidTo(level, portFace, port.getOpposite(), source, maxAmount - transferred);

        for (Direction side : Direction.values()) {
            // Skipping port.getOpposite() avoids pointing back at the node, because portFace moved
            // one step in that direction is the node's own position.
            if (side == port.getOpposite() || transferred >= maxAmount) {
                continue;
            }
            transferred += transferFluidTo(level, portFace.relative(side), side.getOpposite(), source, maxAmount - transferred);
        }

        // Last attempt: the port block is queried with no side, which can return a handler that
        // the sided query did not.
        if (transferred < maxAmount) {
            IFluidHandler destination = level.getCapability(
                    Capabilities.FluidHandler.BLOCK,
                    portFace,
                    null
            );
            if (destination != null) {
                FluidStack moved = FluidUtil.tryFluidTransfer(destination, source, maxAmount - transferred, true);
                transferred += moved == null ? 0 : moved.getAmount();
            }
        }

        return transferred;
    }

    /**
     * Empty when the amount is not positive, when the catalog id has no fluid unit, or when the
     * fluid id resolves to Fluids.EMPTY.
     */
    public static Optional<FluidStack> fluidStackForCatalog(String catalogItemId, int millibuckets) {
        if (millibuckets <= 0) {
            return Optional.empty();
        }
        return ExchangeNodeFluidUnits.unit(catalogItemId).flatMap(unit -> {
            Fluid fluid = BuiltInRegistries.FLUID.get(
                    FluidTradeUnitResolver.fluidResource(unit.fluidId()));
            // The fluid registry answers an unknown id with its default, the empty fluid, so that
            // case is treated as unresolved.
            if (fluid == Fluids.EMPTY) {
                return Optional.empty();
            }
            return Optional.of(new FluidStack(fluid, millibuckets));
        });
    }

    /**
     * Simulates, without moving fluid, whether neighbours can take neededMb in full. A partial fit
     * counts as false.
     */
    public static boolean simulateAdjacentFluidAcceptance(
            ServerLevel level,
            ExchangeNodeBlockEntity node,
            String catalogItemId,
            int neededMb) {
        if (neededMb <= 0) {
            return true;
        }
        Optional<FluidStack> probe = fluidStackForCatalog(catalogItemId, neededMb);
        if (probe.isEmpty()) {
            return false;
        }

        // FLUID-variant nodes spread the need over their port sides. Other variants probe only the
        // block on the single port face, trying its node-facing side first and then no side.
        if (node.variant() == ExchangeNodeVariant.FLUID) {
            return simulateFluidOnVerticalPorts(level, node, probe.get(), neededMb);
        }

        Direction port = ExchangeNodeBlock.fluidSide();
        BlockPos portFace = node.getBlockPos().relative(port);
        IFluidHandler destination = level.getCapability(
                Capabilities.FluidHandler.BLOCK,
                portFace,
                port.getOpposite()
        );
        if (destination == null) {
            destination = level.getCapability(Capabilities.FluidHandler.BLOCK, portFace, null);
        }
        if (destination == null) {
            return false;
        }
        // The false argument makes tryFluidTransfer only simulate the transfer.
        FluidStack moved = FluidUtil.tryFluidTransfer(destination, new DrainOnlyHandler(probe.get()), neededMb, false);
        return moved != null && moved.getAmount() >= neededMb;
    }

    /**
     * Each side is simulated on its own against its current contents, and the accepted amounts are
     * summed until neededMb is covered. Example: needing 1000 mB, with the first side taking 600
     * and the second 400, leaves remaining at 0 and reports true.
     */
    private static boolean simulateFluidOnVerticalPorts(ServerLevel level, ExchangeNodeBlockEntity node, FluidStack probe, int neededMb) {
        int remaining = neededMb;
        for (Direction dir : ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.FLUID)) {
            if (remaining <= 0) {
                return true;
            }
            BlockPos destPos = node.getBlockPos().relative(dir);
            IFluidHandler destination = level.getCapability(
                    Capabilities.FluidHandler.BLOCK,
                    destPos,
                    dir.getOpposite()
            );
            if (destination == null) {
                destination = level.getCapability(Capabilities.FluidHandler.BLOCK, destPos, null);
            }
            if (destination == null) {
                continue;
            }
            // Only the amount still missing is offered, so no side counts for more than the
            // remaining need.
            FluidStack moved = FluidUtil.tryFluidTransfer(destination, new DrainOnlyHandler(probe), remaining, false);
            remaining -= moved == null ? 0 : moved.getAmount();
        }
        return remaining <= 0;
    }

    /**
     * Simulates delivery in stacks of at most 64. Each batch is probed against the current handler
     * contents, and capacity already claimed by earlier batches is subtracted.
     */
    private static boolean canAcceptExactItems(
            ExchangeNodeBlockEntity node,
            String catalogItemId,
            long quantity,
            ExchangeNodeAutomationService automation) {
        if (quantity <= 0L) {
            return false;
        }
        if (!(node.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        ExchangeNodeScheduleEntry.OutputFunnel funnel = defaultItemFunnel(node);
        if (!funnel.isFunnelSide()) {
            return false;
        }
        IItemHandler target = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                ? node.leftOutputHandler()
                : node.rightOutputHandler();
        // -1 marks room as not yet measured. roomFor runs once, on the first probe stack, since
        // every batch is built from the same catalog id. Example: quantity 150 gives batches of
        // 64, 64 and 22, which need at least 150 room in total.
        long room = -1L;
        long remaining = quantity;
        while (remaining > 0L) {
            long batch = Math.min(remaining, 64L);
            // An empty stack means the catalog id gave no item, so the whole check fails.
            var probe = automation.itemStackForCatalogDelivery(level.registryAccess(), catalogItemId, batch);
            if (probe.isEmpty()) {
                return false;
            }
            // This also requires the funnel to be in OUTPUT mode and the single batch to fit by
            // simulated inserts.
            if (!ExchangeNodePhysicalPreflight.canAcceptItemOutput(node, probe, funnel)) {
                return false;
            }
            if (room < 0L) {
                room = roomFor(target, probe);
            }
            // Example: with room 100 and quantity 150, the first batch of 64 passes and leaves
            // room 36, then the second batch fails.
            if (room < batch) {
                return false;
            }
            room -= batch;
            remaining -= batch;
        }
        return true;
    }

    /**
     * Deposits in the same batches of at most 64 used by the check. The funnel is chosen once at
     * the start and not chosen again between batches.
     */
    private static boolean deliverExactItems(
            ServerLevel level,
            ExchangeNodeBlockEntity node,
            String catalogItemId,
            long quantity,
            ExchangeNodeAutomationService automation) {
        ExchangeNodeScheduleEntry.OutputFunnel funnel = defaultItemFunnel(node);
        long remaining = quantity;
        while (remaining > 0L) {
            long batch = Math.min(remaining, 64L);
            var stack = automation.itemStackForCatalogDelivery(level.registryAccess(), catalogItemId, batch);
            // Returns false at the first empty stack or refused deposit; batches deposited before
            // it stay where they are.
            if (stack.isEmpty() || !node.tryDepositOutput(stack, funnel)) {
                return false;
            }
            remaining -= batch;
        }
        return true;
    }

    /**
     * The tank is filled through the node before it flushes to neighbours and refreshes its port
     * connections. Nothing is flushed when the fill is refused.
     */
    private static boolean deliverExactFluid(ServerLevel level, ExchangeNodeBlockEntity node, String catalogItemId, long catalogUnits) {
        if (!node.tryFillFluidOutput(level, catalogItemId, catalogUnits)) {
            return false;
        }
        node.flushFluidToAdjacent(level);
        node.refreshFluidPortConnections();
        return true;
    }

    /**
     * Asks first for the destination's side that faces the source, then for a handler with no
     * side. Returns the amount accepted, or 0 when no handler exists or maxAmount is not positive.
     */
    private static int transferFluidTo(ServerLevel level, BlockPos destPos, Direction from, IFluidHandler source, int maxAmount) {
        if (maxAmount <= 0) {
            return 0;
        }
        IFluidHandler destination = level.getCapability(
                Capabilities.FluidHandler.BLOCK,
                destPos,
                from
        );
        if (destination == null) {
            destination = level.getCapability(Capabilities.FluidHandler.BLOCK, destPos, null);
        }
        if (destination == null) {
            return 0;
        }
        // true performs the transfer. A null result is counted as nothing moved.
        FluidStack transferred = FluidUtil.tryFluidTransfer(destination, source, maxAmount, true);
        return transferred == null ? 0 : transferred.getAmount();
    }

    /**
     * Counts how much of this item fits across all slots. An empty slot takes the smaller of its
     * limit and the item's max stack size. A slot holding the same item and components takes the
     * rest of that cap. Slots holding other items add nothing. Example: with slot limit 64 and
     * item max 16, slots that are empty, hold 10 of the item, and hold another item give 16 + 6 +
     * 0 = 22.
     */
    private static long roomFor(IItemHandler handler, ItemStack stack) {
        long total = 0L;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack existing = handler.getStackInSlot(slot);
            if (existing.isEmpty()) {
                total += Math.min(handler.getSlotLimit(slot), stack.getMaxStackSize());
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                // Math.max stops a slot already over its cap from subtracting room.
                int limit = Math.min(handler.getSlotLimit(slot), existing.getMaxStackSize());
                total += Math.max(0, limit - existing.getCount());
            }
        }
        return total;
    }

    /**
     * A rough free-room total for any item. Empty slots add their full slot limit, and partly
     * filled slots add up to their own item's max stack size, whatever would be inserted. It ranks
     * funnels and sizes output pulses rather than confirming a particular delivery.
     */
    private static long countInsertable(IItemHandler handler) {
        long total = 0L;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack existing = handler.getStackInSlot(slot);
            if (existing.isEmpty()) {
                total += handler.getSlotLimit(slot);
            } else if (existing.getCount() < existing.getMaxStackSize()) {
                total += (existing.getMaxStackSize() - existing.getCount());
            }
        }
        return total;
    }

    /**
     * For the ITEM variant the order is: right if it is OUTPUT and has room, then left on the same
     * terms, then whichever is OUTPUT with right first, else RIGHT. Other variants take left when
     * it is OUTPUT and RIGHT otherwise. RIGHT can come back for a funnel that is not in OUTPUT
     * mode; canAcceptItemOutput rejects that case.
     */
    private static ExchangeNodeScheduleEntry.OutputFunnel defaultItemFunnel(ExchangeNodeBlockEntity node) {
        if (node.variant() == ExchangeNodeVariant.ITEM) {
            if (node.rightFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT
                    && countInsertable(node.rightOutputHandler()) > 0L) {
                return ExchangeNodeScheduleEntry.OutputFunnel.RIGHT;
            }
            if (node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT
                    && countInsertable(node.leftOutputHandler()) > 0L) {
                return ExchangeNodeScheduleEntry.OutputFunnel.LEFT;
            }
            if (node.rightFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
                return ExchangeNodeScheduleEntry.OutputFunnel.RIGHT;
            }
            if (node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
                return ExchangeNodeScheduleEntry.OutputFunnel.LEFT;
            }
            return ExchangeNodeScheduleEntry.OutputFunnel.RIGHT;
        }
        if (node.leftFunnelMode() == ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
            return ExchangeNodeScheduleEntry.OutputFunnel.LEFT;
        }
        return ExchangeNodeScheduleEntry.OutputFunnel.RIGHT;
    }

    /**
     * A read-only fluid source around a fixed stack. It refuses fills and drains by fluid type. A
     * drain by amount returns a copy of up to the stack's amount and never reduces the stack, so
     * the handler can be offered any number of times.
     */
    static final class DrainOnlyHandler implements IFluidHandler {
        private final FluidStack stack;

        DrainOnlyHandler(FluidStack stack) {
            this.stack = stack;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return stack;
        }

        /**
         * Capacity equals the held amount, so the single tank always looks full.
         */
        @Override
        public int getTankCapacity(int tank) {
            return stack.getAmount();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack fluid) {
            return FluidStack.isSameFluidSameComponents(stack, fluid);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            // Example: holding 1000 mB, drain(300) returns 300 mB and drain(5000) returns 1000 mB,
            // and the held stack stays at 1000 either way.
            return stack.copyWithAmount(Math.min(maxDrain, stack.getAmount()));
        }
    }
}
