package com.melvatra.mobfarm.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The farm's output as automation and the menu see it: items can be taken out, nothing can be put
 * in. Only the farm itself fills the wrapped handler.
 */
public final class OutputOnlyItemHandler implements IItemHandlerModifiable {
	private final ItemStackHandler inner;

	public OutputOnlyItemHandler(ItemStackHandler inner) {
		this.inner = inner;
	}

	@Override
	public int getSlots() {
		return inner.getSlots();
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		return inner.getStackInSlot(slot);
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		// The whole stack comes back, simulated or not, so nothing is ever inserted.
		return stack;
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		return inner.extractItem(slot, amount, simulate);
	}

	@Override
	public int getSlotLimit(int slot) {
		return inner.getSlotLimit(slot);
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		// Returning false also keeps menu slots from accepting items.
		return false;
	}

	/** Used by menu slots, which set what is left after a player took from them. */
	@Override
	public void setStackInSlot(int slot, ItemStack stack) {
		// This writes straight to the inner handler and skips the insert rule, so only take-out
		// paths should call it.
		inner.setStackInSlot(slot, stack);
	}
}
