/*
 * Counts how many of one item the local player holds by resolving the id string through the item
 * registry, then summing the sizes of matching stacks over every inventory slot; every failure
 * path reports zero.
 */
package com.melvatra.createauctionhouse.market.ui.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client-side item counting for the market UI. */
public final class ClientInventoryCounts {
    private ClientInventoryCounts() {
    }

    public static long countMatching(String itemId) {
        if (itemId == null || itemId.isBlank()) return 0;
        LocalPlayer player = Minecraft.getInstance().player;
        // No player exists before a world is joined, so the count is zero then.
        if (player == null) return 0;
        Item target;
        // A malformed id makes parsing throw; that is reported as zero rather than propagated.
        try {
            target = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId)).orElse(null);
        } catch (Exception e) {
            return 0;
        }
        if (target == null) return 0;
        long total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Matches by item type only, so stacks carrying different components still count.
            if (!stack.isEmpty() && stack.is(target)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
