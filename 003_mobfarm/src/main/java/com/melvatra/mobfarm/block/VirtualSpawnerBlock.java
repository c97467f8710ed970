package com.melvatra.mobfarm.block;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.init.MobFarmBlockEntities;
import com.melvatra.mobfarm.item.VirtualSpawnerItem;
import com.melvatra.mobfarm.spawner.VirtualSpawnerInteractions;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The farm block. Its block entity holds the bound mob, the stacked spawner count and the output;
 * a matching spawner item merges into it, an empty hand opens its menu.
 */
public class VirtualSpawnerBlock extends BaseEntityBlock {
	/**
	 * codec() must return this; simpleCodec rebuilds the block from its Properties only.
	 */
	public static final MapCodec<VirtualSpawnerBlock> CODEC = simpleCodec(VirtualSpawnerBlock::new);

	public VirtualSpawnerBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// BaseEntityBlock renders INVISIBLE by default, so without this the block's model would
		// not be drawn.
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new VirtualSpawnerBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// The client only animates the preview; production runs on the server.
		if (level.isClientSide()) {
			// createTickerHelper returns null for any other block entity type, so only this farm
			// ticks.
			return createTickerHelper(type, MobFarmBlockEntities.VIRTUAL_SPAWNER.get(), VirtualSpawnerBlockEntity::clientTick);
		}
		// The cast holds because this branch runs only on the server side.
		return createTickerHelper(type, MobFarmBlockEntities.VIRTUAL_SPAWNER.get(),
				(lvl, pos, st, be) -> VirtualSpawnerBlockEntity.serverTick((ServerLevel) lvl, pos, st, be));
	}

	/**
	 * A held spawner item is a merge attempt, whether it matches or not; anything else falls
	 * through to opening the menu.
	 */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		// Passing on sends an empty-hand or other-item click to useWithoutItem, which opens the
		// menu.
		if (!(stack.getItem() instanceof VirtualSpawnerItem) || !(level.getBlockEntity(pos) instanceof VirtualSpawnerBlockEntity spawner)) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		if (VirtualSpawnerInteractions.tryMerge(level, player, spawner, state, stack)) {
			return ItemInteractionResult.sidedSuccess(level.isClientSide());
		}
		// CONSUME ends a failed merge here, so the held spawner is neither used further nor
		// allowed to open the menu.
		return ItemInteractionResult.CONSUME;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level.getBlockEntity(pos) instanceof VirtualSpawnerBlockEntity spawner) {
			VirtualSpawnerInteractions.openMenu(level, player, spawner);
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		return InteractionResult.PASS;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		if (level.getBlockEntity(pos) instanceof VirtualSpawnerBlockEntity spawner) {
			// The placed block takes over the item's data, such as the stacked count and the bound
			// mob.
			spawner.loadFromItemStack(stack);
		}
	}

	/**
	 * Drops the stacked spawners back as items instead of the block's own loot; the block entity is
	 * the one the block had before it was removed.
	 */
	@Override
	public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
		// super is not called, so the block's own loot is never dropped; a null or foreign block
		// entity drops nothing at all.
		if (blockEntity instanceof VirtualSpawnerBlockEntity spawner) {
			for (ItemStack drop : VirtualSpawnerStack.createBreakDrops(spawner)) {
				popResource(level, pos, drop);
			}
		}
	}
}
