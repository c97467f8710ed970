// Stand-in for Minecraft's ServerPlayerGameMode: what the server does for a player's block break
// and right-clicks on blocks and entities, plus the host's entry points that stand in for the
// client's clicks (right-click the top face of a block, right-click an entity, break a block).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
	protected final ServerPlayer player;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	/**
	 * The player breaks the block: the break event may stop it, the block hears it first, the block goes, and unless the player
	 * is in creative the block drops its loot when the main-hand item may harvest it. Returns
	 * whether the block was broken.
	 */
	public boolean destroyBlock(BlockPos pos) {
		ServerLevel level = player.serverLevel();
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) {
			return false;
		}
		if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
			return false;
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		Block block = state.getBlock();
		BlockState broken = block.playerWillDestroy(level, pos, state, player);
		boolean removed = level.removeBlock(pos, false);
		if (player.isCreative()) {
			return true;
		}
		// The tool takes no wear here, where Minecraft damages it through mineBlock.
		ItemStack tool = player.getMainHandItem().copy();
		if (removed && player.hasCorrectToolForDrops(broken)) {
			block.playerDestroy(level, player, pos, broken, blockEntity, tool);
		}
		return true;
	}

	/**
	 * A right-click on a block with the hand's item: the right-click event, then (unless sneaking
	 * with something in hand) the block's use with the item and, if it passes on, without it,
	 * then the item's use on the block.
	 */
	public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		BlockPos pos = hit.getBlockPos();
		PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
		if (event.isCanceled()) {
			return event.getCancellationResult();
		}
		BlockState state = level.getBlockState(pos);
		boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
		if (!(player.isSecondaryUseActive() && holding) && !event.getUseBlock().isFalse()) {
			ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
			if (withItem.consumesAction()) {
				return withItem.result();
			}
			if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
				InteractionResult without = state.useWithoutItem(level, player, hit);
				if (without.consumesAction()) {
					return without;
				}
			}
		}
		if (stack.isEmpty() || event.getUseItem().isFalse()) {
			return InteractionResult.PASS;
		}
		int count = stack.getCount();
		InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
		if (player.isCreative()) {
			stack.setCount(count);
		}
		return result;
	}

	/** Host: a right-click with the main hand on the top face of the block at the position. */
	public InteractionResult useItemOn(BlockPos pos) {
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
		return useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
	}

	/**
	 * Host: a right-click with the main hand on the entity, as the server handles the client's
	 * two interact packets: the spot on the entity first, then the entity.
	 */
	public InteractionResult interact(Entity target) {
		InteractionHand hand = InteractionHand.MAIN_HAND;
		Vec3 spot = new Vec3(0, target.getBbHeight() / 2, 0);
		PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, spot));
		if (event.isCanceled()) {
			return event.getCancellationResult();
		}
		InteractionResult result = target.interactAt(player, spot, hand);
		return result.consumesAction() ? result : player.interactOn(target, hand);
	}
}
