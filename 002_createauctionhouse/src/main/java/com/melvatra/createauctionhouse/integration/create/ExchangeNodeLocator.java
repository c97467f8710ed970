/*
 * Answers, from a block state alone, whether a position is an exchange node and which faces may
 * join fluid pipes or shafts. Dedicated fluid nodes accept fluid on every face and dedicated SU
 * nodes accept shafts on every face. Item nodes accept neither. Any other exchange node takes
 * fluid only from above and shafts only on the faces ExchangeNodeBlock allows for its FACING.
 */
package com.melvatra.createauctionhouse.integration.create;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.init.AHBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class ExchangeNodeLocator {
    private ExchangeNodeLocator() {}

    public static boolean isExchangeNode(BlockState state) {
        return ExchangeNodeBlock.isAnyExchangeNode(state);
    }

    public static boolean isExchangeNode(BlockGetter level, BlockPos pos) {
        return isExchangeNode(level.getBlockState(pos));
    }

    /**
     * Returns false for any block that is not an exchange node, whatever the side.
     */
    public static boolean allowsFluidOnSide(BlockGetter level, BlockPos pos, Direction side) {
        if (!isExchangeNode(level, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(AHBlocks.EXCHANGE_FLUID_NODE)) {
            return true;
        }
        if (state.is(AHBlocks.EXCHANGE_ITEM_NODE) || state.is(AHBlocks.EXCHANGE_SU_NODE)) {
            return false;
        }
        // Reached only by exchange nodes that are none of the three dedicated blocks.
        return side == Direction.UP;
    }

    public static boolean allowsShaftOnSide(BlockGetter level, BlockPos pos, Direction side) {
        if (!isExchangeNode(level, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(AHBlocks.EXCHANGE_SU_NODE)) {
            return true;
        }
        if (state.is(AHBlocks.EXCHANGE_ITEM_NODE) || state.is(AHBlocks.EXCHANGE_FLUID_NODE)) {
            return false;
        }
        // Such a node is treated like an SU node, so its shaft faces depend on which way it faces.
        Direction facing = state.getValue(ExchangeNodeBlock.FACING);
        return ExchangeNodeBlock.isShaftConnectionFace(facing, side, ExchangeNodeVariant.SU);
    }
}
