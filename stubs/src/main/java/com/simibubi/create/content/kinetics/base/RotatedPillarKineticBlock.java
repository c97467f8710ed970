// Stand-in for Create's RotatedPillarKineticBlock: a kinetic block lying along one axis.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class RotatedPillarKineticBlock extends Block implements IRotate {
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

	protected RotatedPillarKineticBlock(Properties properties) {
		super(properties);
		// With no placement override here, a placed block stays on axis Y, whereas Create's picks
		// the axis from the placement.
		registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AXIS);
		super.createBlockStateDefinition(builder);
	}

	@Override
	public Direction.Axis getRotationAxis(BlockState state) {
		return state.getValue(AXIS);
	}
}
