// Stand-in for Create's GaugeBlockEntity: a kinetic block entity that only measures.
package com.simibubi.create.content.kinetics.gauge;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GaugeBlockEntity extends KineticBlockEntity {
	public GaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}
}
