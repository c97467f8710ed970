/*
 * Lets Create fluid pipes connect to an exchange node. At the head of canConnectTo it asks the
 * locator whether the block one step in the given direction accepts fluid on the face pointing
 * back at the pipe. If so it forces true; otherwise the pipe's normal connection rules apply.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeLocator;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FluidPipeBlock.class)
public abstract class FluidPipeExchangeNodeConnectMixin {
    @Inject(method = "canConnectTo", at = @At("HEAD"), cancellable = true)
    private static void create_auction_house$connectToExchangeNodeTop(BlockAndTintGetter level, BlockPos pos, BlockState state, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        BlockPos target = pos.relative(direction);
        // Example: a pipe checking UP looks at the block above and passes DOWN, which is the side
        // of that block touching the pipe.
        if (ExchangeNodeLocator.allowsFluidOnSide(level, target, direction.getOpposite())) cir.setReturnValue(true);
    }
}
