// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack with their levels.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
	private final Map<Holder<Enchantment>, Integer> levels;

	private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
		this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
	}

	public int getLevel(Holder<Enchantment> enchantment) {
		return levels.getOrDefault(enchantment, 0);
	}

	public Set<Holder<Enchantment>> keySet() {
		return levels.keySet();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemEnchantments other && other.levels.equals(levels);
	}

	@Override
	public int hashCode() {
		return levels.hashCode();
	}

	/** A changeable copy, turned back into ItemEnchantments when done. */
	public static class Mutable {
		private final Map<Holder<Enchantment>, Integer> levels;

		public Mutable(ItemEnchantments enchantments) {
			this.levels = new LinkedHashMap<>(enchantments.levels);
		}

		/** Raises the enchantment to the level if it is lower (or absent). */
		public void upgrade(Holder<Enchantment> enchantment, int level) {
			if (level > 0) {
				// There is no cap here. Minecraft's upgrade clamps the level to 255.
				levels.merge(enchantment, level, Math::max);
			}
		}

		public ItemEnchantments toImmutable() {
			return levels.isEmpty() ? EMPTY : new ItemEnchantments(levels);
		}
	}
}
