// Stand-in for Minecraft's ClickType: how a slot of an open menu was clicked.
package net.minecraft.world.inventory;

public enum ClickType {
	/**
	 * These are only two of Minecraft's seven click types.
	 */
	PICKUP, QUICK_MOVE
}
