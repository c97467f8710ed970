// Stand-in for WorldEdit's NeoForgeAdapter: converts between the game's levels and block states
// and WorldEdit's worlds and block states.
package com.sk89q.worldedit.neoforge;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class NeoForgeAdapter {
	private static final java.util.Map<BlockState, net.minecraft.world.level.block.state.BlockState> GAME_STATES = new java.util.concurrent.ConcurrentHashMap<>();

	private NeoForgeAdapter() {
	}

	public static World adapt(Level level) {
		return new World() {
			@Override
			public String getName() {
				return level.dimension().location().toString();
			}

			@Override
			public BlockState getBlock(BlockVector3 position) {
				return adapt(level.getBlockState(new BlockPos(position.x(), position.y(), position.z())));
			}

			@Override
			public boolean setBlock(BlockVector3 position, BlockState block) {
				return level.setBlock(new BlockPos(position.x(), position.y(), position.z()), adapt(block), 3);
			}
		};
	}

	public static net.minecraft.world.level.block.state.BlockState adapt(BlockState state) {
		return GAME_STATES.computeIfAbsent(state, s -> BuiltInRegistries.BLOCK.get(ResourceLocation.parse(s.getBlockType().id())).defaultBlockState());
	}

	public static BlockState adapt(net.minecraft.world.level.block.state.BlockState state) {
		return BlockTypes.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()).getDefaultState();
	}
}
