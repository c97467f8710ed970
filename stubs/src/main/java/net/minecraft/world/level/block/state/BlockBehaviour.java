// Stand-in for Minecraft's BlockBehaviour: the block settings the mods pass in.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	protected static <B extends net.minecraft.world.level.block.Block> com.mojang.serialization.MapCodec<B> simpleCodec(java.util.function.Function<Properties, B> factory) {
		return com.mojang.serialization.MapCodec.unit(() -> factory.apply(Properties.of()));
	}

	/** A right-click on the block with an item; PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to useWithoutItem. */
	protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, net.minecraft.world.level.Level level,
			net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
			net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** The state at the position was replaced by newState (its block entity is still there). */
	protected void onRemove(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState newState, boolean movedByPiston) {
	}

	protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) {
		return net.minecraft.world.level.block.RenderShape.MODEL;
	}

	public static class Properties {
		float destroyTime;
		float explosionResistance;
		boolean requiresCorrectTool;

		public static Properties of() {
			return new Properties();
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties strength(float strength) {
			return strength(strength, strength);
		}

		/**
		 * mapColor, sound and lightLevel keep nothing here; Minecraft stores them on the block.
		 */
		public Properties mapColor(net.minecraft.world.level.material.MapColor color) {
			return this;
		}

		public Properties sound(net.minecraft.world.level.block.SoundType sound) {
			return this;
		}

		/** The light a state gives off (the stand-in keeps no light, only the setting). */
		public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
			return this;
		}

		public Properties requiresCorrectToolForDrops() {
			this.requiresCorrectTool = true;
			return this;
		}

		public float destroyTime() {
			return destroyTime;
		}
	}
}
