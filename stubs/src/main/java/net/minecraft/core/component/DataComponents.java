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
	public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
	public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
	public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
	public static final DataComponentType<Boolean> UNBREAKABLE = register("unbreakable", Codec.BOOL);

	private DataComponents() {
	}

	private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
		DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build().named("minecraft:" + name);
		BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
		return type;
	}
}
