// Stand-in for Create's mod class and its registrations: the shaft (create:shaft, an
// AbstractShaftBlock with a KineticBlockEntity) and the fluid pipe (create:fluid_pipe), each with
// its block item. The stand-in loader registers them, as the game loads an installed Create.
package com.simibubi.create;

import java.util.Set;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractShaftBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Create {
	public static final String ID = "create";
	public static final AbstractShaftBlock SHAFT = block("shaft", new AbstractShaftBlock(BlockBehaviour.Properties.of().strength(2)) {
		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return SHAFT_TYPE.create(pos, state);
		}
	});
	public static final BlockEntityType<KineticBlockEntity> SHAFT_TYPE = new BlockEntityType<>(
			(pos, state) -> new KineticBlockEntity(Create.SHAFT_TYPE, pos, state), Set.of(SHAFT), null);
	public static final FluidPipeBlock FLUID_PIPE = block("fluid_pipe", new FluidPipeBlock(BlockBehaviour.Properties.of().strength(1)));

	static {
		BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("shaft"), SHAFT_TYPE);
	}

	private Create() {
	}

	/** Registers the content (loading this class does it). */
	public static void init() {
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(ID, path);
	}

	private static <T extends Block> T block(String name, T block) {
		BuiltInRegistries.BLOCK.register(id(name), block);
		BuiltInRegistries.ITEM.register(id(name), new BlockItem(block, new Item.Properties()));
		return block;
	}
}
