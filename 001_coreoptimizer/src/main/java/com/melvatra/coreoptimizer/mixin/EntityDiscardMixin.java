/*
 * Hooks the start of each server-side item entity discard. With aggregation on, an aggregate that
 * refills itself cancels the discard, so the entity stays in the world. Otherwise the item is
 * dropped from the section index before vanilla removal proceeds. Client-side entities and
 * non-item entities pass through untouched.
 */
package com.melvatra.coreoptimizer.mixin;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.item.ItemAggregateAccess;
import com.melvatra.coreoptimizer.item.ItemSectionIndex;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityDiscardMixin {
    @Inject(method = "discard", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$removeFromIndex(CallbackInfo callback) {
        if (((Object) this) instanceof ItemEntity item && !item.level().isClientSide) {
            if (CoreOptimizerConfig.ITEM_AGGREGATION.get() && ItemAggregateAccess.refillBeforeDiscard(item)) {
                callback.cancel();
                return;
            }
            ItemSectionIndex.remove(item);
        }
    }
}
