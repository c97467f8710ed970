// Stand-in for Create's FluidPropagator: pipe network upkeep (nothing to reset here, as there are
// no pipe networks) and the fluid capability test pipes use.
package com.simibubi.create.content.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

public class FluidPropagator {
	public static void resetAffectedFluidNetworks(Level world, BlockPos start, Direction side) {
	}

	public static boolean hasFluidCapability(BlockGetter world, BlockPos pos, Direction side) {
		return world instanceof Level level && level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side) != null;
	}
}
