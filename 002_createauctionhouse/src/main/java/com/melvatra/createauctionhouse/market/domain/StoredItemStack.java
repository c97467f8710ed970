/*
 * Serializable item snapshot: item id, stack count and an NBT compound of component data.
 */
package com.melvatra.createauctionhouse.market.domain;

import net.minecraft.nbt.CompoundTag;

public record StoredItemStack(
        String itemId,
        int count,
        CompoundTag components
) {

}
