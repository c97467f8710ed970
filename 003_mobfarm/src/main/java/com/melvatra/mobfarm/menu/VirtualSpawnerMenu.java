/*
 * A container menu that pairs the farm's output handler with the player inventory, built through
 * one chain of constructors. The server passes its block entity; the client reads the position
 * from the opening buffer and looks the block entity up in its own level, falling back to an empty
 * 27-slot handler when there is none. Slots are added in a fixed order of 27 output, 27 inventory
 * and 9 hotbar, which quickMoveStack's index ranges rely on.
 */
package com.melvatra.mobfarm.menu;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.init.MobFarmMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The farm's 27 output slots above the player's inventory. Items can only be taken out of the
 * output; shift-clicking an output slot moves its stack into the player's inventory.
 */
public class VirtualSpawnerMenu extends AbstractContainerMenu {
	/**
	 * Must match the 3 by 9 output grid built in the constructor; every slot index below it is an
	 * output slot.
	 */
	public static final int OUTPUT_SLOTS = 27;

	private final BlockPos pos;
	@Nullable
	private final VirtualSpawnerBlockEntity blockEntity;

	/** Server side: the menu over the farm's own output. */
	public VirtualSpawnerMenu(int containerId, Inventory playerInventory, VirtualSpawnerBlockEntity blockEntity) {
		this(containerId, playerInventory, blockEntity.getBlockPos(), blockEntity, blockEntity.getOutputHandler());
	}

	/** Client side: the position comes from the server; the slot contents follow from the server's menu. */
	public VirtualSpawnerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
		this(containerId, playerInventory, extraData.readBlockPos());
	}

	private VirtualSpawnerMenu(int containerId, Inventory playerInventory, BlockPos pos) {
		this(containerId, playerInventory, pos,
				playerInventory.player.level().getBlockEntity(pos) instanceof VirtualSpawnerBlockEntity be ? be : null);
	}

	/**
	 * Without a block entity, the placeholder handler still lets the 27 output slots be built;
	 * their contents arrive through the server's menu sync.
	 */
	private VirtualSpawnerMenu(int containerId, Inventory playerInventory, BlockPos pos, @Nullable VirtualSpawnerBlockEntity blockEntity) {
		this(containerId, playerInventory, pos, blockEntity,
				blockEntity != null ? blockEntity.getOutputHandler() : new ItemStackHandler(OUTPUT_SLOTS));
	}

	private VirtualSpawnerMenu(int containerId, Inventory playerInventory, BlockPos pos, @Nullable VirtualSpawnerBlockEntity blockEntity,
			IItemHandler output) {
		super(MobFarmMenus.VIRTUAL_SPAWNER.get(), containerId);
		this.pos = pos;
		this.blockEntity = blockEntity;
		// Output slot index col + row * 9 runs from 0 to 26; row 2, col 8 is handler slot 26,
		// drawn at x 8 + 8 * 18 = 152, y 18 + 2 * 18 = 54.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new SlotItemHandler(output, col + row * 9, 8 + col * 18, 18 + row * 18));
			}
		}
		// Inventory indexes 9 to 35 are the three main rows; the hotbar, indexes 0 to 8, goes at y
		// 142.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
		}
	}

	public BlockPos getPos() {
		return pos;
	}

	@Nullable
	public VirtualSpawnerBlockEntity getBlockEntity() {
		return blockEntity;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		// The output accepts no items, so only output stacks move.
		if (index >= OUTPUT_SLOTS || !slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack moved = stack.copy();
		// The target range is the player's slots 27 to 62, filled from the end because reverse is
		// true, so the hotbar is tried before the main rows.
		if (!moveItemStackTo(stack, OUTPUT_SLOTS, slots.size(), true)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			slot.set(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return moved;
	}

	@Override
	public boolean stillValid(Player player) {
		// A menu whose block entity could not be found, or whose block was removed, closes.
		if (blockEntity == null || blockEntity.isRemoved()) {
			return false;
		}
		// 64 is 8 squared, so the player must stay within 8 blocks of the block centre.
		return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
	}
}
