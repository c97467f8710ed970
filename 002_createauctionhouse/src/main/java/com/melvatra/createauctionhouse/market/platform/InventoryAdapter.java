/*
 * Counts, removes, gives and simulates giving items in a player's main inventory list. Counting
 * and removal match stacks against a MarketItemKey through ItemKeyAdapter. Giving starts from a
 * StoredItemStack rebuilt as a one-item prototype. It then either places that prototype in
 * stack-sized batches or only measures how much would fit.
 */
package com.melvatra.createauctionhouse.market.platform;

import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InventoryAdapter {
    private final ItemKeyAdapter itemKeyAdapter = new ItemKeyAdapter();

    public boolean hasItem(ServerPlayer player, MarketItemKey key, long quantity) {
        return countItem(player, key) >= quantity;
    }

    /**
     * Sums counts over the main inventory items only, skipping empty slots and any stack the key
     * does not match.
     */
    public long countItem(ServerPlayer player, MarketItemKey key) {
        long total = 0L;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty() || !itemKeyAdapter.matches(key, stack)) {
                continue;
            }
            total += stack.getCount();
        }
        return total;
    }

    /**
     * Shrinks matching stacks in slot order. If fewer than quantity match, the stacks already
     * shrunk stay shrunk and false is returned, so callers that need all-or-nothing should check
     * hasItem first.
     */
    public boolean removeItem(ServerPlayer player, MarketItemKey key, long quantity) {
        long remaining = quantity;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) {
                break;
            }
            if (stack.isEmpty() || !itemKeyAdapter.matches(key, stack)) {
                continue;
            }
            // take never exceeds the stack's count, so the int cast cannot lose value.
            int take = (int) Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        return remaining == 0L;
    }

    public boolean giveItem(ServerPlayer player, StoredItemStack stored) {
        if (stored == null || stored.count() <= 0) {
            return true;
        }
        return giveItemPartial(player, stored) >= stored.count();
    }

    /**
     * Returns how many items actually landed. Example: 100 items with a max stack of 64 go as 64,
     * then 36; if only 20 of the 36 fit, given is 64 + 20 = 84 and the loop stops.
     */
    public int giveItemPartial(ServerPlayer player, StoredItemStack stored) {
        if (stored == null || stored.count() <= 0) {
            return 0;
        }
        HolderLookup.Provider registries = player.serverLevel().registryAccess();
        ItemStack prototype = prototypeStack(stored, registries);
        if (prototype.isEmpty()) {
            return 0;
        }
        int given = 0;
        int remaining = stored.count();
        int maxStack = prototype.getMaxStackSize();
        while (remaining > 0) {
            int batch = Math.min(remaining, maxStack);
            ItemStack portion = prototype.copyWithCount(batch);
            int before = portion.getCount();
            boolean added = player.getInventory().add(portion);
            // Inventory.add shrinks portion by what it placed, so a partial add shows up in the
            // count difference.
            if (!added || !portion.isEmpty()) {
                given += before - portion.getCount();
                break;
            }
            given += batch;
            remaining -= batch;
        }
        return given;
    }

    /**
     * Counts free space without changing anything. Empty slots offer a full stack, slots holding
     * the same item and components offer their room up to the max, and all other slots offer none.
     */
    public int acceptCapacity(ServerPlayer player, StoredItemStack stored) {
        if (stored == null || stored.count() <= 0) {
            return 0;
        }
        HolderLookup.Provider registries = player.serverLevel().registryAccess();
        ItemStack prototype = prototypeStack(stored, registries);
        if (prototype.isEmpty()) {
            return 0;
        }
        int remaining = stored.count();
        int maxStack = prototype.getMaxStackSize();
        int capacity = 0;
        for (ItemStack slot : player.getInventory().items) {
            if (remaining <= 0) {
                break;
            }
            int slotCapacity;
            if (slot.isEmpty()) {
                slotCapacity = maxStack;
            } else if (ItemStack.isSameItemSameComponents(slot, prototype)) {
                slotCapacity = Math.max(0, maxStack - slot.getCount());
            } else {
                slotCapacity = 0;
            }
            int take = Math.min(remaining, slotCapacity);
            capacity += take;
            remaining -= take;
        }
        return capacity;
    }

    public boolean canAccept(ServerPlayer player, StoredItemStack stored) {
        if (stored == null || stored.count() <= 0) {
            return true;
        }
        return acceptCapacity(player, stored) >= stored.count();
    }

    public boolean isValidStoredItem(StoredItemStack stored, HolderLookup.Provider registries) {
        return stored != null && stored.count() > 0 && !prototypeStack(stored, registries).isEmpty();
    }

    /**
     * A count of one lets giving and the capacity checks set their own counts and compare the
     * prototype against slots.
     */
    private ItemStack prototypeStack(StoredItemStack stored, HolderLookup.Provider registries) {
        ItemStack stack = itemKeyAdapter.createStack(stored, registries);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copyWithCount(1);
    }
}
