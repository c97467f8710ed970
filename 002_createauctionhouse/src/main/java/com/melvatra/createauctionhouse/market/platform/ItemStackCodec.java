/*
 * Converts between ItemStack, its saved NBT form and StoredItemStack records. It also converts
 * between StoredItemStack and a CompoundTag with item, count and components fields. In a
 * StoredItemStack made by fromStack, the components field holds the whole saved stack tag. toStack
 * prefers rebuilding from that tag over using the bare item id.
 */
package com.melvatra.createauctionhouse.market.platform;

import com.melvatra.createauctionhouse.market.domain.StoredItemStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemStackCodec {
    private ItemStackCodec() {
    }

    /**
     * Null or empty stacks save as an empty compound, which parseStackTag turns back into EMPTY.
     */
    public static CompoundTag saveStackTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        Tag saved = stack.save(registries);
        return saved instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    /**
     * A null or empty tag gives EMPTY without any parsing.
     */
    public static ItemStack parseStackTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = ItemStack.parseOptional(registries, tag);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public static CompoundTag encodeStoredItem(StoredItemStack stack) {
        CompoundTag tag = new CompoundTag();
        if (stack == null) {
            return tag;
        }
        tag.putString("item", stack.itemId() == null ? "" : stack.itemId());
        tag.putInt("count", stack.count());
        tag.put("components", stack.components() == null ? new CompoundTag() : stack.components().copy());
        return tag;
    }

    /**
     * The item id falls back to an "id" field when "item" is blank. Missing fields read as an
     * empty string, zero or an empty compound.
     */
    public static StoredItemStack decodeStoredItem(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return new StoredItemStack("", 0, new CompoundTag());
        }
        String itemId = tag.getString("item");
        if (itemId.isBlank()) {
            itemId = tag.getString("id");
        }
        return new StoredItemStack(
                itemId,
                tag.getInt("count"),
                tag.getCompound("components")
        );
    }

    /**
     * A non-empty components tag is parsed first; if that gives a stack, its count is replaced by
     * the stored count. Otherwise the bare item id is used. A count of zero or less, or an unknown
     * item, gives EMPTY.
     */
    public static ItemStack toStack(HolderLookup.Provider registries, StoredItemStack stored) {
        if (stored == null || stored.count() <= 0) {
            return ItemStack.EMPTY;
        }
        if (stored.components() != null && !stored.components().isEmpty()) {
            ItemStack parsed = parseStackTag(registries, stored.components());
            if (!parsed.isEmpty()) {
                return parsed.copyWithCount(Math.max(1, stored.count()));
            }
        }
        Item item = resolveItem(stored.itemId());
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, stored.count());
    }

    public static StoredItemStack fromStack(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new StoredItemStack("", 0, new CompoundTag());
        }
        return new StoredItemStack(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getCount(),
                saveStackTag(registries, stack)
        );
    }

    /**
     * Ids that tryParse rejects are retried under the minecraft namespace; anything not registered
     * maps to AIR.
     */
    private static Item resolveItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Items.AIR;
        }
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            id = ResourceLocation.fromNamespaceAndPath("minecraft", itemId);
        }
        return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }
}
