/*
 * Merges nearby identical item entities on the server into one entity. mergeIndexed asks
 * ItemSectionIndex for same-identity candidates within the configured radius and tries each in
 * ascending entity id order. tryMerge keeps the lower-id entity, adds both totals through
 * ItemAggregateAccess, combines age, pickup delay and owner, then unindexes and discards the
 * other. maximumMergeQuantity caps the combined total.
 */
package com.melvatra.coreoptimizer.item;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;
import com.melvatra.coreoptimizer.mixin.ItemEntityAccessor;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class ItemMergeEngine {
    private ItemMergeEngine() {
    }

    public static int maximumMergeQuantity(net.minecraft.world.item.ItemStack stack) {
        // With aggregation off the cap is the normal stack size, so merges never produce a stored
        // total.
        if (!CoreOptimizerConfig.ITEM_AGGREGATION.get()) return Math.max(1, stack.getMaxStackSize());
        return CoreOptimizerConfig.ITEM_MAX_AGGREGATE_QUANTITY.get();
    }

    public static void mergeIndexed(ItemEntity origin) {
        if (!CoreOptimizerConfig.ITEM_INDEXED_MERGING.get() || origin.level().isClientSide || !origin.isAlive() || origin.getItem().isEmpty()
                || !isMergeEligible(origin)) return;
        double radius = CoreOptimizerConfig.ITEM_MERGE_RADIUS.get();
        List<ItemEntity> candidates = ItemSectionIndex.candidates(origin, radius);
        // Sorting by id makes merge order independent of index order.
        candidates.sort(Comparator.comparingInt(Entity::getId));
        for (ItemEntity candidate : candidates) {
            // The origin itself may be discarded when a lower-id candidate absorbs it.
            if (!origin.isAlive()) return;
            tryMerge(origin, candidate);
        }
    }

    private static boolean isMergeEligible(ItemEntity entity) {
        ItemEntityAccessor access = (ItemEntityAccessor) entity;
        int age = access.coreoptimizer$getAge();
        return access.coreoptimizer$getPickupDelay() != Short.MAX_VALUE && age != Short.MIN_VALUE && age < 6000;
    }

    private static void tryMerge(ItemEntity first, ItemEntity second) {
        if (!second.isAlive() || second.getItem().isEmpty() || !isMergeEligible(second)) return;
        if (!ItemStack.isSameItemSameComponents(first.getItem(), second.getItem())) return;

        ItemEntity survivor = first.getId() <= second.getId() ? first : second;
        ItemEntity source = survivor == first ? second : first;
        int combined = ItemAggregateAccess.total(survivor) + ItemAggregateAccess.total(source);
        // Example: totals 100 and 80 with a cap of 150 are not merged at all, and neither entity
        // changes.
        if (combined > maximumMergeQuantity(survivor.getItem())) return;

        ItemEntityAccessor survivorAccess = (ItemEntityAccessor) survivor;
        ItemEntityAccessor sourceAccess = (ItemEntityAccessor) source;
        survivorAccess.coreoptimizer$setAge(Math.max(survivorAccess.coreoptimizer$getAge(), sourceAccess.coreoptimizer$getAge()));
        survivor.setPickUpDelay(Math.max(survivorAccess.coreoptimizer$getPickupDelay(), sourceAccess.coreoptimizer$getPickupDelay()));
        survivor.setTarget(mergeOwner(survivor.getTarget(), source.getTarget()));
        ItemAggregateAccess.setTotal(survivor, combined);

        // Clearing and unindexing before discard keeps the index from returning the absorbed
        // entity.
        ItemAggregateAccess.clear(source);
        ItemSectionIndex.remove(source);
        source.discard();
        OptimizerMetrics.increment(OptimizerMetrics.ITEM_MERGES);
        OptimizerMetrics.increment(OptimizerMetrics.ITEM_ENTITIES_REMOVED);
    }

    private static UUID mergeOwner(UUID first, UUID second) {
        // Examples: null and A gives A, A and A gives A, A and B or A and null gives null.
        if (first == null) return second;
        return first.equals(second) ? first : null;
    }
}
