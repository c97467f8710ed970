/*
 * Recognizes Numismatics items by the numismatics registry namespace. It lists one stack of every
 * such registered item and tests whether a given stack is one of them.
 */
package com.melvatra.createauctionhouse.market.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class NumismaticsVisibilityAdapter {
    private NumismaticsVisibilityAdapter() {
    }

    public static boolean numismaticsLoaded() {
        return ModList.get().isLoaded("numismatics");
    }

    /**
     * Returns a new mutable list on each call, empty when the mod is not loaded; otherwise it
     * walks the whole item registry.
     */
    public static List<ItemStack> physicalCurrencyStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        if (!numismaticsLoaded()) {
            return stacks;
        }
        var registry = BuiltInRegistries.ITEM;
        for (Item item : registry) {
            ResourceLocation id = registry.getKey(item);
            if (id != null && "numismatics".equals(id.getNamespace())) {
                stacks.add(new ItemStack(item));
            }
        }
        return stacks;
    }

    /**
     * Checks only the namespace, not whether the mod is loaded.
     */
    public static boolean isNumismaticsPhysicalItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "numismatics".equals(id.getNamespace());
    }
}
