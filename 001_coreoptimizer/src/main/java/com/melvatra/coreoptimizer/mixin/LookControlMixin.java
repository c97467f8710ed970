/*
 * When fast look math is enabled, replaces the pitch and yaw that a mob's look control aims at
 * with values built from FastAtan2.compute, counting each call in the metrics. The vanilla methods
 * are cancelled, so when enabled these results always arrive as a present Optional.
 */
package com.melvatra.coreoptimizer.mixin;

import com.melvatra.coreoptimizer.ai.FastAtan2;
import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;

import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LookControl.class)
public abstract class LookControlMixin {
    @Shadow
    protected Mob mob;

    @Shadow
    protected double wantedX;

    @Shadow
    protected double wantedY;

    @Shadow
    protected double wantedZ;

    @Inject(method = "getXRotD", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$fastPitch(CallbackInfoReturnable<Optional<Float>> callback) {
        if (!CoreOptimizerConfig.AI_FAST_LOOK_MATH.get()) {
            return;
        }

        double dx = this.wantedX - this.mob.getX();
        // Height is measured from the mob's eyes, so a target level with the eyes gives a dy of
        // zero.
        double dy = this.wantedY - (this.mob.getY() + this.mob.getEyeHeight());
        double dz = this.wantedZ - this.mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Radians become degrees and the sign flips, so if compute returns π/4 for a target one
        // block up and one block across, the pitch is -45.
        float angle = (float) -(FastAtan2.compute(dy, horizontal) * 180.0D / Math.PI);
        OptimizerMetrics.increment(OptimizerMetrics.FAST_ATAN_CALLS);
        callback.setReturnValue(Optional.of(angle));
    }

    @Inject(method = "getYRotD", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$fastYaw(CallbackInfoReturnable<Optional<Float>> callback) {
        if (!CoreOptimizerConfig.AI_FAST_LOOK_MATH.get()) {
            return;
        }

        double dx = this.wantedX - this.mob.getX();
        double dz = this.wantedZ - this.mob.getZ();
        // Subtracting 90 puts a target straight along +Z at yaw 0, when compute returns π/2 for dx
        // 0 and dz 1.
        float angle = (float) (FastAtan2.compute(dz, dx) * 180.0D / Math.PI) - 90.0F;
        OptimizerMetrics.increment(OptimizerMetrics.FAST_ATAN_CALLS);
        callback.setReturnValue(Optional.of(angle));
    }
}
