/*
 * Admin actions on the server sell catalog, which is held in runtime.state.serverSellItems() under
 * generated "sell_N" ids. New entries come from the admin's main-hand stack or from a fixed wheat
 * test entry. Toggle and payout changes look up the current entry and put a rebuilt ServerSellItem
 * back under the same id, so calls on one id see each other's results in call order.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class AdminSellActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminSellActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    /**
     * When the main hand is empty it throws MarketException INVALID_ITEM before an id is taken, so
     * nothing is stored. Otherwise the entry gets inventoryService's normalized key and stack
     * snapshot, the hover name, category "uncategorized", base, min and max payout of
     * MILLS_PER_SPUR, enabled set, no requirements, and zero cooldown, limit and counters.
     */
    void addSellFromHeld(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            throw new MarketException(MarketErrorCode.INVALID_ITEM, "Hold an item first");
        }
        String id = nextSellId();
        long defaultPayout = SpurMoney.MILLS_PER_SPUR;
        runtime.state.serverSellItems().put(id, new ServerSellItem(
                id,
                runtime.inventoryService.normalizeItemKey(stack),
                runtime.inventoryService.snapshot(stack, player.serverLevel().registryAccess()),
                stack.getHoverName().getString(),
                "uncategorized",
                defaultPayout,
                defaultPayout,
                defaultPayout,
                true,
                null,
                null,
                0,
                0,
                0,
                0
        ));
        // The new id is recorded as this player's selected target, keyed by UUID.
        runtime.selectedTarget.put(player.getUUID(), id);
    }

    /**
     * Stores an enabled wheat entry in "biology" with base, min and max payout of
     * SpurMoney.toMills(3L). It does not touch selectedTarget.
     */
    void addSellTest() {
        String id = nextSellId();
        long payout = SpurMoney.toMills(3L);
        runtime.state.serverSellItems().put(id, new ServerSellItem(
                id,
                new MarketItemKey("minecraft:wheat", "EXACT", ""),
                new StoredItemStack("minecraft:wheat", 1, new CompoundTag()),
                "Wheat",
                "biology",
                payout,
                payout,
                payout,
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
    private String nextSellId() {
        int next = runtime.state.serverSellItems().size();
        // Example: with sell_0 and sell_2 present the size is 2, sell_2 is taken, and the loop
        // returns sell_3.
        while (runtime.state.serverSellItems().containsKey("sell_" + next)) {
            next++;
        }
        return "sell_" + next;
    }

    /**
     * An unknown id is ignored. Otherwise every field is copied and only enabled is inverted, so
     * two calls restore the original flag.
     */
    void toggleSellItem(String id) {
        ServerSellItem item = runtime.state.serverSellItems().get(id);
        if (item == null) {
            return;
        }
        runtime.state.serverSellItems().put(id, new ServerSellItem(
                item.id(),
                item.itemKey(),
                item.displayStack(),
                item.displayName(),
                item.category(),
                item.basePayoutSpur(),
                item.minPayoutSpur(),
                item.maxPayoutSpur(),
                !item.enabled(),
                item.roleRequirement(),
                item.permissionRequirement(),
                item.cooldownSeconds(),
                item.sellLimit(),
                item.globalAcceptedQuantity(),
                item.totalPayoutCounter()
        ));
    }

    void adjustSellPayout(String id, long delta) {
        ServerSellItem item = runtime.state.serverSellItems().get(id);
        if (item == null) {
            return;
        }
        // Base never drops below 1, and min and max widen only as far as needed to keep min <=
        // base <= max. Example: base 5, min 4, max 6 with delta -10 gives base 1, min 1, max 6.
        long base = Math.max(1L, item.basePayoutSpur() + delta);
        long min = Math.min(item.minPayoutSpur(), base);
        long max = Math.max(item.maxPayoutSpur(), base);
        runtime.state.serverSellItems().put(id, new ServerSellItem(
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
                item.sellLimit(),
                item.globalAcceptedQuantity(),
                item.totalPayoutCounter()
        ));
    }

}
