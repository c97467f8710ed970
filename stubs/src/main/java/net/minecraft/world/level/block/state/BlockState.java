// Stand-in for Minecraft's BlockState: a block with values for its properties; states are values
// (equal when block and values are equal).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	public boolean is(net.minecraft.core.Holder<Block> holder) {
		return block == holder.value();
	}

	/**
	 * Only Blocks.AIR counts here; in Minecraft cave air and void air are air too.
	 */
	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		}
		return property.getValueClass().cast(value);
	}

	/**
	 * Any value is stored here, even one outside the property's possible values; Minecraft throws
	 * for such a value.
	 */
	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		}
		Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
		copy.put(property, value);
		return new BlockState(block, copy);
	}

	/** Whether placing a block here would simply replace this one (air, fluids, fire). */
	public boolean canBeReplaced() {
		// A fixed list here; Minecraft asks each block whether it is replaceable, so grass, snow
		// layers and the like also count.
		return isAir() || block == Blocks.WATER || block == Blocks.LAVA || block == Blocks.FIRE || block == Blocks.SOUL_FIRE;
	}

	public boolean requiresCorrectToolForDrops() {
		return block.properties.requiresCorrectTool;
	}

	public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level,
			net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
	}

	public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
			net.minecraft.world.phys.BlockHitResult hit) {
		return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	public void onRemove(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState newState, boolean movedByPiston) {
		block.onRemove(this, level, pos, newState, movedByPiston);
	}

	public net.minecraft.world.level.block.RenderShape getRenderShape() {
		return block.getRenderShape(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockState other && other.block == block && other.values.equals(values);
	}

	@Override
	public int hashCode() {
		return block.hashCode() * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
	}
}
