/*
 * Moves fluid from blocks next to an exchange node into a node-owned FluidTank, taking only the
 * one fluid that the node's catalog entry maps to. pullIntoTank picks the neighbours to drain from
 * the node's variant, and tryPull does each transfer through a CatalogFilteredTank wrapper, so a
 * wrong fluid is refused before the real tank sees it. Create's fluid networks next to the used
 * ports are reset only when something moved. The caller owns the tank and the per-call budget.
 */
package com.melvatra.createauctionhouse.integration.create;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.market.service.ExchangeNodePhysicalAdapter;
import com.simibubi.create.content.fluids.FluidPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class ExchangeNodeFluidBridge {
    private ExchangeNodeFluidBridge() {}

    /**
     * Returns the millibuckets actually moved, never more than maxAmount; each tryPull gets only
     * what is left of the budget. For example, with 1000 allowed, a first side giving 600 leaves
     * 400 to ask of the next.
     */
    public static int pullIntoTank(ServerLevel level, BlockPos nodePos, FluidTank tank, int maxAmount, String catalogItemId) {
        // A non-positive budget or an already full tank ends the call before any block lookup.
        if (maxAmount <= 0 || tank.getFluidAmount() >= tank.getCapacity()) {
            return 0;
        }
        Fluid allowed = allowedFluid(catalogItemId);
        // A catalog id with no fluid mapping makes the node accept nothing.
        if (allowed == null) {
            return 0;
        }
        IFluidHandler destination = new CatalogFilteredTank(tank, allowed);
        BlockState state = level.getBlockState(nodePos);
        // A block that is not an exchange node at nodePos falls back to the FLUID variant's port
        // layout.
        ExchangeNodeVariant variant = state.getBlock() instanceof ExchangeNodeBlock exchangeNode
            ? exchangeNode.variant()
            : ExchangeNodeVariant.FLUID;
        int pulled = 0;

        if (variant == ExchangeNodeVariant.FLUID) {
            for (Direction dir : ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.FLUID)) {
                if (pulled >= maxAmount) {
                    break;
                }
                pulled += tryPull(level, nodePos.relative(dir), dir.getOpposite(), destination, maxAmount - pulled);
            }
            // Resetting only after a transfer lets Create's pipes re-evaluate flow without
            // churning networks on idle calls.
            if (pulled > 0) {
                for (Direction dir : ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.FLUID)) {
                    FluidPropagator.resetAffectedFluidNetworks(level, nodePos, dir);
                }
            }
            return pulled;
        }

        // Non-FLUID variants have a single fluid port; the block on the port face is tried first,
        // then every block touching that face block.
        Direction port = ExchangeNodeBlock.fluidSide();
        BlockPos portFace = nodePos.relative(port);
        pulled += tryPull(level, portFace, port.getOpposite(), destination, maxAmount - pulled);
        for (Direction side : Direction.values()) {
            // The opposite of the port, seen from the face block, is the node itself, so it is
            // skipped; once the budget is met the remaining sides are skipped with continue.
            if (side == port.getOpposite() || pulled >= maxAmount) {
                continue;
            }
            BlockPos neighbor = portFace.relative(side);
            pulled += tryPull(level, neighbor, side.getOpposite(), destination, maxAmount - pulled);
        }
        if (pulled > 0) {
            FluidPropagator.resetAffectedFluidNetworks(level, nodePos, port);
        }
        return pulled;
    }

    /**
     * Resolves the catalog id to a Fluid by asking the adapter for a one-unit stack, or null when
     * the id has no fluid form.
     */
    private static Fluid allowedFluid(String catalogItemId) {
        return ExchangeNodePhysicalAdapter.fluidStackForCatalog(catalogItemId, 1)
            .map(FluidStack::getFluid)
            .orElse(null);
    }

    /**
     * The first check gives up when neither Create nor NeoForge reports a fluid handler there; the
     * sided handler is then preferred, with the unsided one as a fallback. tryFluidTransfer runs
     * with doTransfer true, so fluid really moves, and its result's amount is what got through.
     */
    private static int tryPull(ServerLevel level, BlockPos sourcePos, Direction extractFrom, IFluidHandler destination, int maxAmount) {
        if (maxAmount <= 0) return 0;
        if (!FluidPropagator.hasFluidCapability(level, sourcePos, extractFrom)
            && level.getCapability(Capabilities.FluidHandler.BLOCK, sourcePos, extractFrom) == null
            && level.getCapability(Capabilities.FluidHandler.BLOCK, sourcePos, null) == null) {
            return 0;
        }
        IFluidHandler source = level.getCapability(Capabilities.FluidHandler.BLOCK, sourcePos, extractFrom);
        if (source == null) {
            source = level.getCapability(Capabilities.FluidHandler.BLOCK, sourcePos, null);
        }
        if (source == null) return 0;
        FluidStack transferred = FluidUtil.tryFluidTransfer(destination, source, maxAmount, true);
        return transferred == null ? 0 : transferred.getAmount();
    }

    /**
     * Filters fills to the allowed fluid and passes everything else to the wrapped tank; drains
     * are not filtered.
     */
    private static final class CatalogFilteredTank implements IFluidHandler {
        private final FluidTank inner;
        private final Fluid allowed;

        CatalogFilteredTank(FluidTank inner, Fluid allowed) {
            this.inner = inner;
            this.allowed = allowed;
        }

        @Override public int getTanks() { return inner.getTanks(); }
        @Override public FluidStack getFluidInTank(int tank) { return inner.getFluidInTank(tank); }
        @Override public int getTankCapacity(int tank) { return inner.getTankCapacity(tank); }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return inner.isFluidValid(tank, stack) && stack.getFluid() == allowed; }
        @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (resource.isEmpty() || resource.getFluid() != allowed) return 0;
            // Also refuses a fill while the tank still holds some other fluid, so two fluids are
            // never mixed.
            if (!inner.isEmpty() && inner.getFluid().getFluid() != allowed) return 0;
            return inner.fill(resource, action);
        }
        @Override public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) { return inner.drain(resource, action); }
        @Override public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) { return inner.drain(maxDrain, action); }
    }
}
