/*
 * Checks each job of the mod end to end through the running server: registration and the default
 * drop config, capturing a mob, placing a bound spawner as a farm, timed production, merging
 * spawners, the output menu, drops on breaking and the item capability seen by automation. Tests
 * that need exact output first write COW_BEEF, whose 20-tick cycle and fixed count of two make
 * every total a simple multiple. The other tests run on the config left after each test's cleanup
 * in MobFarmTestBase.
 */
package com.melvatra.mobfarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.config.MobDropRegistry;
import com.melvatra.mobfarm.init.MobFarmBlocks;
import com.melvatra.mobfarm.init.MobFarmCreativeTabs;
import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

/** One test per job of the part, driven from outside through the started mod. */
class MobFarmJobsTest extends MobFarmTestBase {
	/**
	 * Both drops always yield two; the cooked one carries if_on_fire, which the production test
	 * turns on by placing fire beside the farm.
	 */
	private static final String COW_BEEF = """
			{"productionCycleTicks": 20, "mobs": {"minecraft:cow": {"drops": [
				{"item": "minecraft:beef", "min": 2, "max": 2},
				{"item": "minecraft:cooked_beef", "min": 2, "max": 2, "if_on_fire": true}]}}}
			""";

	/**
	 * Builds ids in the mob_farm namespace, which every registry entry checked below uses.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("mob_farm", path);
	}

	@Test
	void startRegistersTheFarmAndWritesTheDropConfigFromTheJar() throws Exception {
		assertNotNull(BuiltInRegistries.BLOCK.getOptional(id("virtual_spawner")).orElse(null));
		assertSame(MobFarmBlocks.VIRTUAL_SPAWNER_ITEM.get(), BuiltInRegistries.ITEM.get(id("virtual_spawner")));
		assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("virtual_spawner")));
		assertTrue(BuiltInRegistries.MENU.containsKey(id("virtual_spawner")));
		assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("bound_mob")));
		CreativeModeTab tab = MobFarmCreativeTabs.MAIN.get();
		// The tab's display items are only filled by buildContents, so it must run before
		// getDisplayItems is read.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, null));
		assertEquals("Mob Farm", tab.getDisplayName().getString());
		assertEquals(List.of("Virtual Spawner (Empty)"), tab.getDisplayItems().stream().map(s -> s.getHoverName().getString()).toList());

		// The config file written at start must hold the same text as the jar's default file.
		byte[] jarDefault = MobDropRegistry.class.getResourceAsStream("/defaultconfigs/mob_farm/mob_drops.json").readAllBytes();
		assertTrue(Files.exists(dropConfig()));
		assertEquals(new String(jarDefault), Files.readString(dropConfig()));
		// The jar default sets a 6000-tick cycle and lists the cow.
		assertEquals(6000, MobDropRegistry.get().productionCycleTicks());
		assertTrue(MobDropRegistry.get().isAllowedMob(EntityType.COW));
	}

	@Test
	void anUnboundSpawnerCapturesAListedMob() {
		hold(VirtualSpawnerStack.createEmpty());
		Animal cow = EntityType.COW.spawn(level(), new BlockPos(3, 64, 0), MobSpawnType.COMMAND);
		// Interacting with the cow while holding the empty spawner removes the cow, binds the held
		// stack to it and sends exactly one message.
		List<String> messages = messagesDuring(() -> assertEquals(InteractionResult.SUCCESS, dev.gameMode.interact(cow)));
		assertEquals(List.of("Captured Cow into the spawner"), messages);
		assertTrue(cow.isRemoved());
		ItemStack held = dev.getMainHandItem();
		assertEquals(EntityType.COW, VirtualSpawnerStack.getBoundMob(held).orElseThrow());
		// The first tooltip line is the hover name with the bound mob, and the second names the
		// mob alone.
		assertEquals(List.of("Virtual Spawner (Cow)", "Cow"),
				held.getTooltipLines(Item.TooltipContext.EMPTY, dev, TooltipFlag.NORMAL).stream().map(c -> c.getString()).toList());
	}

	@Test
	void placingABoundSpawnerMakesAFarmForItsMob() {
		BlockPos pos = new BlockPos(10, 64, 0);
		VirtualSpawnerBlockEntity farm = placeFarm(pos, EntityType.PIG);
		assertSame(MobFarmBlocks.VIRTUAL_SPAWNER.get(), level().getBlockState(pos).getBlock());
		assertEquals(EntityType.PIG, farm.getBoundMob().orElseThrow());
		// A farm placed from one bound item starts with a spawner count of 1 and takes that item
		// from the hand.
		assertEquals(1, farm.getSpawnerCount());
		assertTrue(dev.getMainHandItem().isEmpty());
		assertEquals("Virtual Spawner: Pig (x1)", farm.inspectText().getString());
	}

	@Test
	void theFarmProducesDropsIntoItsOutputAndCookedOnesNearFire() {
		writeDropConfig(COW_BEEF);
		BlockPos pos = new BlockPos(20, 64, 0);
		VirtualSpawnerBlockEntity farm = placeFarm(pos, EntityType.COW);
		IItemHandler output = farm.getOutputHandler();
		// With a 20-tick cycle nothing is produced in the first 19 ticks; after 100 ticks in all,
		// five cycles of two beef give 10.
		tick(19);
		assertTrue(output.getStackInSlot(0).isEmpty());
		tick(81);
		assertEquals(Items.BEEF, output.getStackInSlot(0).getItem());
		assertEquals(10, output.getStackInSlot(0).getCount());

		// Fire on the east neighbour for 40 ticks covers two cycles of two cooked beef each, 4 in
		// slot 1, while the raw beef in slot 0 stays at 10.
		level().setBlockAndUpdate(pos.east(), Blocks.FIRE.defaultBlockState());
		tick(40);
		level().removeBlock(pos.east(), false);
		assertEquals(10, output.getStackInSlot(0).getCount());
		assertEquals(Items.COOKED_BEEF, output.getStackInSlot(1).getItem());
		assertEquals(4, output.getStackInSlot(1).getCount());
	}

	@Test
	void aMatchingSpawnerMergesIntoTheFarmAndAnotherMobDoesNot() {
		BlockPos pos = new BlockPos(30, 64, 0);
		VirtualSpawnerBlockEntity farm = placeFarm(pos, EntityType.COW);
		// From a stack of two cow spawners, one use merges a single spawner and leaves one in
		// hand.
		hold(VirtualSpawnerStack.createTyped(EntityType.COW, 2));
		assertEquals(List.of("Spawner merged: now x2"), messagesDuring(() -> dev.gameMode.useItemOn(pos)));
		assertEquals(2, farm.getSpawnerCount());
		assertEquals(1, dev.getMainHandItem().getCount());

		// A pig spawner is refused with a message, and the count and the held stack stay as they
		// were.
		hold(VirtualSpawnerStack.createTyped(EntityType.PIG));
		assertEquals(List.of("Only a spawner of the same mob can be merged"), messagesDuring(() -> dev.gameMode.useItemOn(pos)));
		assertEquals(2, farm.getSpawnerCount());
		assertEquals(1, dev.getMainHandItem().getCount());
	}

	@Test
	void anEmptyHandOpensTheMenuOverTheOutput() {
		writeDropConfig(COW_BEEF);
		BlockPos pos = new BlockPos(40, 64, 0);
		placeFarm(pos, EntityType.COW);
		tick(20);
		// An empty hand gets CONSUME and opens the menu over the output, which one cycle has
		// filled with two beef.
		assertEquals(InteractionResult.CONSUME, dev.gameMode.useItemOn(pos));
		VirtualSpawnerMenu menu = assertInstanceOf(VirtualSpawnerMenu.class, dev.containerMenu);
		// 27 output slots come first, followed by the player's 36 inventory slots.
		assertEquals(27 + 36, menu.slots.size());
		assertEquals(2, menu.getSlot(0).getItem().getCount());
		// Output slots refuse items a player tries to place.
		assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Items.BEEF)));
		// A shift-click moves all of slot 0 into the player's inventory and empties the slot.
		menu.clicked(0, 0, ClickType.QUICK_MOVE, dev);
		assertEquals(2, dev.getInventory().countItem(Items.BEEF));
		assertTrue(menu.getSlot(0).getItem().isEmpty());
	}

	@Test
	void breakingTheFarmDropsItsSpawnersInStacksOf64() {
		BlockPos pos = new BlockPos(50, 64, 0);
		VirtualSpawnerBlockEntity farm = placeFarm(pos, EntityType.COW);
		// The first placement gives one spawner, and 65 more merges, one per use, bring the count
		// to 66.
		for (int i = 0; i < 65; i++) {
			hold(VirtualSpawnerStack.createTyped(EntityType.COW));
			dev.gameMode.useItemOn(pos);
		}
		assertEquals(66, farm.getSpawnerCount());
		hold(new ItemStack(Items.IRON_PICKAXE));
		// Breaking with a pickaxe drops the 66 spawners as one full stack of 64 and one of 2, both
		// still bound to the cow.
		assertTrue(dev.gameMode.destroyBlock(pos));
		assertTrue(level().getBlockState(pos).isAir());
		// Item entities within one block around the broken position are collected.
		List<ItemStack> drops = level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream().map(ItemEntity::getItem).toList();
		assertEquals(List.of(64, 2), drops.stream().map(ItemStack::getCount).toList());
		assertTrue(drops.stream().allMatch(s -> VirtualSpawnerStack.getBoundMob(s).orElseThrow() == EntityType.COW));
	}

	@Test
	void automationCanTakeTheOutputButNotInsert() {
		writeDropConfig(COW_BEEF);
		BlockPos pos = new BlockPos(60, 64, 0);
		placeFarm(pos, EntityType.COW);
		tick(20);
		// The capability is read from the bottom face, the side that automation below the block
		// would reach.
		IItemHandler handler = level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
		ItemStack offered = new ItemStack(Items.DIAMOND, 5);
		// Insertion is refused whole: the same stack object comes back, and slot 1 stays empty.
		assertSame(offered, handler.insertItem(1, offered, false));
		assertTrue(handler.getStackInSlot(1).isEmpty());
		// Extracting up to 64 takes just the two beef of one cycle and empties slot 0.
		assertEquals(2, handler.extractItem(0, 64, false).getCount());
		assertTrue(handler.getStackInSlot(0).isEmpty());
	}
}
