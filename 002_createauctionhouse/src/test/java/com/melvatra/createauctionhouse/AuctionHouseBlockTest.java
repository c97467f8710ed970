package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatra.createauctionhouse.block.AuctionHouseBlockEntity;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 15: the auction house sells what arrives in its slots for the player who placed it. */
class AuctionHouseBlockTest extends BlockTestBase {
	@Test
	void sellsItsSlotsForTheOwnerEveryFortyTicks() {
		admin(dev, AdminActionCategory.SERVER_SELL, AdminActionType.SELL_ADD_TEST, "", "", 0, new CompoundTag());
		BlockPos pos = new BlockPos(10, 64, 10);
		place(dev, AHBlocks.AUCTION_HOUSE_ITEM.get(), pos);
		AuctionHouseBlockEntity house = (AuctionHouseBlockEntity) dev.serverLevel().getBlockEntity(pos);

		assertTrue(insert(dev, pos, new ItemStack(Items.WHEAT, 16)).isEmpty());
		assertEquals(16, house.itemHandler().getStackInSlot(0).getCount());
		var mailbox = MarketManager.marketRuntime(server).state.mailbox();
		int before = mailbox.size();
		var rt = MarketManager.marketRuntime(server);
		System.out.println("DBG sell=" + rt.state.serverSellItems() + " key=" + rt.inventoryService.normalizeItemKey(new ItemStack(Items.WHEAT)) + " state=" + dev.serverLevel().getBlockState(pos) + " msgs=" + dev.receivedMessages());
		tick(40);

		assertTrue(house.itemHandler().getStackInSlot(0).isEmpty());
		assertEquals(before + 1, mailbox.size());
		System.out.println(mailbox);
	}
}
