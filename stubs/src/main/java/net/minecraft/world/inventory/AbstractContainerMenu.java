// Stand-in for Minecraft's AbstractContainerMenu: an open container's slots on one side, the
// stack held on the cursor, and slot clicks (pick up, place, shift-click move).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
	public final NonNullList<Slot> slots = NonNullList.create();
	public final int containerId;
	private final MenuType<?> menuType;
	private ItemStack carried = ItemStack.EMPTY;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType() {
		if (menuType == null) {
			throw new UnsupportedOperationException("Unable to construct this menu by type");
		}
		return menuType;
	}

	protected Slot addSlot(Slot slot) {
		slot.index = slots.size();
		slots.add(slot);
		return slot;
	}

	public Slot getSlot(int index) {
		return slots.get(index);
	}

	/** Shift-click: moves the slot's stack to the other part of the menu; empty when nothing moved. */
	public abstract ItemStack quickMoveStack(Player player, int index);

	public abstract boolean stillValid(Player player);

	public ItemStack getCarried() {
		return carried;
	}

	public void broadcastChanges() {
	}

	/** Closing: whatever is on the cursor goes back to the player. */
	public void removed(Player player) {
		if (!carried.isEmpty()) {
			if (!player.getInventory().add(carried) || !carried.isEmpty()) {
				player.drop(carried, false);
			}
			carried = ItemStack.EMPTY;
		}
	}

	/** A click on a slot: button 0 takes or places all, button 1 half or one. */
	public void clicked(int slotId, int button, ClickType type, Player player) {
		// Out-of-range ids are ignored. Minecraft's treats -999 as a click outside, which drops
		// the cursor stack.
		if (slotId < 0 || slotId >= slots.size()) {
			return;
		}
		Slot slot = slots.get(slotId);
		if (type == ClickType.QUICK_MOVE) {
			if (slot.mayPickup(player)) {
				quickMoveStack(player, slotId);
			}
			return;
		}
		ItemStack inSlot = slot.getItem();
		if (carried.isEmpty()) {
			if (!inSlot.isEmpty() && slot.mayPickup(player)) {
				ItemStack taken = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
				slot.onTake(player, taken);
				carried = taken;
			}
		} else if (slot.mayPlace(carried)) {
			int room = slot.getMaxStackSize(carried) - inSlot.getCount();
			int amount = Math.min(button == 0 ? carried.getCount() : 1, room);
			if (inSlot.isEmpty()) {
				slot.set(carried.split(amount));
			} else if (ItemStack.isSameItemSameComponents(inSlot, carried) && amount > 0) {
				carried.shrink(amount);
				inSlot.grow(amount);
				slot.setChanged();
			}
		}
	}

	/**
	 * Moves the stack into slots start (inclusive) to end (exclusive), first onto equal stacks,
	 * then into empty slots; the stack shrinks by what moved. Returns whether anything moved.
	 */
	protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
		boolean moved = false;
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
				Slot slot = slots.get(reverse ? end - 1 - n : start + n);
				ItemStack target = slot.getItem();
				if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
					int amount = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
					if (amount > 0) {
						target.grow(amount);
						stack.shrink(amount);
						slot.setChanged();
						moved = true;
					}
				} else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
					slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
					moved = true;
				}
			}
		}
		return moved;
	}
}
