/*
 * Placing the block creates its block entity and, on the server, records the placing server player
 * as the owner. Each server tick is handed to AuctionHouseBlockEntity.serverTick, and when the
 * block gives way to a different block, every stored stack is dropped in the world. The codec,
 * render shape and entity factory are the fixed hooks BaseEntityBlock requires, and all selling
 * happens in the block entity.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The auction house: a sell hopper block whose block entity sells matching items for the player
 * who placed it. It has no use action; items arrive through its item capability.
 */
public final class AuctionHouseBlock extends BaseEntityBlock {
    /**
     * The block is built from its properties alone, so the codec has nothing else to encode.
     */
    public static final MapCodec<AuctionHouseBlock> CODEC = simpleCodec(AuctionHouseBlock::new);

    public AuctionHouseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends AuctionHouseBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so MODEL is needed for the block's
        // model to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AuctionHouseBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // Sells only on the server.
        return level.isClientSide()
            ? null
            : createTickerHelper(
                type,
                AHBlockEntities.AUCTION_HOUSE.get(),
                (lvl, pos, st, be) -> {
                    // createTickerHelper yields a ticker only when the type is the auction house
                    // type; the ServerLevel pattern gives serverTick the type it needs.
                    if (lvl instanceof ServerLevel sl) {
                        AuctionHouseBlockEntity.serverTick(sl, pos, st, be);
                    }
                });
    }

    @Override
    public void setPlacedBy(
        Level level,
        BlockPos pos,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The server player who places the block is paid for its sales; other placers leave it
        // unowned.
        if (!level.isClientSide()
            && placer instanceof ServerPlayer serverPlayer
            && level.getBlockEntity(pos) instanceof AuctionHouseBlockEntity auctionHouse) {
            // The owner is kept as the player's UUID, so it stays valid while that player is
            // offline.
            auctionHouse.setOwner(serverPlayer.getUUID());
        }
    }

    @Override
    protected void onRemove(
        BlockState state,
        Level level,
        BlockPos pos,
        BlockState newState,
        boolean movedByPiston
    ) {
        // Unsold items drop when the block goes away; state-only changes keep them.
        if (!state.is(newState.getBlock())
            && level.getBlockEntity(pos) instanceof AuctionHouseBlockEntity auctionHouse) {
            // The stacks must be read before super.onRemove runs, because the base removal clears
            // the block entity at this position.
            IItemHandler items = auctionHouse.itemHandler();
            for (int slot = 0; slot < items.getSlots(); slot++) {
                ItemStack stack = items.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    // A copy is dropped, so the new item entity never shares the stack object the
                    // handler still returns.
                    Block.popResource(level, pos, stack.copy());
                }
            }
        }
        // This runs after the drops on every path, including state-only changes, so the base
        // removal work always happens.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
