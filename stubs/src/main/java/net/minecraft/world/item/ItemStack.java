// Stand-in for Minecraft's ItemStack: an item, a count and the components it changes, saved to
// NBT as {id, count, components}.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack((Void) null);
	private final Item item;
	private int count;
	private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

	private ItemStack(Void unused) {
		this.item = null;
	}

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}

	public boolean isEmpty() {
		return this == EMPTY || item == null || item == Items.AIR || count <= 0;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public boolean is(Item other) {
		return getItem() == other;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void setCount(int count) {
		if (this != EMPTY) {
			this.count = count;
		}
	}

	public void grow(int amount) {
		setCount(count + amount);
	}

	public void shrink(int amount) {
		grow(-amount);
	}

	public ItemStack split(int amount) {
		int taken = Math.min(amount, getCount());
		ItemStack result = copyWithCount(taken);
		shrink(taken);
		return result;
	}

	public int getMaxStackSize() {
		return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
	}

	public void setDamageValue(int damage) {
		set(DataComponents.DAMAGE, Mth_clamp(damage, 0, getMaxDamage()));
	}

	public int getMaxDamage() {
		return getOrDefault(DataComponents.MAX_DAMAGE, 0);
	}

	private static int Mth_clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		// Any stack that counts as empty, including one whose count fell to zero, answers null
		// here; Minecraft's get reads the component map without this check.
		if (isEmpty()) {
			return null;
		}
		Optional<?> changed = patch.get(type);
		if (changed != null) {
			return (T) changed.orElse(null);
		}
		return (T) item.defaultComponent(type);
	}

	public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
		T value = get(type);
		return value != null ? value : fallback;
	}

	public boolean has(DataComponentType<?> type) {
		return get(type) != null;
	}

	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<? super T> type, T value) {
		T previous = (T) get(type);
		// Likewise, a change to a stack whose count is zero or less is not written here, whereas
		// Minecraft's set still writes it.
		if (isEmpty()) {
			return previous;
		}
		if (value == null) {
			remove(type);
		} else if (Objects.equals(item.defaultComponent(type), value)) {
			patch.remove(type);
		} else {
			patch.put(type, Optional.of(value));
		}
		return previous;
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(DataComponentType<? extends T> type) {
		T previous = (T) get(type);
		if (!isEmpty()) {
			if (item.defaultComponent(type) != null) {
				patch.put(type, Optional.empty());
			} else {
				patch.remove(type);
			}
		}
		return previous;
	}

	/** Adds the enchantment, or raises it to the level if it is lower. */
	public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
		var enchantments = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
				getOrDefault(DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY));
		enchantments.upgrade(enchantment, level);
		set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
	}

	public DataComponentPatch getComponentsPatch() {
		return isEmpty() ? DataComponentPatch.EMPTY : DataComponentPatch.of(patch);
	}

	public ItemStack copy() {
		return copyWithCount(getCount());
	}

	public ItemStack copyWithCount(int newCount) {
		if (isEmpty()) {
			return EMPTY;
		}
		ItemStack copy = new ItemStack(item, newCount);
		copy.patch.putAll(patch);
		return copy;
	}

	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		if (custom != null) {
			return custom;
		}
		Component named = get(DataComponents.ITEM_NAME);
		return named != null ? named : getItem().getName(this);
	}

	public String getDescriptionId() {
		return getItem().getDescriptionId(this);
	}

	/** The name, then the lines the item adds. */
	public java.util.List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
		// This gives only the name and the item's own lines, and the player and flag go unused;
		// Minecraft's tooltip also adds lines such as enchantments and, for advanced tooltips,
		// durability and the item id.
		java.util.List<Component> lines = new java.util.ArrayList<>();
		lines.add(getHoverName());
		getItem().appendHoverText(this, context, lines, flag);
		return lines;
	}

	public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
		// This goes straight to the item, without Minecraft's adventure-mode check on where the
		// stack may be used or its use statistic.
		return getItem().useOn(context);
	}

	public net.minecraft.world.InteractionResult interactLivingEntity(net.minecraft.world.entity.player.Player player,
			net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
		return getItem().interactLivingEntity(this, player, target, hand);
	}

	public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
		return getItem().isCorrectToolForDrops(this, state);
	}

	public static boolean isSameItem(ItemStack a, ItemStack b) {
		return a.getItem() == b.getItem();
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		if (!isSameItem(a, b)) {
			return false;
		}
		return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
	}

	public static boolean matches(ItemStack a, ItemStack b) {
		return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
	}

	public static int hashItemAndComponents(ItemStack stack) {
		return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
	}

	/** Saves id, count and the changed components. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Tag save(HolderLookup.Provider registries) {
		if (isEmpty()) {
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		CompoundTag tag = new CompoundTag();
		tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
		tag.putInt("count", count);
		CompoundTag components = new CompoundTag();
		patch.forEach((type, value) -> {
			ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
			if (id == null || type.codec() == null) {
				return;
			}
			if (value.isPresent()) {
				components.put(id.toString(), ((com.mojang.serialization.Codec) type.codec()).encode(value.get()));
			} else {
				components.put("!" + id, new CompoundTag());
			}
		});
		if (!components.isEmpty()) {
			tag.put("components", components);
		}
		return tag;
	}

	public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
		ItemStack stack = parseOptional(registries, tag instanceof CompoundTag compound ? compound : new CompoundTag());
		return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag.isEmpty() || !tag.contains("id")) {
			return EMPTY;
		}
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
		Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
		if (item == null || item == Items.AIR) {
			return EMPTY;
		}
		ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
		CompoundTag components = tag.getCompound("components");
		for (String key : components.getAllKeys()) {
			boolean removed = key.startsWith("!");
			DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
			// An unknown or codec-less component key is skipped and the rest of the stack kept,
			// whereas Minecraft's codec fails the whole stack.
			if (type == null || type.codec() == null) {
				continue;
			}
			if (removed) {
				stack.remove(type);
			} else {
				stack.set(type, type.codec().decode(components.get(key)));
			}
		}
		return stack;
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}
