/*
 * Checks, without side effects, whether an exchange node can take a delivery. Items are tested by
 * simulated inserts into one output funnel, while fluid and SU grants are answered by other
 * services.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ExchangeNodePhysicalPreflight {
    private ExchangeNodePhysicalPreflight() {
    }

    /**
     * Requires a non-empty delivery, a funnel that is a funnel side and in OUTPUT mode, and room
     * for the whole delivery. Example: delivering 64 into slots with room for 40 and 30 leaves 24
     * after the first simulation, and those fit in the second.
     */
    public static boolean canAcceptItemOutput(
            ExchangeNodeBlockEntity node,
            ItemStack delivery,
            ExchangeNodeScheduleEntry.OutputFunnel funnel) {
        if (delivery.isEmpty() || !funnel.isFunnelSide()) {
            return false;
        }
        IItemHandler handler = funnel == ExchangeNodeScheduleEntry.OutputFunnel.LEFT
                ? node.leftOutputHandler()
                : node.rightOutputHandler();
        if (node.funnelModeFor(funnel) != ExchangeNodeBlockEntity.FunnelMode.OUTPUT) {
            return false;
        }

        // Works on a copy, so the caller's stack keeps its count while each simulation returns the
        // leftover.
        ItemStack remaining = delivery.copy();
        // Simulates an insert into each slot in turn, passing only the leftover on to the
        // next slot, so each slot's free room is counted once.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            remaining = handler.insertItem(slot, remaining, true);
            if (remaining.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean canAcceptFluidOutput(ExchangeNodeBlockEntity node, String catalogItemId, long catalogUnits) {
        return ExchangeNodePhysicalAdapter.canAcceptExactFluid(node, catalogItemId, catalogUnits);
    }

    public static boolean canAcceptSuGrant(MarketWorldState state, String nodeKey, long gameTime) {
        return ExchangeSuGrantService.canGrant(state, nodeKey, gameTime);
    }
}
