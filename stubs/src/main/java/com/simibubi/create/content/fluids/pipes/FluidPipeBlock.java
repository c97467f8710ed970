// Stand-in for Create's FluidPipeBlock: whether a pipe at a position connects towards a side.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.content.fluids.FluidPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPipeBlock extends Block {
	public FluidPipeBlock(Properties properties) {
		super(properties);
	}

	/** A pipe at pos connects towards direction when the block there offers fluid on that face. */
	public static boolean canConnectTo(BlockAndTintGetter world, BlockPos pos, BlockState state, Direction direction) {
		// Unlike Create, a neighbouring pipe alone does not connect here.
		return FluidPropagator.hasFluidCapability(world, pos.relative(direction), direction.getOpposite());
	}
}
