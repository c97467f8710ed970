/*
 * Exposes LivingEntity's private noActionTime counter so the light AI step can advance it after
 * cancelling the normal server AI step.
 */
package com.melvatra.coreoptimizer.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("noActionTime")
    int coreoptimizer$getNoActionTime();

    @Accessor("noActionTime")
    void coreoptimizer$setNoActionTime(int time);
}
