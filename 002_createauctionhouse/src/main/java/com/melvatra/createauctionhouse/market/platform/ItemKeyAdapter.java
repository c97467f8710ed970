/*
 * Turns item stacks into MarketItemKey values and tests stacks against such keys. It also wraps
 * ItemStackCodec for moving between stacks and StoredItemStack records.
 */
package com.melvatra.createauctionhouse.market.platform;

import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class ItemKeyAdapter {
    /**
     * Always uses EXACT mode, with the string form of the component patch as the fingerprint.
     */
    public MarketItemKey normalize(ItemStack stack) {
        return new MarketItemKey(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                "EXACT",
                stack.getComponentsPatch().toString()
        );
    }

    public StoredItemStack snapshot(ItemStack stack, HolderLookup.Provider registries) {
        return ItemStackCodec.fromStack(registries, stack);
    }

    public ItemStack createStack(StoredItemStack stored, HolderLookup.Provider registries) {
        return ItemStackCodec.toStack(registries, stored);
    }

    /**
     * Item ids must be equal. Components are compared only when the key is in EXACT mode, in any
     * letter case, and has a non-blank fingerprint. Any other mode, or a blank fingerprint,
     * matches every stack of that item.
     */
    public boolean matches(MarketItemKey key, ItemStack stack) {
        if (key == null || stack == null || stack.isEmpty()) {
            return false;
        }
        MarketItemKey normalized = normalize(stack);
        if (!normalized.itemId().equals(key.itemId())) {
            return false;
        }
        if ("EXACT".equalsIgnoreCase(key.matchMode())) {
            String expected = key.componentFingerprint();
            if (expected != null && !expected.isBlank()) {
                return normalized.componentFingerprint().equals(expected);
            }
        }
        return true;
    }
}
