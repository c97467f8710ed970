/*
 * Static helpers for player market actions. They read a mailbox entry id from an admin action,
 * parse ids into a market error on bad input, and turn plain item ids, catalog keys or serialized
 * NBT into item stacks. They also copy contract draft fields from a bind action into the
 * per-player maps held by MarketRuntime. The class keeps no state of its own, so every write lands
 * in the runtime passed in.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.platform.CatalogItemKeys;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class PlayerActionSupport {

    private PlayerActionSupport() {
    }

    /**
     * Uses the action's long value when it is positive, else parses targetId; null, blank or
     * non-numeric text gives 0. For example, longValue 0 with targetId "42" gives 42, and targetId
     * "abc" gives 0, so 0 means no usable id.
     */
    static long mailboxEntryId(AdminAction action) {
        if (action.longValue() > 0L) {
            return action.longValue();
        }
        if (action.targetId() == null || action.targetId().isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(action.targetId());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * An action with no data announces by default. Once any data is present, announcing needs
     * announcePosting to be true, and getBoolean reads a missing key as false.
     */
    static boolean shouldAnnounce(AdminAction action) {
        return action.data().isEmpty() || action.data().getBoolean("announcePosting");
    }

    static String selectedRoleId(MarketRuntime runtime, ServerPlayer player) {
        return null;
    }

    /**
     * A malformed id is reported as NOT_FOUND instead of a parse failure, so callers get the same
     * error as for a missing record.
     */
    static long parseId(String raw) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ex) {
            throw new MarketException(MarketErrorCode.NOT_FOUND, "Invalid id");
        }
    }

    /**
     * Gives EMPTY for blank, "-", air, catalog keys (those need registry access, see the overload
     * below) and unparsable ids. An unknown registry id falls back to AIR, which the last check
     * also turns into EMPTY.
     */
    static ItemStack resolveItemStack(String itemId) {
        if (itemId == null || itemId.isBlank() || "-".equals(itemId) || "minecraft:air".equals(itemId)) {
            return ItemStack.EMPTY;
        }
        if (CatalogItemKeys.isCatalogKey(itemId)) {
            return ItemStack.EMPTY;
        }
        var id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR));
        return stack.is(Items.AIR) ? ItemStack.EMPTY : stack;
    }

    /**
     * Tries three sources in order: a full serialized stack under item_stack, then a catalog key
     * resolved against the player's registries, then a plain registry lookup. The first two need a
     * player, so with a null player only plain item ids resolve.
     */
    static ItemStack resolveItemStack(ServerPlayer player, CompoundTag data) {
        if (player != null && data != null && data.contains("item_stack")) {
            ItemStack stack = ItemStack.parseOptional(player.serverLevel().registryAccess(), data.getCompound("item_stack"));
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        if (data == null || !data.contains("itemId")) {
            return ItemStack.EMPTY;
        }
        String itemId = data.getString("itemId");
        if (player != null && CatalogItemKeys.isCatalogKey(itemId)) {
            ItemStack stack = CatalogItemKeys.resolveStack(player.serverLevel().registryAccess(), itemId);
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return resolveItemStack(itemId);
    }

    /**
     * Each key is applied on its own when present. A non-blank node key both selects and prepares
     * that node. Quantity and time value are raised to at least 1, so a contractDraftQty of 0 is
     * stored as 1.
     */
    static void applyContractDraftFromBind(MarketRuntime runtime, ServerPlayer player, AdminAction action) {
        CompoundTag data = action.data();
        if (data.contains("selected_node_key")) {
            String key = data.getString("selected_node_key");
            if (!key.isBlank()) {
                runtime.selectExchangeNode(player.getUUID(), key);
                ExchangeNodeSelectionResolver.prepareNode(player.getServer(), runtime, player.getUUID(), key);
            }
        }
        if (data.contains("contractDraftQty")) {
            runtime.contractDraftQty.put(player.getUUID(), Math.max(1L, data.getLong("contractDraftQty")));
        }
        if (data.contains("contractDraftTimeValue")) {
            runtime.contractDraftTimeValue.put(player.getUUID(), Math.max(1, data.getInt("contractDraftTimeValue")));
        }
    }

}
