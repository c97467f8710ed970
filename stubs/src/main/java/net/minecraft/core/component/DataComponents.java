// Stand-in for Minecraft's DataComponents: the vanilla item components the mods use.
package net.minecraft.core.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
	/** Text components are saved as their plain text; the stand-in keeps no JSON form of them. */
	private static final Codec<Component> TEXT = Codec.STRING.xmap(Component::literal, Component::getString);

	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
			Codec.COMPOUND_TAG.xmap(CustomData::of, CustomData::copyTag));
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
	public static final DataComponentType<Component> ITEM_NAME = register("item_name", TEXT);
	public static final DataComponentType<ItemLore> LORE = register("lore", Codec.of(lore -> {
		ListTag lines = new ListTag();
		// Each lore line keeps only its plain text, so styles are dropped. Minecraft saves every
		// line as a full text component.
		lore.lines().forEach(line -> lines.add(StringTag.valueOf(line.getString())));
		return lines;
	}, tag -> {
		ListTag lines = (ListTag) tag;
		List<Component> out = new java.util.ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			out.add(Component.literal(lines.getString(i)));
		}
		return new ItemLore(out);
	}));
	/**
	 * These plain int codecs accept any value. Minecraft's limit stack size to 1 through 99, max
	 * damage to positive numbers and damage to non-negative numbers.
	 */
	public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
	public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
	public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
	public static final DataComponentType<Boolean> UNBREAKABLE = register("unbreakable", Codec.BOOL);
	/** Saved as {enchantment id: level}. */
	public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments", Codec.of(enchantments -> {
		net.minecraft.nbt.CompoundTag levels = new net.minecraft.nbt.CompoundTag();
		enchantments.keySet().forEach(holder -> holder.unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), enchantments.getLevel(holder))));
		return levels;
	}, tag -> {
		net.minecraft.nbt.CompoundTag levels = (net.minecraft.nbt.CompoundTag) tag;
		var mutable = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
		for (String id : levels.getAllKeys()) {
			BuiltInRegistries.ENCHANTMENT.getHolder(ResourceLocation.parse(id)).ifPresent(holder -> mutable.upgrade(holder, levels.getInt(id)));
		}
		return mutable.toImmutable();
	}));

	/** Saved as the potion's id. */
	public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = register("potion_contents",
			Codec.STRING.xmap(id -> new net.minecraft.world.item.alchemy.PotionContents(BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(id)).map(h -> (net.minecraft.core.Holder<net.minecraft.world.item.alchemy.Potion>) h)),
					contents -> contents.potion().flatMap(net.minecraft.core.Holder::unwrapKey).map(key -> key.location().toString()).orElse("minecraft:empty")));

	private DataComponents() {
	}

	private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
		DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build().named("minecraft:" + name);
		BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
		return type;
	}
}
