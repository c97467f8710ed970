// Stand-in for NeoForge's ItemHandlerHelper: inserting a stack across all slots of a handler.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
	private ItemHandlerHelper() {
	}

	/** Offers the stack to each slot in turn; returns what did not fit. */
	public static ItemStack insertItem(IItemHandler destination, ItemStack stack, boolean simulate) {
		if (destination == null || stack.isEmpty()) {
			return stack;
		}
		ItemStack remaining = stack;
		for (int slot = 0; slot < destination.getSlots() && !remaining.isEmpty(); slot++) {
			remaining = destination.insertItem(slot, remaining, simulate);
		}
		return remaining;
	}
}
