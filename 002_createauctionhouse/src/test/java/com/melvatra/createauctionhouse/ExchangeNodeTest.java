/*
 * Checks the Exchange Node blocks against a running test server, each test placing a node as the
 * player `maker` and driving it through block uses, admin actions, item inserts and server ticks.
 * The item-node tests follow a node from placement through unlinking, relinking, pausing and an
 * intake contract whose items reach the mailbox, then a buffered output contract. The
 * automation-demand test checks the exchange's demand revenue pool. The remaining tests cover a
 * node surviving a save and reload of its block entity, and an SU node turning a shaft through
 * Create's kinetic network.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.service.ExchangeSuGrantService;
import com.melvatra.createauctionhouse.market.service.MarketManager;
import com.melvatra.createauctionhouse.market.service.MarketRuntime;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Exchange nodes linked to the market, paused, bound to contracts and fed by automation. */
class ExchangeNodeTest extends BlockTestBase {
	/**
	 * Placing the node sets its owner and links it; a flagged use unlinks it, and a plain use
	 * stays unlinked until the player starts linking from the market screen. The test then pauses
	 * and resumes the node and feeds an intake contract.
	 */
	@Test
	void itemNodeLinksPausesAndSuppliesItsIntakeToTheExchange() {
		BlockPos pos = new BlockPos(20, 64, 20);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), pos);
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);
		assertEquals(maker.getUUID(), node.getOwner());
		assertTrue(node.isAutomationLinked(), "placing links the node");

		// The two `use` calls differ only in their last argument: `true` here unlinks, while
		// `false` at the following steps asks for linking, links, pauses or resumes.
		assertEquals(List.of("Exchange node unlinked from the market"), messagesOf(maker, () -> use(maker, pos, true)));
		assertFalse(node.hasMarketLink());
		assertEquals(List.of("Open the market and select this node to link it"), messagesOf(maker, () -> use(maker, pos, false)));
		// The link action only arms linking and returns instructions; the node is linked by the
		// next use on it.
		String link = act(maker, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_LINK_NODE, "", 0).getString("message");
		assertEquals("Right-click your Exchange Node to link it to the market.", link);
		assertEquals(List.of("Exchange node linked to the market"), messagesOf(maker, () -> use(maker, pos, false)));
		assertTrue(node.isAutomationLinked());

		// Once linked, each plain use toggles pause, and the `PAUSED` block state property mirrors
		// the toggle.
		assertEquals(List.of("Exchange node paused"), messagesOf(maker, () -> use(maker, pos, false)));
		assertTrue(maker.serverLevel().getBlockState(pos).getValue(ExchangeNodeBlock.PAUSED));
		assertEquals(List.of("Exchange node resumed"), messagesOf(maker, () -> use(maker, pos, false)));
		assertFalse(maker.serverLevel().getBlockState(pos).getValue(ExchangeNodeBlock.PAUSED));

		addToCatalog("minecraft:iron_ingot");
		assertEquals("Intake contract bound", bindContract(maker, pos, "minecraft:iron_ingot", "input", 16));
		// `insert` returns the remainder, so all 3 coal coming back means the intake took none of
		// them.
		assertEquals(3, insert(maker, pos, new ItemStack(Items.COAL, 3)).getCount(), "the intake takes only the contract's item");
		assertTrue(insert(maker, pos, new ItemStack(Items.IRON_INGOT, 16)).isEmpty());
		// The 16 ingots sit in intake slot 0 until the node hands them on during the ticks below.
		assertEquals(16, node.intakeStack(0).getCount());
		tick(20);

		assertTrue(node.intakeStack(0).isEmpty());
		// Proceeds are picked out by player and by the `exchange_supply` source; summing
		// `saleQuantity` lets the 16 ingots be split over several mail entries.
		List<MailboxEntry> proceeds = MarketManager.marketRuntime(server).state.mailbox().values().stream()
				.filter(e -> e.playerId().equals(maker.getUUID()) && "exchange_supply".equals(e.source())).toList();
		assertEquals(16, proceeds.stream().mapToLong(MailboxEntry::saleQuantity).sum());
		assertTrue(proceeds.get(0).moneyAmountSpur() > 0);
	}

	@Test
	void anOutputPulseThatNoLongerFitsTheBufferBuysAndDeliversNothing() {
		BlockPos pos = new BlockPos(40, 64, 40);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), pos);
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);
		addToCatalog("minecraft:iron_ingot");
		// 10,000 in the wallet keeps money from limiting how many pulses are bought, so only
		// buffer space decides.
		wallet(maker).deposit(10_000);
		assertEquals("Contract bound to node", bindContract(maker, pos, "minecraft:iron_ingot", "output", 100));
		// Six pulses of 100, every 5 seconds, into a 9 x 64 buffer that nothing empties: the sixth
		// no longer fits (76 free).
		tick(650);

		int held = 0;
		// The count is summed over every slot of the right output handler, because a pulse may
		// spread across several slots.
		for (int slot = 0; slot < node.rightOutputHandler().getSlots(); slot++) {
			held += node.rightOutputHandler().getStackInSlot(slot).getCount();
		}
		// 500 is five pulses of 100; a sixth pulse that was partly delivered would show as 576,
		// the full 9 x 64.
		assertEquals(500, held, "only the five paid pulses are in the buffer");
	}

	/**
	 * Creating an automation demand adds to the per-item demand revenue pool, and reversing the
	 * same demand must take that amount back out.
	 */
	@Test
	void aReversedAutomationDemandTakesItsRefundOutOfTheDemandRevenuePool() {
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), new BlockPos(46, 64, 40));
		addToCatalog("minecraft:gold_ingot");
		wallet(maker).deposit(100);
		MarketRuntime runtime = MarketManager.marketRuntime(server);
		assertEquals(MarketErrorCode.OK, runtime.centralExchangeService().demandForAutomation(maker, "minecraft:gold_ingot", 4).code());
		assertTrue(runtime.state.exchangeWindowDemandRevenueMills().get("minecraft:gold_ingot") > 0L);
		runtime.centralExchangeService().reverseAutomationDemand(maker, "minecraft:gold_ingot", 4);
		// The pool returns to exactly 0, so the refund of the 4 reversed units equals what the
		// demand added.
		assertEquals(0L, runtime.state.exchangeWindowDemandRevenueMills().get("minecraft:gold_ingot"));
	}

	/**
	 * Saves the node, removes its block entity and loads a new one from the saved tag, the same
	 * steps as a chunk unloading and loading again.
	 */
	@Test
	void aNodeWhoseChunkLoadsAgainIsStillListedInTheMarket() {
		BlockPos pos = new BlockPos(34, 64, 30);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), pos);
		ServerLevel level = maker.serverLevel();
		CompoundTag saved = level.getBlockEntity(pos).saveCustomOnly(level.registryAccess());
		// The chunk unloads and loads again: the saved block entity comes back into the level.
		level.removeBlockEntity(pos);
		// The new entity uses the block state still in the level, so only the saved tag carries
		// the node's data across.
		ExchangeNodeBlockEntity loaded = new ExchangeNodeBlockEntity(pos, level.getBlockState(pos));
		loaded.loadWithComponents(saved, level.registryAccess());
		level.setBlockEntity(loaded);

		// Selecting the Central Exchange tab returns the market state, whose
		// `exchange_context.nodes` rows each carry a `key`.
		CompoundTag market = act(maker, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_SELECT_TAB, "Central Exchange", 0);
		// `nodeKey` builds the key from level and position, so the reloaded entity must produce
		// the same key as the original.
		String key = ExchangeSuGrantService.nodeKey(level, pos);
		assertTrue(market.getCompound("exchange_context").getList("nodes", Tag.TAG_COMPOUND).stream()
				.anyMatch(row -> key.equals(((CompoundTag) row).getString("key"))), "the market lists the node again");
	}

	/**
	 * An SU node with an output contract of 64 turns the shaft above it at 32 RPM; before the
	 * contract the shaft generates nothing.
	 */
	@Test
	void suNodeDrivesItsShaftThroughTheKineticBridge() {
		BlockPos pos = new BlockPos(30, 64, 30);
		place(maker, AHBlocks.EXCHANGE_SU_NODE_ITEM.get(), pos);
		// The player holds a shaft and right-clicks the spot on top of the node.
		maker.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SHAFT));
		// Uses the held shaft on the block above the node, which places the shaft there.
		maker.gameMode.useItemOn(pos.above());
		KineticBlockEntity shaft = (KineticBlockEntity) maker.serverLevel().getBlockEntity(pos.above());
		assertEquals(0f, shaft.getGeneratedSpeed());
		addToCatalog("create:shaft");
		wallet(maker).deposit(1000);

		String bound = bindContract(maker, pos, "create:shaft", "output", 64);
		assertTrue(bound.startsWith("SU demand active: 64 SU/min at 32 RPM"), bound);
		tick(100);

		// KineticBlockEntity answers 0 by itself: 32 rpm and 64/32 stress come through the woven mixins.
		assertEquals(32f, shaft.getGeneratedSpeed());
		assertEquals(32f, shaft.getSpeed());
		// The network built around the shaft reports the same capacity of 2 that the shaft itself
		// adds.
		assertEquals(2f, shaft.calculateAddedStressCapacity());
		assertEquals(2f, shaft.getOrCreateNetwork().getCapacity());
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);
		assertTrue(node.isShaftAnimActive());
	}
}
