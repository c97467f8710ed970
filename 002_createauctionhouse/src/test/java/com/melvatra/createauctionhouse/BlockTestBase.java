package com.melvatra.createauctionhouse;

import java.util.List;

import com.melvatra.createauctionhouse.init.AHBlockEntities;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.init.AHCapabilities;
import com.melvatra.createauctionhouse.init.AHItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.EventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;

/**
 * Adds the mod's blocks, items, block entities and capabilities to the started loader, as
 * CreateAuctionHouseMod's constructor and AHCapabilities do on the mod bus (the mod class is not in
 * the build yet: see MarketTestBase). Then places and uses blocks as a player does.
 */
abstract class BlockTestBase extends MarketTestBase {
	private static boolean blocksRegistered;

	@BeforeAll
	static void registerBlocks() {
		if (blocksRegistered) {
			return;
		}
		blocksRegistered = true;
		EventBus modBus = new EventBus();
		AHBlocks.register(modBus);
		AHItems.register(modBus);
		AHBlockEntities.register(modBus);
		for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE)) {
			modBus.post(new RegisterEvent(key, BuiltInRegistries.byKey(key)));
		}
		modBus.register(AHCapabilities.class);
		modBus.post(new RegisterCapabilitiesEvent());
	}

	/** The player holds the item and right-clicks the top of the stone placed below the position. */
	static void place(ServerPlayer player, ItemLike item, BlockPos pos) {
		player.serverLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
		player.gameMode.useItemOn(pos.below());
	}

	/** A right-click on the block with an empty hand. */
	static void use(ServerPlayer player, BlockPos pos) {
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.gameMode.useItemOn(pos);
	}

	/** What a hopper above the block does: the stack into its item capability from the top. */
	static ItemStack insert(ServerPlayer player, BlockPos pos, ItemStack stack) {
		IItemHandler handler = player.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
		return handler == null ? stack : ItemHandlerHelper.insertItem(handler, stack, false);
	}

	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tickServer();
		}
	}
}
