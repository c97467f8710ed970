// Stand-in for Minecraft's Enchantments: keys of the vanilla enchantments the mods name, each
// registered (the game loads them from data) in the enchantment registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
	public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency");
	public static final ResourceKey<Enchantment> FORTUNE = register("fortune");
	public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");

	private Enchantments() {
	}

	private static ResourceKey<Enchantment> register(String name) {
		ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
		BuiltInRegistries.ENCHANTMENT.register(id, new Enchantment());
		return ResourceKey.create(Registries.ENCHANTMENT, id);
	}
}
