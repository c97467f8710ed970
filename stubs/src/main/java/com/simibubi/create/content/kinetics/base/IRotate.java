// Stand-in for Create's IRotate: a block that takes part in rotation, with its shaft faces and axis.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
	boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

	Direction.Axis getRotationAxis(BlockState state);
}
