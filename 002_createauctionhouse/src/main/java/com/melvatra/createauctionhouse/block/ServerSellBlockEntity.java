/*
 * Runs a block that accepts only items the market will buy and, every ten ticks, offers each
 * slot's contents to a batched sell queue on the owner's behalf. Inserts are filtered through the
 * trade service, and nothing is accepted on the client side or before the block has a level.
 * processSells empties each matched slot before queueing it and puts back whatever the queue did
 * not take.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.service.AutoBlockSellBatchService;
import com.melvatra.createauctionhouse.market.service.AutoBlockTradeService;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ServerSellBlockEntity extends AbstractAutoBlockEntity {
    /**
     * Number of ticks between sell passes. The counter is not saved.
     */
    private static final int TICK_INTERVAL = 10;

    private int tickCounter;

    public ServerSellBlockEntity(BlockPos pos, BlockState state) {
        super(AHBlockEntities.SERVER_SELL_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected boolean canAcceptInsert(ItemStack stack) {
        Level level = getLevel();
        if (level == null || level.isClientSide() || level.getServer() == null) {
            return false;
        }
        return MarketManager.marketRuntime(level.getServer())
                .autoBlockTradeService
                .canAcceptSellInsert(stack);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ServerSellBlockEntity be) {
        if (level.isClientSide() || level.getServer() == null) {
            return;
        }
        // The counter advances and resets even when there is no owner; only the sell pass is
        // skipped.
        be.tickCounter++;
        if (be.tickCounter < TICK_INTERVAL) {
            return;
        }
        be.tickCounter = 0;
        if (be.ownerId() == null) {
            return;
        }
        be.processSells(level.getServer());
    }

    private void processSells(MinecraftServer server) {
        AutoBlockTradeService service = MarketManager.marketRuntime(server).autoBlockTradeService;
        if (!service.isSellBlockEnabled()) {
            return;
        }
        AutoBlockSellBatchService batch = MarketManager.marketRuntime(server).autoBlockSellBatchService;
        // Stacks with no enabled sell match are left in their slots untouched.
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            Optional<ServerSellItem> match = service.findEnabledSellMatch(stack);
            if (match.isEmpty()) {
                continue;
            }
            ServerSellItem item = match.get();
            long requested = stack.getCount();
            // The slot is cleared before queueing and restored afterwards. If nothing is accepted,
            // the original stack goes back. If part is accepted, the remainder goes back: for
            // example, 64 requested with 40 accepted leaves 24 in the slot.
            setItem(slot, ItemStack.EMPTY);
            long accepted = batch.enqueue(ownerId(), item.id(), requested);
            if (accepted <= 0) {
                setItem(slot, stack);
            } else if (accepted < requested) {
                ItemStack leftover = stack.copy();
                leftover.setCount((int) (requested - accepted));
                setItem(slot, leftover);
            }
        }
    }
}
