/*
 * When Create's neighbour search finds no connected kinetic block entity at a position, this looks
 * through an exchange node at that position for one on the far side. The node's facing and variant
 * give the candidate shaft ports. Each port with a shaft yields the block entity beyond it, and
 * the first one the bridge reports as linked to the searching block entity becomes the result. If
 * no port matches, the null result is left as it is.
 */
package com.melvatra.createauctionhouse.mixin;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RotationPropagator.class)
public abstract class ExchangeNodeRotationFindMixin {
    @Inject(method = "findConnectedNeighbour", at = @At("RETURN"), cancellable = true)
    private static void create_auction_house$findKineticAcrossExchangeNode(KineticBlockEntity self, BlockPos neighbourPos, CallbackInfoReturnable<KineticBlockEntity> cir) {
        // Create's own result wins, and this fallback only fills a null.
        if (cir.getReturnValue() != null) return;
        Level level = self.getLevel();
        if (level == null) return;
        BlockState state = level.getBlockState(neighbourPos);
        if (!(state.getBlock() instanceof ExchangeNodeBlock node)) return;
        Direction facing = state.getValue(ExchangeNodeBlock.FACING);
        for (Direction port : ExchangeNodeBlock.shaftConnectionDirections(facing, node.variant())) {
            if (!node.hasShaftTowards(level, neighbourPos, state, port)) continue;
            BlockPos portPos = neighbourPos.relative(port);
            BlockEntity portBe = level.getBlockEntity(portPos);
            // The searching block entity can sit on one of the node's ports, so it is skipped to
            // avoid returning itself.
            if (!(portBe instanceof KineticBlockEntity candidate) || candidate == self) continue;
            if (ExchangeNodeKineticBridge.areConnectedThroughExchangeNode(self, candidate)) {
                // The first match in shaftConnectionDirections order wins, and later ports are not
                // checked.
                cir.setReturnValue(candidate);
                return;
            }
        }
    }
}
