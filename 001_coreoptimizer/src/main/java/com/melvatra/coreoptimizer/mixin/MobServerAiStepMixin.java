/*
 * Replaces a mob's server AI step with a lighter version whenever PassiveAiThrottle approves. The
 * light step advances the idle counter and ticks sensing and the running target and goal
 * selectors. It then ticks navigation on alternate ticks, the mob's own AI hook, the move, look
 * and jump controls, and finally sends debug packets before cancelling the vanilla step. Each
 * light step is counted in the metrics.
 */
package com.melvatra.coreoptimizer.mixin;

import com.melvatra.coreoptimizer.ai.PassiveAiThrottle;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;

import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobServerAiStepMixin {
    @Shadow
    @Final
    public GoalSelector goalSelector;

    @Shadow
    @Final
    public GoalSelector targetSelector;

    @Shadow
    protected PathNavigation navigation;

    @Shadow
    protected LookControl lookControl;

    @Shadow
    protected MoveControl moveControl;

    @Shadow
    protected JumpControl jumpControl;

    @Shadow
    @Final
    private Sensing sensing;

    @Shadow
    protected abstract void customServerAiStep();

    @Shadow
    protected abstract void sendDebugPackets();

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$throttlePassiveAi(CallbackInfo callback) {
        Mob self = (Mob) (Object) this;
        if (!PassiveAiThrottle.shouldUseLightStep(self)) {
            return;
        }

        LivingEntityAccessor living = (LivingEntityAccessor) self;
        // Advanced by hand because the cancelled vanilla step never runs to do it.
        living.coreoptimizer$setNoActionTime(living.coreoptimizer$getNoActionTime() + 1);

        ProfilerFiller profiler = self.level().getProfiler();
        profiler.push("sensing");
        this.sensing.tick();
        profiler.pop();

        profiler.push("targetSelector");
        // Both selectors only tick their running goals with false here; their full tick is never
        // called in the light step.
        this.targetSelector.tickRunningGoals(false);
        profiler.pop();

        profiler.push("goalSelector");
        this.goalSelector.tickRunningGoals(false);
        profiler.pop();

        // Navigation runs only every other tick, staggered per entity id
        if (((self.tickCount + self.getId()) & 1) == 0) {
            // For example, tickCount 10 with id 7 gives 17, an odd sum, so navigation waits until
            // tickCount 11 gives 18.
            profiler.push("navigation");
            this.navigation.tick();
            profiler.pop();
        }

        profiler.push("mob tick");
        this.customServerAiStep();
        profiler.pop();

        // Pushes and pops must pair up: popPush closes one section and opens the next, and the
        // final two pops close jump and then controls.
        profiler.push("controls");
        profiler.push("move");
        this.moveControl.tick();
        profiler.popPush("look");
        this.lookControl.tick();
        profiler.popPush("jump");
        this.jumpControl.tick();
        profiler.pop();
        profiler.pop();

        this.sendDebugPackets();
        OptimizerMetrics.increment(OptimizerMetrics.PASSIVE_AI_LIGHT_STEPS);
        callback.cancel();
    }
}
