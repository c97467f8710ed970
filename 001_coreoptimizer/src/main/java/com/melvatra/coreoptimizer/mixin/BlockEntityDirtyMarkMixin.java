package com.melvatra.coreoptimizer.mixin;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class BlockEntityDirtyMarkMixin {
    @Unique
    private long coreoptimizer$lastDirtyGameTime = Long.MIN_VALUE;

    /**
     * Only the first dirty mark per game tick proceeds; later calls in the same tick are
     * cancelled, so any side effects of setChanged beyond the first run once per tick.
     */
    @Inject(method = "setChanged", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$coalesceDirtyMark(CallbackInfo callback) {
        if (!CoreOptimizerConfig.BLOCK_ENTITY_DIRTY_COALESCING.get()) {
            return;
        }

        BlockEntity self = (BlockEntity) (Object) this;
        // Client levels and detached block entities keep vanilla behaviour.
        if (self.getLevel() == null || self.getLevel().isClientSide) {
            return;
        }

        long gameTime = self.getLevel().getGameTime();
        // Comparison is by exact game time, so a jump backwards or forwards in time always lets
        // the next mark through.
        if (this.coreoptimizer$lastDirtyGameTime == gameTime) {
            OptimizerMetrics.increment(OptimizerMetrics.BLOCK_ENTITY_DIRTY_MARKS_SKIPPED);
            callback.cancel();
            return;
        }
        this.coreoptimizer$lastDirtyGameTime = gameTime;
    }
}
