// Stand-in for Minecraft's PotionContents: which potion a potion-like item holds.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * This holds the potion only. Minecraft's record also holds colour and effects.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
	/** One of the item holding the potion. */
	public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(potion)));
		return stack;
	}
}
