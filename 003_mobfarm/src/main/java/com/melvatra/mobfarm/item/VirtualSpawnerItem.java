/*
 * The spawner item is a block item that places the farm block. Right-clicking a living entity
 * hands binding to VirtualSpawnerBinding.tryBind and returns its result as is. The display name
 * and tooltip line are both worked out from the stack's data by VirtualSpawnerStack, and no
 * tooltip line is added when getBoundMob is empty.
 */
package com.melvatra.mobfarm.item;

import com.melvatra.mobfarm.init.MobFarmBlocks;
import com.melvatra.mobfarm.spawner.VirtualSpawnerBinding;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The spawner item: unbound it captures a mob on right-click, bound it places a farm for that mob.
 */
public class VirtualSpawnerItem extends BlockItem {
	/**
	 * The block is taken from its holder when the item is constructed, so the block has to be
	 * registered before this item.
	 */
	public VirtualSpawnerItem(Item.Properties properties) {
		super(MobFarmBlocks.VIRTUAL_SPAWNER.get(), properties);
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		return VirtualSpawnerBinding.tryBind(player, hand, target);
	}

	@Override
	public Component getName(ItemStack stack) {
		// The name is computed per stack, so stacks bound to different mobs can show different
		// names.
		return VirtualSpawnerStack.describe(stack);
	}

	/** A bound spawner names its mob under the item name. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		VirtualSpawnerStack.getBoundMob(stack).ifPresent(type ->
				tooltip.add(Component.translatable(type.getDescriptionId()).withStyle(ChatFormatting.GRAY)));
	}
}
