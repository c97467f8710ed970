// Stand-in for Create's RotationPropagator: which kinetic neighbours are connected (shafts facing
// each other on one axis, or a custom connection); it moves no rotation.
package com.simibubi.create.content.kinetics;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
	public static boolean isConnected(KineticBlockEntity from, KineticBlockEntity to) {
		BlockState stateFrom = from.getBlockState();
		BlockState stateTo = to.getBlockState();
		BlockPos a = from.getBlockPos();
		BlockPos b = to.getBlockPos();
		Direction direction = a.distManhattan(b) == 1
				? Direction.getNearest(b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ())
				: null;
		// In this stub only facing shafts count, while Create's isConnected also links meshing
		// cogwheels and gears.
		if (direction != null && from.getLevel() != null
				&& stateFrom.getBlock() instanceof IRotate rotateFrom && stateTo.getBlock() instanceof IRotate rotateTo
				&& rotateFrom.hasShaftTowards(from.getLevel(), a, stateFrom, direction)
				&& rotateTo.hasShaftTowards(from.getLevel(), b, stateTo, direction.getOpposite())) {
			return true;
		}
		return from.isCustomConnection(to, stateFrom, stateTo);
	}

	/** The kinetic block entities next to this one that it is connected to. */
	public static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
		List<KineticBlockEntity> neighbours = new ArrayList<>();
		// This stub checks only the six face neighbours, whereas Create also checks diagonal
		// positions and ones a block entity adds itself.
		for (Direction direction : Direction.values()) {
			KineticBlockEntity neighbour = findConnectedNeighbour(be, be.getBlockPos().relative(direction));
			if (neighbour != null) {
				neighbours.add(neighbour);
			}
		}
		return neighbours;
	}

	private static KineticBlockEntity findConnectedNeighbour(KineticBlockEntity currentTE, BlockPos neighbourPos) {
		Level level = currentTE.getLevel();
		BlockEntity neighbour = level == null ? null : level.getBlockEntity(neighbourPos);
		if (neighbour instanceof KineticBlockEntity kinetic && isConnected(currentTE, kinetic)) {
			return kinetic;
		}
		return null;
	}
}
