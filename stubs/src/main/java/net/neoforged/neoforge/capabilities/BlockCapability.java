// Stand-in for NeoForge's BlockCapability: a capability looked up at a block position, answered
// by the providers registered for the block entity type found there.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
	private record Registration<T, C>(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
	}

	private final ResourceLocation name;
	private final List<Registration<T, C>> providers = new ArrayList<>();

	private BlockCapability(ResourceLocation name) {
		this.name = name;
	}

	/**
	 * Each call builds a new instance, so one name can give two capabilities; NeoForge returns the
	 * existing one for a name.
	 */
	public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
		return new BlockCapability<>(name);
	}

	public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
		return create(name, typeClass, Direction.class);
	}

	public ResourceLocation name() {
		return name;
	}

	@SuppressWarnings("unchecked")
	<BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
		providers.add(new Registration<>(type, (ICapabilityProvider<BlockEntity, C, T>) provider));
	}

	/** The capability at the position (state and block entity are looked up when null), or null. */
	public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
		BlockEntity found = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
		if (found == null) {
			return null;
		}
		for (Registration<T, C> registration : providers) {
			if (registration.type() == found.getType()) {
				T value = registration.provider().getCapability(found, context);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
