/*
 * Hash-map key for an item stack that compares item and components but ignores count.
 */
package com.melvatra.coreoptimizer.item;

import net.minecraft.world.item.ItemStack;

public final class ItemIdentity {
    private final ItemStack sample;
    private final int hash;

    public ItemIdentity(ItemStack stack) {
        // A count-1 copy keeps the key and its cached hash stable if the source stack later
        // changes.
        this.sample = stack.copyWithCount(1);
        this.hash = ItemStack.hashItemAndComponents(this.sample);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemIdentity identity && ItemStack.isSameItemSameComponents(this.sample, identity.sample);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
