// Stand-in for WorldEdit's NeoForgeAdapter: the game's level as a WorldEdit world, and WorldEdit's
// block states as the game's.
package com.sk89q.worldedit.neoforge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class NeoForgeAdapter {
	private static final Map<BlockState, net.minecraft.world.level.block.state.BlockState> GAME_STATES = new ConcurrentHashMap<>();

	private NeoForgeAdapter() {
	}

	public static World adapt(Level level) {
		return (position, block) -> level.setBlock(new BlockPos(position.x(), position.y(), position.z()), adapt(block), 3);
	}

	public static net.minecraft.world.level.block.state.BlockState adapt(BlockState state) {
		// Only the default state is used, as this stub's states carry no properties, whereas
		// WorldEdit's adapter carries property values across.
		return GAME_STATES.computeIfAbsent(state, s -> BuiltInRegistries.BLOCK.get(ResourceLocation.parse(s.getBlockType().id())).defaultBlockState());
	}
}
