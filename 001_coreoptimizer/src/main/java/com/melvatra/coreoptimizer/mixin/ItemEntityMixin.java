/*
 * Changes three parts of server item entity behaviour: movement inside tick may take a cheaper
 * path, neighbour merging can be replaced by an index-based merge, and pickup of aggregate items
 * is handled here instead of by vanilla. Aggregates carry a total count that can exceed the
 * visible stack, so pickup hands out at most one full stack per touch and keeps the rest. At the
 * end of each server tick the visible stack is reconciled with that total and the section index is
 * queried.
 */
package com.melvatra.coreoptimizer.mixin;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.item.ItemAggregateAccess;
import com.melvatra.coreoptimizer.item.ItemCheapMove;
import com.melvatra.coreoptimizer.item.ItemMergeEngine;
import com.melvatra.coreoptimizer.item.ItemSectionIndex;

import net.minecraft.stats.Stats;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/ItemEntity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V")
    )
    private void coreoptimizer$cheapFluidMove(ItemEntity self, MoverType type, Vec3 motion) {
        // tryMove returns true when it has moved the entity itself; only otherwise does the
        // vanilla move run.
        if (!ItemCheapMove.tryMove(self, type, motion)) {
            self.move(type, motion);
        }
    }

    @Inject(method = "mergeWithNeighbours", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$indexedMerge(CallbackInfo callback) {
        if (!CoreOptimizerConfig.ITEM_INDEXED_MERGING.get()) {
            return;
        }

        // The whole vanilla merge is cancelled, so any merge for this tick happens only inside
        // mergeIndexed.
        ItemMergeEngine.mergeIndexed((ItemEntity) (Object) this);
        callback.cancel();
    }

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void coreoptimizer$aggregatePickup(Player player, CallbackInfo callback) {
        if (!CoreOptimizerConfig.ITEM_AGGREGATION.get()) {
            return;
        }

        ItemEntity self = (ItemEntity) (Object) this;
        if (self.level().isClientSide || !ItemAggregateAccess.isAggregate(self)) {
            return;
        }

        ItemStack visible = self.getItem();
        // An empty visible stack returns without cancelling, leaving the touch to vanilla
        // playerTouch.
        if (visible.isEmpty()) {
            return;
        }

        TriState allow = EventHooks.fireItemPickupPre(self, player).canPickup();
        if (allow.isFalse()) {
            callback.cancel();
            return;
        }

        ItemEntityAccessor access = (ItemEntityAccessor) self;
        // Unless the event forced pickup, vanilla's rules apply: a pending pickup delay, or a
        // target set to a different player, blocks it.
        if (!allow.isTrue() && (access.coreoptimizer$getPickupDelay() != 0 || self.getTarget() != null && !self.getTarget().equals(player.getUUID()))) {
            callback.cancel();
            return;
        }

        int total = ItemAggregateAccess.total(self);
        // Offer at most one full stack: with 150 items aggregated and a max stack of 64, 64 are
        // offered, and add() shrinks toInsert by what fits.
        ItemStack offer = visible.copyWithCount(Math.min(visible.getMaxStackSize(), total));
        ItemStack originalCopy = offer.copy();
        ItemStack toInsert = offer.copy();

        if (!player.getInventory().add(toInsert)) {
            callback.cancel();
            return;
        }

        // If the inventory kept 40 of the 64, taken is 40 and the aggregate total drops from 150
        // to 110.
        int taken = originalCopy.getCount() - toInsert.getCount();
        if (taken <= 0) {
            callback.cancel();
            return;
        }

        EventHooks.fireItemPickupPost(self, player, originalCopy);
        player.take(self, taken);
        Item item = originalCopy.getItem();
        player.awardStat(Stats.ITEM_PICKED_UP.get(item), taken);
        player.onItemPickup(self);

        int remaining = total - taken;
        // The aggregate is cleared and unindexed before discard(), because EntityDiscardMixin
        // cancels a discard whenever the aggregate refills.
        if (remaining <= 0) {
            ItemAggregateAccess.clear(self);
            ItemSectionIndex.remove(self);
            self.setItem(ItemStack.EMPTY);
            self.discard();
        } else {
            ItemAggregateAccess.setTotal(self, remaining);
        }

        callback.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void coreoptimizer$reconcileAndIndex(CallbackInfo callback) {
        ItemEntity self = (ItemEntity) (Object) this;
        if (self.level().isClientSide) {
            return;
        }

        if (CoreOptimizerConfig.ITEM_AGGREGATION.get()) {
            ItemAggregateAccess.reconcileVisibleStack(self);
        }

        if (CoreOptimizerConfig.ITEM_INDEXED_MERGING.get()) {
            ItemSectionIndex.candidates(self, 0.0D);
        }
    }
}
