/*
 * Checks the rules the jobs rest on: how MobDropRegistry picks a weighted drop and its count, how
 * a farm builds up production tick by tick across several spawners, how errors in the config are
 * handled, and that an unlisted mob is neither captured nor produced. Each test writes its own
 * drop config, which the base class removes again afterwards.
 */
package com.melvatra.mobfarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.config.MobDropRegistry;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: weighted drops, the production accumulator, unknown mobs. */
class MobFarmRulesTest extends MobFarmTestBase {
	@Test
	void dropsArePickedByWeightWithUniformCounts() {
		// No productionCycleTicks is given, so the default of 6000 applies, as checked at the end.
		writeDropConfig("""
				{"mobs": {"minecraft:sheep": {"drops": [
					{"item": "minecraft:white_wool", "min": 1, "max": 3, "weight": 3},
					{"item": "minecraft:mutton", "min": 1, "max": 1, "weight": 1}]}}}
				""");
		// A fixed seed makes the 4000 rolls repeatable.
		RandomSource random = RandomSource.create(42);
		Map<Item, Integer> rolls = new HashMap<>();
		Map<Integer, Integer> woolCounts = new HashMap<>();
		for (int i = 0; i < 4000; i++) {
			ItemStack drop = MobDropRegistry.get().rollDrop(EntityType.SHEEP, level(), new BlockPos(0, 100, 0), random).orElseThrow();
			rolls.merge(drop.getItem(), 1, Integer::sum);
			if (drop.is(Items.WHITE_WOOL)) {
				woolCounts.merge(drop.getCount(), 1, Integer::sum);
			}
		}
		assertEquals(2, rolls.size());
		// Weights 3 and 1 give wool three quarters of the time, about 3000 of 4000, with 150 of
		// slack.
		assertTrue(Math.abs(rolls.get(Items.WHITE_WOOL) - 3000) < 150, rolls.toString());
		// Every count from min 1 to max 3 must turn up.
		assertEquals(List.of(1, 2, 3), woolCounts.keySet().stream().sorted().toList());
		assertEquals(6000, MobDropRegistry.get().productionCycleTicks());
	}

	@Test
	void productionAddsCountOverCycleEachTickAndRollsOncePerWholeUnit() {
		writeDropConfig("""
				{"productionCycleTicks": 64, "mobs": {"minecraft:chicken": {"drops": [
					{"item": "minecraft:feather", "min": 1, "max": 1}]}}}
				""");
		VirtualSpawnerBlockEntity farm = placeFarm(new BlockPos(0, 70, 20), EntityType.CHICKEN);
		// Three more chicken spawners merged into the placed one give a count of 4.
		hold(VirtualSpawnerStack.createTyped(EntityType.CHICKEN, 3));
		for (int i = 0; i < 3; i++) {
			dev.gameMode.useItemOn(farm.getBlockPos());
		}
		assertEquals(4, farm.getSpawnerCount());
		// Each tick adds count over cycle, 4/64 = 1/16 of a unit, so 15 ticks give 15/16 and no
		// roll; the 16th tick completes one unit and rolls one feather, and the next 64 ticks add
		// four whole units, for five feathers.
		tick(15);
		assertTrue(farm.getOutputHandler().getStackInSlot(0).isEmpty());
		tick(1);
		assertEquals(1, farm.getOutputHandler().getStackInSlot(0).getCount());
		tick(64);
		assertEquals(5, farm.getOutputHandler().getStackInSlot(0).getCount());
	}

	@Test
	void aBadItemIdSkipsOnlyItsDropAndMalformedJsonFallsBackToTheJarDefault() {
		// The uppercase letter and the space make the first item id invalid; only that entry is
		// skipped, while the leather drop and the 40-tick cycle remain.
		writeDropConfig("""
				{"productionCycleTicks": 40, "mobs": {"minecraft:cow": {"drops": [
					{"item": "minecraft:Bad Id", "min": 1, "max": 1},
					{"item": "minecraft:leather", "min": 1, "max": 1}]}}}
				""");
		assertEquals(40, MobDropRegistry.get().productionCycleTicks());
		assertTrue(MobDropRegistry.get().rollDrop(EntityType.COW, level(), new BlockPos(0, 100, 0), RandomSource.create(1)).orElseThrow().is(Items.LEATHER));
		// The JSON is cut off, so the whole file is rejected and the jar default takes over, with
		// its 6000-tick cycle and the cow listed.
		writeDropConfig("{\"productionCycleTicks\": 40, \"mobs\": {");
		assertEquals(6000, MobDropRegistry.get().productionCycleTicks());
		assertTrue(MobDropRegistry.get().isAllowedMob(EntityType.COW));
	}

	@Test
	void aMobMissingFromTheConfigIsNeitherCapturedNorProduced() {
		// Only the cow is listed, so the witch is refused; the one-tick cycle would make any
		// production show up at once.
		writeDropConfig("""
				{"productionCycleTicks": 1, "mobs": {"minecraft:cow": {"drops": [{"item": "minecraft:leather", "min": 1, "max": 1}]}}}
				""");
		hold(VirtualSpawnerStack.createEmpty());
		Monster witch = EntityType.WITCH.spawn(level(), new BlockPos(0, 64, 30), MobSpawnType.COMMAND);
		List<String> messages = messagesDuring(() -> dev.gameMode.interact(witch));
		assertTrue(messages.contains("This mob cannot be captured"), messages.toString());
		assertFalse(witch.isRemoved());
		assertTrue(VirtualSpawnerStack.isEmptyType(dev.getMainHandItem()));

		// A witch farm is placed from a bound stack made directly, yet ten ticks of a one-tick
		// cycle give no output.
		VirtualSpawnerBlockEntity farm = placeFarm(new BlockPos(0, 64, 32), EntityType.WITCH);
		tick(10);
		assertTrue(farm.getOutputHandler().getStackInSlot(0).isEmpty());
	}
}
