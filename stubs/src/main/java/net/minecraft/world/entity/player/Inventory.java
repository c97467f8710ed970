// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the
// off hand, with stacking adds.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
	public static final int INVENTORY_SIZE = 36;
	public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
	public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
	public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
	public final Player player;
	public int selected;

	public Inventory(Player player) {
		this.player = player;
	}

	public int getContainerSize() {
		return items.size() + armor.size() + offhand.size();
	}

	public ItemStack getItem(int slot) {
		if (slot < items.size()) {
			return items.get(slot);
		}
		slot -= items.size();
		return slot < armor.size() ? armor.get(slot) : offhand.get(slot - armor.size());
	}

	public void setItem(int slot, ItemStack stack) {
		if (slot < items.size()) {
			items.set(slot, stack);
			return;
		}
		slot -= items.size();
		if (slot < armor.size()) {
			armor.set(slot, stack);
		} else {
			offhand.set(slot - armor.size(), stack);
		}
	}

	public ItemStack getSelected() {
		return items.get(selected);
	}

	public boolean isEmpty() {
		for (int i = 0; i < getContainerSize(); i++) {
			if (!getItem(i).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the stack to matching stacks first, then to empty main slots; the argument shrinks by
	 * what fitted. Returns whether anything fitted.
	 */
	public boolean add(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		int before = stack.getCount();
		// This tops up matching main slots in index order, while vanilla tries the selected hotbar
		// slot and the off hand first.
		for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
			ItemStack slot = items.get(i);
			if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
				int moved = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
				if (moved > 0) {
					slot.grow(moved);
					stack.shrink(moved);
				}
			}
		}
		for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
			if (items.get(i).isEmpty()) {
				int moved = Math.min(stack.getMaxStackSize(), stack.getCount());
				items.set(i, stack.copyWithCount(moved));
				stack.shrink(moved);
			}
		}
		return stack.getCount() < before;
	}

	public int countItem(net.minecraft.world.item.Item item) {
		int count = 0;
		for (int i = 0; i < getContainerSize(); i++) {
			if (getItem(i).is(item)) {
				count += getItem(i).getCount();
			}
		}
		return count;
	}

	public void clearContent() {
		items.replaceAll(stack -> ItemStack.EMPTY);
		armor.replaceAll(stack -> ItemStack.EMPTY);
		offhand.replaceAll(stack -> ItemStack.EMPTY);
	}
}
