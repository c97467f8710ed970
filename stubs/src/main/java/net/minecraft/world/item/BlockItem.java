// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
		return place(new net.minecraft.world.item.context.BlockPlaceContext(context));
	}

	/**
	 * Places the block where the context says (if that spot can be replaced; the place event may
	 * undo it), tells the block who placed it with which stack, and uses up one item unless the
	 * player is in creative.
	 */
	public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) {
		if (!context.canPlace()) {
			return net.minecraft.world.InteractionResult.FAIL;
		}
		net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
		net.minecraft.world.level.Level level = context.getLevel();
		net.minecraft.core.BlockPos pos = context.getClickedPos();
		net.minecraft.world.level.block.state.BlockState previous = level.getBlockState(pos);
		// Unlike Minecraft's, the state is not checked for survival or entity collisions before it
		// is set.
		if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
			return net.minecraft.world.InteractionResult.FAIL;
		}
		net.minecraft.world.entity.player.Player player = context.getPlayer();
		if (player != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
				new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
			level.setBlock(pos, previous, Block.UPDATE_ALL);
			return net.minecraft.world.InteractionResult.FAIL;
		}
		ItemStack stack = context.getItemInHand();
		net.minecraft.world.level.block.state.BlockState placed = level.getBlockState(pos);
		if (placed.is(block)) {
			block.setPlacedBy(level, pos, placed, player, stack);
		}
		// No place sound is played here.
		level.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos);
		if (player == null || !player.getAbilities().instabuild) {
			stack.shrink(1);
		}
		return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public String getDescriptionId() {
		return block.getDescriptionId();
	}
}
