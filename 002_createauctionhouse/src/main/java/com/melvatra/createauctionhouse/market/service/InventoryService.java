/*
 * Fronts two platform adapters so market code works with MarketItemKey and StoredItemStack rather
 * than raw inventories. Inventory queries and transfers go to InventoryAdapter, and key
 * normalization and snapshots go to ItemKeyAdapter. The class keeps no state beyond the two
 * adapters. Its only logic of its own rebuilds stored stacks with a new count or a fallback item
 * id.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.platform.InventoryAdapter;
import com.melvatra.createauctionhouse.market.platform.ItemKeyAdapter;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Cross-module facade for inventory, key contracts, and stack ownership */
public final class InventoryService {
    private final InventoryAdapter inventoryAdapter;
    private final ItemKeyAdapter itemKeyAdapter;

    public InventoryService(InventoryAdapter inventoryAdapter, ItemKeyAdapter itemKeyAdapter) {
        this.inventoryAdapter = inventoryAdapter;
        this.itemKeyAdapter = itemKeyAdapter;
    }

    public boolean hasItem(ServerPlayer player, MarketItemKey itemKey, long quantity) {
        return inventoryAdapter.hasItem(player, itemKey, quantity);
    }

    public long countItem(ServerPlayer player, MarketItemKey itemKey) {
        return inventoryAdapter.countItem(player, itemKey);
    }

    public boolean removeItem(ServerPlayer player, MarketItemKey itemKey, long quantity, String reason) {
        return inventoryAdapter.removeItem(player, itemKey, quantity);
    }

    public boolean giveItem(ServerPlayer player, StoredItemStack stack, String reason) {
        return inventoryAdapter.giveItem(player, stack);
    }

    /**
     * Returns how many items were actually handed over. MailboxService compares this with the
     * stack count to choose between a partial and a full claim.
     */
    public int giveItemPartial(ServerPlayer player, StoredItemStack stack, String reason) {
        return inventoryAdapter.giveItemPartial(player, stack);
    }

    public int acceptCapacity(ServerPlayer player, StoredItemStack stack) {
        return inventoryAdapter.acceptCapacity(player, stack);
    }

    public boolean canAccept(ServerPlayer player, StoredItemStack stack) {
        return inventoryAdapter.canAccept(player, stack);
    }

    public boolean isValidStoredItem(StoredItemStack stack, HolderLookup.Provider registries) {
        return inventoryAdapter.isValidStoredItem(stack, registries);
    }

    public MarketItemKey normalizeItemKey(ItemStack stack) {
        return itemKeyAdapter.normalize(stack);
    }

    public StoredItemStack snapshot(ItemStack stack, HolderLookup.Provider registries) {
        return itemKeyAdapter.snapshot(stack, registries);
    }

    /**
     * Snapshots first and then replaces the count, so the result keeps the snapshot's item id and
     * components but not its count.
     */
    public StoredItemStack snapshot(ItemStack stack, long count, HolderLookup.Provider registries) {
        return withCount(snapshot(stack, registries), count);
    }

    public StoredItemStack withCount(StoredItemStack stack, long count) {
        // Math.toIntExact throws ArithmeticException when count is outside the int range, so
        // 3000000000 fails rather than wrapping.
        return new StoredItemStack(stack.itemId(), Math.toIntExact(count), stack.components().copy());
    }

    /**
     * Returns the same instance when nothing changes: a null stack, a stack whose id is already
     * non-blank, or a blank fallback. Only a blank-id stack with a usable fallback is rebuilt, and
     * it keeps its count and components.
     */
    public StoredItemStack withResolvedItemId(StoredItemStack stack, String fallbackItemId) {
        if (stack == null) {
            return null;
        }
        if (stack.itemId() != null && !stack.itemId().isBlank()) {
            return stack;
        }
        if (fallbackItemId == null || fallbackItemId.isBlank()) {
            return stack;
        }
        return new StoredItemStack(fallbackItemId, stack.count(), stack.components().copy());
    }
}
