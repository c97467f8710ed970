// Stand-in for Minecraft's Stats: the statistic types the mods award.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public final class Stats {
	public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
	public static final StatType<Item> ITEM_USED = new StatType<>("used");

	private Stats() {
	}
}
