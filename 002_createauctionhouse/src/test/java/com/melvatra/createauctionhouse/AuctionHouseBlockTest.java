/*
 * Checks the auction house block in the running server. Items fed into its slots from above are
 * sold through the server sell list, with the proceeds going to the player who placed the block.
 * Whatever is left in the block drops when it is broken. The first test changes shared market
 * state (the sell feature and a wheat sell entry) and undoes both in a finally block, so later
 * tests in the same JVM find the market as it was.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.melvatra.createauctionhouse.block.AuctionHouseBlockEntity;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The auction house sells what arrives in its slots for the player who placed it. */
class AuctionHouseBlockTest extends BlockTestBase {
	@Test
	void sellsItsSlotsForTheOwnerEveryFortyTicks() {
		var runtime = MarketManager.marketRuntime(server);
		// The same toggle action runs again in the finally block, and only when this test was the
		// one that turned selling on.
		boolean sellWasOn = runtime.state.featureSettings().serverSellEnabled();
		if (!sellWasOn) {
			admin(dev, AdminActionCategory.GENERAL, AdminActionType.TOGGLE_FEATURE, "sell", "", 0, new CompoundTag());
		}
		// A snapshot of the existing sell ids, so the entry the add action creates is the one new
		// key; orElseThrow fails the test if no new key appears.
		Set<String> sellIds = Set.copyOf(runtime.state.serverSellItems().keySet());
		dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
		admin(dev, AdminActionCategory.SERVER_SELL, AdminActionType.SELL_ADD_HELD, "", "", 0, new CompoundTag());
		String wheat = runtime.state.serverSellItems().keySet().stream().filter(id -> !sellIds.contains(id)).findFirst().orElseThrow();
		try {
			BlockPos pos = new BlockPos(10, 64, 10);
			place(maker, AHBlocks.AUCTION_HOUSE_ITEM.get(), pos);
			AuctionHouseBlockEntity house = (AuctionHouseBlockEntity) maker.serverLevel().getBlockEntity(pos);

			// insert returns what the handler refused, so an empty stack means all 16 were taken.
			// The wheat lands in slot 0 and the coal in slot 1, as the checks below read them.
			assertTrue(insert(maker, pos, new ItemStack(Items.WHEAT, 16)).isEmpty());
			assertTrue(insert(maker, pos, new ItemStack(Items.COAL, 4)).isEmpty());
			// After 39 ticks nothing is sold yet; the 40th tick below runs the sale.
			tick(39);
			assertEquals(16, house.itemHandler().getStackInSlot(0).getCount());
			tick(1);

			assertTrue(house.itemHandler().getStackInSlot(0).isEmpty());
			assertEquals(4, house.itemHandler().getStackInSlot(1).getCount(), "what is not on the sell list stays");
			// Only the mailbox entries for the maker that come from the server sell are counted,
			// so entries from other tests are ignored.
			List<MailboxEntry> proceeds = runtime.state.mailbox().values().stream()
					.filter(e -> e.playerId().equals(maker.getUUID()) && "server_sell".equals(e.source())).toList();
			assertEquals(1, proceeds.size());
			assertEquals(16, proceeds.get(0).saleQuantity());
			// The credited amount is quantity times unit price: 16 × saleUnitMills.
			assertEquals(16 * proceeds.get(0).saleUnitMills(), proceeds.get(0).moneyAmountSpur());
		} finally {
			admin(dev, AdminActionCategory.SERVER_SELL, AdminActionType.SELL_REMOVE, wheat, "", 0, new CompoundTag());
			if (!sellWasOn) {
				admin(dev, AdminActionCategory.GENERAL, AdminActionType.TOGGLE_FEATURE, "sell", "", 0, new CompoundTag());
			}
		}
	}

	@Test
	void unsoldItemsDropWhenTheBlockIsBroken() {
		BlockPos pos = new BlockPos(12, 64, 10);
		place(visitor, AHBlocks.AUCTION_HOUSE_ITEM.get(), pos);
		assertTrue(insert(visitor, pos, new ItemStack(Items.COAL, 5)).isEmpty());

		// A different player breaks the block than the one who placed it, and the coal must still
		// drop.
		maker.gameMode.destroyBlock(pos);

		// Drops are searched in the block's box grown by one block on every side.
		List<ItemEntity> drops = maker.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
		assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.COAL) && e.getItem().getCount() == 5));
	}
}
