// Stand-in for NeoForge's BlockDropsEvent: fired with the item entities a broken block is about to
// drop; listeners may change the list, and cancelled nothing drops.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
	private final List<ItemEntity> drops;
	private final Entity breaker;

	/**
	 * Block entity and tool are ignored here; NeoForge keeps both and offers getters for them.
	 */
	public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops,
			Entity breaker, ItemStack tool) {
		super(level, pos, state);
		this.drops = drops;
		this.breaker = breaker;
	}

	/** The item entities to be added to the level; a mutable list. */
	public List<ItemEntity> getDrops() {
		return drops;
	}

	public Entity getBreaker() {
		return breaker;
	}
}
