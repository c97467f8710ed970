/*
 * Tests the rules exchange nodes rest on, both through their static port helpers and through the
 * capabilities and blocks in the live world. It checks which sides of each variant carry items,
 * fluids or shafts, and that only the placing player can link or unlink a node. It also checks
 * that the owner's plain use stops an intake contract, that an unlinked node leaves other drives
 * alone, and that RPM injected by the kinetic bridge lapses after 200 ticks. Blocks and catalog
 * rows made here are removed by the base class after each test.
 */
package com.melvatra.createauctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;
import com.melvatra.createauctionhouse.init.AHBlocks;
import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** The rules exchange nodes rest on: port sides, link ownership, the contract toggle, bridge expiry. */
class ExchangeNodeRulesTest extends BlockTestBase {
	@Test
	void portSidesDependOnTheVariant() {
		// With the node facing north, the item variant's item ports are up and down and the SU
		// variant's are west and east. Shaft ports mirror this: up and down for SU, west and east
		// for item. Fluid ports are up and down for the fluid variant but only up for the item
		// variant.
		assertEquals(List.of(Direction.UP, Direction.DOWN), ExchangeNodeBlock.itemPortSides(Direction.NORTH, ExchangeNodeVariant.ITEM));
		assertEquals(List.of(Direction.WEST, Direction.EAST), ExchangeNodeBlock.itemPortSides(Direction.NORTH, ExchangeNodeVariant.SU));
		assertEquals(List.of(Direction.UP, Direction.DOWN), ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.FLUID));
		assertEquals(List.of(Direction.UP), ExchangeNodeBlock.fluidPortSides(ExchangeNodeVariant.ITEM));
		assertEquals(List.of(Direction.UP, Direction.DOWN), ExchangeNodeBlock.shaftPortSides(Direction.NORTH, ExchangeNodeVariant.SU));
		assertEquals(List.of(Direction.WEST, Direction.EAST), ExchangeNodeBlock.shaftPortSides(Direction.NORTH, ExchangeNodeVariant.ITEM));

