/*
 * Exposes an item entity's private age for reading and writing, and its pickup delay for reading
 * only, to the item optimization code.
 */
package com.melvatra.coreoptimizer.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemEntity.class)
public interface ItemEntityAccessor {
    @Accessor("age")
    int coreoptimizer$getAge();

    @Accessor("age")
    void coreoptimizer$setAge(int age);

    @Accessor("pickupDelay")
    int coreoptimizer$getPickupDelay();
}
