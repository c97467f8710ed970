/*
 * Lets one item entity stand for more items than a stack may hold by storing the full amount in
 * the TOTAL_QUANTITY attachment whenever it exceeds one stack. setTotal splits a total into a
 * visible count capped at the max stack size plus that stored total, and records the visible count
 * in LAST_VISIBLE_QUANTITY. reconcileVisibleStack and refillBeforeDiscard compare the current
 * stack with that record to charge taken items against the total.
 */
package com.melvatra.coreoptimizer.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers for reading and writing aggregate item quantities.
 * Callers should use these APIs instead of mutating aggregate attachments directly.
 */
public final class ItemAggregateAccess {
    private ItemAggregateAccess() {
    }

    public static int total(ItemEntity entity) {
        Integer stored = entity.getExistingDataOrNull(ItemAggregateAttachments.TOTAL_QUANTITY);
        // Falls back to the stack count when no positive total is stored, so plain entities report
        // their real size.
        return stored != null && stored > 0 ? stored : entity.getItem().getCount();
    }

    public static boolean isAggregate(ItemEntity entity) {
        // Example: a stored total of 150 for a 64-stack item counts as an aggregate; a lone stack
        // of 64 does not.
        return total(entity) > Math.max(1, entity.getItem().getMaxStackSize());
    }

    public static void setTotal(ItemEntity entity, int requestedTotal) {
        ItemStack stack = entity.getItem();
        if (stack.isEmpty() || requestedTotal <= 0) {
            clear(entity);
            return;
        }
        // Example with a 64-stack item and a cap of at least 150: requesting 150 shows 64 and
        // stores 150; requesting 40 shows 40 and removes the stored total.
        int legalMaximum = Math.max(1, stack.getMaxStackSize());
        int maximum = ItemMergeEngine.maximumMergeQuantity(stack);
        int total = Math.min(requestedTotal, maximum);
        int visible = Math.min(total, legalMaximum);
        stack.setCount(visible);
        entity.setItem(stack);
        entity.setData(ItemAggregateAttachments.LAST_VISIBLE_QUANTITY, visible);
        if (total > legalMaximum) entity.setData(ItemAggregateAttachments.TOTAL_QUANTITY, total);
        else entity.removeData(ItemAggregateAttachments.TOTAL_QUANTITY);
    }

    public static void clear(ItemEntity entity) {
        entity.removeData(ItemAggregateAttachments.TOTAL_QUANTITY);
        entity.removeData(ItemAggregateAttachments.LAST_VISIBLE_QUANTITY);
    }

    /** Subtracts quantities taken from the visible stack from the aggregate's total. */
    public static void reconcileVisibleStack(ItemEntity entity) {
        Integer stored = entity.getExistingDataOrNull(ItemAggregateAttachments.TOTAL_QUANTITY);
        if (stored == null || stored <= 0) return;
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()) {
            clear(entity);
            return;
        }
        Integer previousVisible = entity.getExistingDataOrNull(ItemAggregateAttachments.LAST_VISIBLE_QUANTITY);
        // Without a recorded visible count, assume the stack was filled up to the stored total.
        int baseline = previousVisible != null && previousVisible >= 0
                ? previousVisible
                : Math.min(stored, Math.max(1, stack.getMaxStackSize()));
        int currentVisible = stack.getCount();
        // A stack that grew becomes the new baseline but leaves the total unchanged.
        if (currentVisible >= baseline) {
            if (currentVisible != baseline) entity.setData(ItemAggregateAttachments.LAST_VISIBLE_QUANTITY, currentVisible);
            return;
        }
        // Example: stored 150, baseline 64 and visible now 54 give extracted 10 and remaining 140,
        // which setTotal shows as 64 visible again.
        int extracted = baseline - currentVisible;
        int remaining = stored - extracted;
        if (remaining <= 0) clear(entity);
        else {
            // Reduce the total by exactly the quantity taken from the visible stack;
            // the rest stays on the aggregate.
            setTotal(entity, remaining);
        }
    }

    /**
     * Drops the visible quantity from the total and refills the visible stack from the rest.
     * Returns whether anything remains on the aggregate.
     */
    public static boolean refillBeforeDiscard(ItemEntity entity) {
        Integer stored = entity.getExistingDataOrNull(ItemAggregateAttachments.TOTAL_QUANTITY);
        if (stored == null || stored <= 0) return false;
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()) {
            clear(entity);
            return false;
        }
        Integer previousVisible = entity.getExistingDataOrNull(ItemAggregateAttachments.LAST_VISIBLE_QUANTITY);
        int baseline = previousVisible != null && previousVisible >= 0
                ? previousVisible
                : Math.min(stored, Math.max(1, stack.getMaxStackSize()));
        // Example: stored 150 with baseline 64 leaves 86, shown as 64 visible with 86 stored;
        // stored 60 with baseline 64 leaves nothing and clears.
        int remaining = stored - baseline;
        if (remaining <= 0) {
            clear(entity);
            return false;
        }
        setTotal(entity, remaining);
        return true;
    }
}
