// Stand-in for Minecraft's Container: numbered item slots (a chest, a player's inventory).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
	int getContainerSize();

	ItemStack getItem(int slot);

	void setItem(int slot, ItemStack stack);

	/** Takes up to amount items out of the slot. */
	default ItemStack removeItem(int slot, int amount) {
		ItemStack stack = getItem(slot);
		ItemStack taken = stack.split(amount);
		if (stack.isEmpty()) {
			setItem(slot, ItemStack.EMPTY);
		}
		setChanged();
		return taken;
	}

	default int getMaxStackSize() {
		return 64;
	}

	/**
	 * Abstract in Minecraft; empty here.
	 */
	default void setChanged() {
	}
}