		// As capabilities: an item node's intake contract opens its top (left) port, closes the
		// bottom one and offers nothing on the sides; an SU node offers no items at all.
		BlockPos item = new BlockPos(40, 64, 40);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), item);
		addToCatalog("minecraft:gold_ingot");
		assertEquals("Intake contract bound", bindContract(maker, item, "minecraft:gold_ingot", "input", 8));
		ServerLevel level = maker.serverLevel();
		// With an intake contract, the top side exposes the full buffer (BUFFER_SLOTS slots). The
		// bottom side still returns a handler, but it has zero slots, so nothing can be moved
		// through it. The four horizontal sides return no handler at all.
		assertEquals(ExchangeNodeBlockEntity.BUFFER_SLOTS, level.getCapability(Capabilities.ItemHandler.BLOCK, item, Direction.UP).getSlots());
		assertEquals(0, level.getCapability(Capabilities.ItemHandler.BLOCK, item, Direction.DOWN).getSlots());
		for (Direction side : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
			assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, item, side));
		}
		BlockPos su = new BlockPos(42, 64, 40);
		place(maker, AHBlocks.EXCHANGE_SU_NODE_ITEM.get(), su);
		// An SU node returns no item handler on any of its six sides, even without a contract.
		for (Direction side : Direction.values()) {
			assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, su, side));
		}

		// Create's fluid pipes attach to a fluid node from any side (the woven pipe mixin), never to
		// an item node.
		BlockPos fluid = new BlockPos(44, 64, 44);
		place(maker, AHBlocks.EXCHANGE_FLUID_NODE_ITEM.get(), fluid);
		for (Direction side : Direction.values()) {
			// canConnectTo is asked as if a pipe stood on the neighbouring block, with the face
			// pointing back at the node. The air state stands for that pipe's own state.
			assertTrue(FluidPipeBlock.canConnectTo(level, fluid.relative(side), Blocks.AIR.defaultBlockState(), side.getOpposite()));
			assertFalse(FluidPipeBlock.canConnectTo(level, item.relative(side), Blocks.AIR.defaultBlockState(), side.getOpposite()));
		}
	}

	@Test
	void onlyTheOwnerLinksOrUnlinksANode() {
		BlockPos pos = new BlockPos(44, 64, 40);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), pos);
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);

		// The visitor first arms link mode through the market action, so the plain use that
		// follows is a link attempt, and it is refused with a single chat line.
		act(visitor, AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_LINK_NODE, "", 0);
		assertEquals(List.of("Only the owner can link this exchange node"), messagesOf(visitor, () -> use(visitor, pos, false)));
		// A sneaking use by a non-owner changes neither the owner nor the link the maker's node
		// had after it was placed.
		use(visitor, pos, true);
		assertEquals(maker.getUUID(), node.getOwner());
		assertTrue(node.isAutomationLinked(), "another player's sneak-use does not unlink");

		BlockPos own = new BlockPos(46, 64, 40);
		place(visitor, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), own);
		// The owner is whoever placed the node, so the visitor owns this second one.
		assertEquals(visitor.getUUID(), ((ExchangeNodeBlockEntity) visitor.serverLevel().getBlockEntity(own)).getOwner());
	}

	@Test
	void anIntakeContractStopsWhenItsOwnerTogglesItOff() {
		BlockPos pos = new BlockPos(48, 64, 40);
		place(maker, AHBlocks.EXCHANGE_ITEM_NODE_ITEM.get(), pos);
		ExchangeNodeBlockEntity node = (ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos);
		addToCatalog("minecraft:copper_ingot");
		assertEquals("Intake contract bound", bindContract(maker, pos, "minecraft:copper_ingot", "input", 8));
		// All 20 ingots are taken into the intake buffer before the contract is switched off.
		assertTrue(insert(maker, pos, new ItemStack(Items.COPPER_INGOT, 20)).isEmpty());

		use(maker, pos, false);
		assertFalse(node.ioContract().enabled(), "the owner's use toggles the contract");
		// Forty ticks pass with the contract off, and all 20 ingots must still be in intake slot
		// 0, so none were sold.
		tick(40);
		assertEquals(20, node.intakeStack(0).getCount());
	}

	@Test
	void anUnlinkedNodeLeavesADriveItNeverMadeRunning() {
		BlockPos pos = new BlockPos(52, 64, 40);
		place(maker, AHBlocks.EXCHANGE_SU_NODE_ITEM.get(), pos);
		// The owner's sneaking use removes the node's market link before the drive is placed.
		use(maker, pos, true);
		assertFalse(((ExchangeNodeBlockEntity) maker.serverLevel().getBlockEntity(pos)).hasMarketLink());
		// A running drive on the node's shaft side that has no source of its own (as a generator).
		put(pos.above(), SHAFT.defaultBlockState());
		KineticBlockEntity drive = (KineticBlockEntity) maker.serverLevel().getBlockEntity(pos.above());
		// The speed is set directly on the shaft with no generator behind it. After 20 ticks it
		// must still read 16, so the unlinked node did not stop it.
		drive.setSpeed(16f);
		tick(20);
		assertEquals(16f, drive.getSpeed());
	}

	@Test
	void injectedRpmLastsTwoHundredTicksAfterItsLastPublish() {
		ServerLevel level = maker.serverLevel();
		BlockPos pos = new BlockPos(50, 70, 40);
		put(pos, SHAFT.defaultBlockState());
		KineticBlockEntity shaft = (KineticBlockEntity) level.getBlockEntity(pos);

		// RPM and stress are published straight to a plain shaft with no node involved. The shaft
		// reports the −12 RPM at once.
		ExchangeNodeKineticBridge.publishDemandRpm(level, pos, -12f);
		ExchangeNodeKineticBridge.publishDemandStress(level, pos, 6f);
		assertEquals(-12f, shaft.getGeneratedSpeed());
		// Both values still hold after 200 ticks, and the 201st tick clears both to zero.
		tick(200);
		assertEquals(-12f, shaft.getGeneratedSpeed());
		assertEquals(6f, shaft.calculateAddedStressCapacity());
		tick(1);
		assertEquals(0f, shaft.getGeneratedSpeed());
		assertEquals(0f, shaft.calculateAddedStressCapacity());
	}
}
