// Stand-in for Minecraft's Item: an item kind with its default components and description key.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
	static final Map<Block, Item> BY_BLOCK = new HashMap<>();
	private final Map<DataComponentType<?>, Object> components;
	private String descriptionId;

	public Item(Properties properties) {
		this.components = new HashMap<>(properties.components);
	}

	public static Item byBlock(Block block) {
		return BY_BLOCK.getOrDefault(block, Items.AIR);
	}

	@Override
	public Item asItem() {
		return this;
	}

	@SuppressWarnings("unchecked")
	<T> T defaultComponent(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	public ItemStack getDefaultInstance() {
		return new ItemStack(this);
	}

	protected String getOrCreateDescriptionId() {
		if (descriptionId == null) {
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
			descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
		}
		return descriptionId;
	}

	public String getDescriptionId() {
		return getOrCreateDescriptionId();
	}

	public String getDescriptionId(ItemStack stack) {
		return getDescriptionId();
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	public Component getName(ItemStack stack) {
		return Component.translatable(getDescriptionId(stack));
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
	}

	/** The item used on a block (after the block's own use passed). */
	public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** The item used on a living entity (after the entity's own interaction passed). */
	public net.minecraft.world.InteractionResult interactLivingEntity(ItemStack stack, net.minecraft.world.entity.player.Player player,
			net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** The stand-in has no tool tags: pickaxes are the tool for every block that needs one. */
	public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
		return !state.requiresCorrectToolForDrops() || id != null && id.getPath().endsWith("_pickaxe");
	}

	@Override
	public String toString() {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
		return id == null ? super.toString() : id.getPath();
	}

	/** What tooltip code may ask of the world; the stand-in hands out the built-in registries. */
	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {
		};

		default net.minecraft.core.HolderLookup.Provider registries() {
			return net.minecraft.core.HolderLookup.BUILT_IN;
		}
	}

	public static class Properties {
		static {
			// The registries bootstrap the vanilla items (and their components) first, so a mod
			// making properties before anything else touched them does not meet a half-made
			// DataComponents.
			net.minecraft.core.registries.BuiltInRegistries.ITEM.key();
		}

		final Map<DataComponentType<?>, Object> components = new HashMap<>(Map.of(DataComponents.MAX_STACK_SIZE, 64));

		public <T> Properties component(DataComponentType<T> type, T value) {
			components.put(type, value);
			return this;
		}

		public Properties stacksTo(int size) {
			return component(DataComponents.MAX_STACK_SIZE, size);
		}

		public Properties durability(int maxDamage) {
			component(DataComponents.MAX_DAMAGE, maxDamage);
			component(DataComponents.MAX_STACK_SIZE, 1);
			return component(DataComponents.DAMAGE, 0);
		}

		public Properties rarity(Rarity rarity) {
			// The rarity is ignored here, unlike Minecraft, where it sets the item's rarity
			// component.
			return this;
		}
	}
}
