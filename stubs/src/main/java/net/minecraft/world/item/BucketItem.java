// Stand-in for Minecraft's BucketItem: a bucket of water used on a block pours the water into the
// clicked spot (or the one against the clicked face) and, out of creative, leaves an empty bucket.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class BucketItem extends Item {
	private final Fluid content;

	public BucketItem(Fluid content, Properties properties) {
		super(properties);
		this.content = content;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		BlockPlaceContext spot = new BlockPlaceContext(context);
		// Only water pours here. Minecraft's pours any fluid, and does it from use, not useOn.
		if (content != Fluids.WATER || !spot.canPlace()
				|| !context.getLevel().setBlock(spot.getClickedPos(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL)) {
			return InteractionResult.FAIL;
		}
		Player player = context.getPlayer();
		if (player != null && !player.getAbilities().instabuild) {
			player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
		}
		return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
	}
}
