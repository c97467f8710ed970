/*
 * A block entity with a nine-slot inventory that sells its contents to the market for its owner.
 * Every forty server ticks, if the owner is online, each stack that matches an enabled server sell
 * item is taken out and paid out through the market's sell service. If the payout result is not
 * OK, the stack goes back into its slot. Both the inventory and the owner are saved to and loaded
 * from NBT.
 */
package com.melvatra.createauctionhouse.block;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.melvatra.createauctionhouse.market.service.MarketRuntime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class AuctionHouseBlockEntity extends BlockEntity {
    /**
     * Ticks between sell passes; at the standard 20 ticks per second this is one pass every 2
     * seconds.
     */
    private static final int TICK_INTERVAL = 40;
    private static final int SLOTS = 9;
    /**
     * Marks the block entity changed on every slot change, so inserted items are saved with the
     * chunk.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * Null means nobody is paid, so no sales happen.
     */
    UUID ownerId;
    private int tickCooldown;

    public AuctionHouseBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) AHBlockEntities.AUCTION_HOUSE.get(), pos, state);
    }

    /**
     * Returns the live handler, so inserts made through it fire onContentsChanged and mark the
     * entity dirty.
     */
    public IItemHandler itemHandler() {
        return inventory;
    }

    public void setOwner(UUID ownerId) {
        this.ownerId = ownerId;
        setChanged();
    }

    public static void serverTick(
        ServerLevel level,
        BlockPos pos,
        BlockState state,
        AuctionHouseBlockEntity entity
    ) {
        // Pre-increment: a counter at 39 becomes 40, fails the < 40 test, and the pass runs; it
        // then resets to 0.
        if (++entity.tickCooldown < TICK_INTERVAL) {
            return;
        }
        entity.tickCooldown = 0;
        // The counter is already reset, so an ownerless or offline-owner block waits a full
        // interval before checking again.
        if (entity.ownerId == null) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entity.ownerId);
        // If the owner is offline, stock stays in the slots until a pass runs while they are
        // online.
        if (owner == null) {
            return;
        }
        MarketRuntime runtime = MarketManager.marketRuntime(level.getServer());
        for (int slot = 0; slot < entity.inventory.getSlots(); slot++) {
            ItemStack stack = entity.inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }

            // Each stack is normalized to a market key and matched by a linear scan for the first
            // enabled sell item with an equal key; stacks with no match are left untouched.
            MarketItemKey key = runtime.inventoryService.normalizeItemKey(stack);
            ServerSellItem sellItem = runtime.state.serverSellItems().values().stream()
                .filter(item -> item.enabled() && item.itemKey().equals(key))
                .findFirst()
                .orElse(null);
            if (sellItem == null) {
                continue;
            }

            // The count is read and the original stack object is kept before the slot is cleared,
            // so the same stack can be restored on failure.
            long qty = stack.getCount();
            entity.inventory.setStackInSlot(slot, ItemStack.EMPTY);
            MarketResult result = runtime.serverSellService.payoutAfterRemoval(
                owner,
                sellItem.id(),
                qty
            );
            // Any non-OK code puts the whole original stack back in the same slot.
            if (result.code() != MarketErrorCode.OK) {
                entity.inventory.setStackInSlot(slot, stack);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The inventory is always written; the owner is written only when set.
        tag.put("inventory", inventory.serializeNBT(registries));
        if (ownerId != null) {
            tag.putUUID("owner", ownerId);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // With no inventory tag, the current slot contents are kept.
        if (tag.contains("inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        // A missing owner tag resets the owner to null rather than keeping an earlier value.
        ownerId = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
    }
}
