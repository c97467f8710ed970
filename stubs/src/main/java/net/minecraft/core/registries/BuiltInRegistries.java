// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled with the stand-in
// vanilla content on first use and with the mods' entries by the loader's registration event.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
	private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

	public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
	public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
	public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
	public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
	public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
	public static final Registry<Potion> POTION = create(Registries.POTION, "water");
	/** Data-driven in the game; here filled with the stand-in vanilla enchantments. */
	public static final Registry<Enchantment> ENCHANTMENT = create(Registries.ENCHANTMENT, null);

	static {
		Bootstrap.bootStrap();
	}

	private BuiltInRegistries() {
	}

	/** Makes sure the registries and the vanilla content exist (loading this class does it). */
	public static void bootStrap() {
	}

	private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
		Registry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
		REGISTRIES.put(key, registry);
		return registry;
	}

	/** Adds a registry that is not one of the game's (a mod loader's own, say). */
	public static <T> Registry<T> createExtra(ResourceKey<? extends Registry<T>> key) {
		return create(key, null);
	}

	public static Registry<?> byKey(ResourceKey<?> key) {
		return REGISTRIES.get(key);
	}
}
