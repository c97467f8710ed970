/*
 * Admin actions on the server shop catalog, which is held in runtime.state.serverShopItems() under
 * generated "shop_N" ids. Entries are created from the admin's held stack or from a fixed
 * gold-ingot test entry. Enabling and price edits fetch the stored ServerShopItem and put a
 * rebuilt copy under the same key, leaving requirements, limits and counters as they were.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class AdminShopActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminShopActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    /**
     * An empty main hand raises MarketException INVALID_ITEM before any id is allocated. The new
     * entry takes its key and snapshot from inventoryService and its display name from the hover
     * name, with category "uncategorized" and base, min and max price of MILLS_PER_SPUR. It is
     * enabled, has no role or permission requirement, and has zero cooldown, purchase limit and
     * counters.
     */
    void addShopFromHeld(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            throw new MarketException(MarketErrorCode.INVALID_ITEM, "Hold an item first");
        }
        String id = nextShopId();
        long defaultPrice = SpurMoney.MILLS_PER_SPUR;
        ServerShopItem item = new ServerShopItem(
                id,
                runtime.inventoryService.normalizeItemKey(stack),
                runtime.inventoryService.snapshot(stack, player.serverLevel().registryAccess()),
                stack.getHoverName().getString(),
                "uncategorized",
                defaultPrice,
                defaultPrice,
                defaultPrice,
                true,
                null,
                null,
                0,
                0,
                0,
                0
        );
        // The item is stored first, and then its id becomes the player's selected target in
        // runtime.selectedTarget.
        runtime.state.serverShopItems().put(id, item);
        runtime.selectedTarget.put(player.getUUID(), id);
    }

    /**
     * Adds an enabled gold ingot entry in "materials" priced at SpurMoney.toMills(20L) for base,
     * min and max. The caller's selection is left unchanged.
     */
    void addShopTest() {
        String id = nextShopId();
        long price = SpurMoney.toMills(20L);
        runtime.state.serverShopItems().put(id, new ServerShopItem(
                id,
                new MarketItemKey("minecraft:gold_ingot", "EXACT", ""),
                new StoredItemStack("minecraft:gold_ingot", 1, new CompoundTag()),
                "Gold Ingot",
                "materials",
                price,
                price,
                price,
                true,
                null,
                null,
                0,
                0,
                0,
                0
        ));
    }

    /** The id starts from the map size and moves past any id that is already in use. */
    private String nextShopId() {
        int next = runtime.state.serverShopItems().size();
        // Example: with shop_0 and shop_1 present the size is 2 and shop_2 is free, so no loop
        // step runs.
        while (runtime.state.serverShopItems().containsKey("shop_" + next)) {
            next++;
        }
        return "shop_" + next;
    }

    /**
     * A missing id is a no-op. Otherwise the stored item is replaced by a copy with only enabled
     * flipped.
     */
    void toggleShopItem(String id) {
        ServerShopItem item = runtime.state.serverShopItems().get(id);
        if (item == null) {
            return;
        }
        runtime.state.serverShopItems().put(id, new ServerShopItem(
                item.id(),
                item.itemKey(),
                item.displayStack(),
                item.displayName(),
                item.category(),
                item.basePriceSpur(),
                item.minPriceSpur(),
                item.maxPriceSpur(),
                !item.enabled(),
                item.roleRequirement(),
                item.permissionRequirement(),
                item.cooldownSeconds(),
                item.purchaseLimit(),
                item.globalPurchaseCounter(),
                item.revenueCounter()
        ));
    }

    void adjustShopPrice(String id, long delta) {
        ServerShopItem item = runtime.state.serverShopItems().get(id);
        if (item == null) {
            return;
        }
        // The price is floored at 1, then the bounds stretch to include it. Example: base 5, min
        // 4, max 6 with delta +10 gives base 15, min 4, max 15. Bounds are never narrowed.
        long base = Math.max(1L, item.basePriceSpur() + delta);
        long min = Math.min(item.minPriceSpur(), base);
        long max = Math.max(item.maxPriceSpur(), base);
        runtime.state.serverShopItems().put(id, new ServerShopItem(
                item.id(),
                item.itemKey(),
                item.displayStack(),
                item.displayName(),
                item.category(),
                base,
                min,
                max,
                item.enabled(),
                item.roleRequirement(),
                item.permissionRequirement(),
                item.cooldownSeconds(),
                item.purchaseLimit(),
                item.globalPurchaseCounter(),
                item.revenueCounter()
        ));
    }

}
