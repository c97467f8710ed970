/*
 * Makes a Create shaft report a shaft end towards an adjacent exchange node when the node has a
 * shaft port facing back and the shaft's axis lines up. For the SU variant the shaft must run
 * along the face it touches. For other variants it must match the axis derived from the node's
 * facing. When the neighbour is not a node or a check fails, the shaft's own hasShaftTowards runs.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractShaftBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractShaftBlock.class)
public abstract class ShaftExchangeNodeConnectMixin {
    @Inject(method = "hasShaftTowards", at = @At("HEAD"), cancellable = true)
    private void create_auction_house$shaftTowardsExchangeNode(LevelReader level, BlockPos pos, BlockState state, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (!(level.getBlockState(pos.relative(face)).getBlock() instanceof ExchangeNodeBlock)) return;
        BlockState nodeState = level.getBlockState(pos.relative(face));
        Direction.Axis shaftAxis = state.getValue(RotatedPillarKineticBlock.AXIS);
        // face.getOpposite() is the node side that touches this shaft.
        if (nodeState.getBlock() instanceof ExchangeNodeBlock node && node.hasShaftTowards(level, pos.relative(face), nodeState, face.getOpposite())) {
            boolean axisOk;
            if (node.variant() == ExchangeNodeVariant.SU) {
                // Example: a shaft touching the node through EAST needs axis X.
                axisOk = shaftAxis == face.getAxis();
            } else {
                // For other variants the shaft must match the axis given by the node's facing,
                // whichever face it touches.
                axisOk = shaftAxis == ExchangeNodeBlock.shaftAxis(nodeState.getValue(ExchangeNodeBlock.FACING));
            }
            if (axisOk) cir.setReturnValue(true);
        }
    }
}
