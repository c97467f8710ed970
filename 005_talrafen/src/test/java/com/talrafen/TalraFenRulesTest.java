/*
 * Checks the fixed rules of the prison game directly, with no commands: plot geometry on the mine
 * grid, per-tier ore band weights measured on a generated plot, rank costs and thresholds, sell
 * prices, enchant proc math and backpack capacity. Most tests build plain services and profiles on
 * their own. The grid and ore tests also read the shared server's overworld, which comes from the
 * base class. The ore test switches generation on and ticks the server until tier 1's plot is
 * built, and that plot stays in the shared world.
 */
package com.talrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrafen.config.TalraFenConfig;
import com.talrafen.economy.BlockValuationService;
import com.talrafen.economy.PrisonEconomy;
import com.talrafen.economy.SellService;
import com.talrafen.mine.MineGrid;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;
import com.talrafen.player.EnchantProcMath;
import com.talrafen.player.PrisonProfile;
import com.talrafen.progression.RankService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: grid geometry, ore band weights, rank costs, prices, procs, backpack. */
class TalraFenRulesTest extends TalraFenTestBase {

	@Test
	void mineGridPlacesTenPlotsInFourColumnsWithAOneBlockGap() {
		// Ten plots in four columns take three rows, and the last row holds only plots 9 and 10.
		assertEquals(4, MineGrid.columns());
		assertEquals(3, MineGrid.rows());
		// The pitch is the plot width plus the one-block gap: outerMinX 0 to outerMaxX 101 is 102
		// blocks, and one more gives 103.
		assertEquals(103, MineGrid.pitch());
		// Plots fill a row and then wrap, so plot 5 starts the next row back at x 0 and originX
		// cycles through 0, 103, 206, 309.
		assertEquals(List.of(0, 103, 206, 309, 0, 103), List.of(MineGrid.originX(1), MineGrid.originX(2), MineGrid.originX(3),
				MineGrid.originX(4), MineGrid.originX(5), MineGrid.originX(6)));
		// originZ steps by the pitch once per row: plots 1 and 4 share row one at 0, plot 6 is in
		// row two at 103, and plot 10 is in row three at 206.
		assertEquals(List.of(0, 0, 103, 206), List.of(MineGrid.originZ(1), MineGrid.originZ(4), MineGrid.originZ(6), MineGrid.originZ(10)));

		MineLayout t1 = new MineLayout(1);
		// The dug area sits 11 blocks inside the plot edge: 11 to 90 is 80 blocks wide, so each
		// layer holds 80 x 80 = 6400 blocks.
		assertEquals(List.of(0, 101, 11, 90), List.of(t1.outerMinX(), t1.outerMaxX(), t1.mineMinX(), t1.mineMaxX()));
		// Sell point and spawn lie on the rim near the plot's high-z edge, with the spawn one
		// block up and two further along z; tier 1's spawn is also the hub origin.
		assertEquals(new BlockPos(50, 99, 96), t1.sellPos());
		assertEquals(new BlockPos(50, 100, 98), t1.spawnPos());
		assertEquals(MineGrid.hubOrigin(), t1.spawnPos());
		assertTrue(t1.isInSellZone(t1.spawnPos()));
		assertFalse(t1.isInSellZone(new BlockPos(50, 100, 50)));
		// The estimate is 6400 blocks per layer over 161 layers when the world floor is -64.
		assertEquals(6400L * 161, t1.estimatedBreakableBlocks(-64));

		ServerLevel level = server.overworld();
		// resolveTier accepts any point of a plot, but resolveDigTier accepts only points inside
		// the dug area, so the spawn on the rim resolves only through resolveTier.
		assertEquals(OptionalInt.of(1), MineGrid.resolveTier(level, t1.spawnPos()));
		assertEquals(OptionalInt.empty(), MineGrid.resolveDigTier(level, t1.spawnPos()), "the rim is not dug");
		assertEquals(OptionalInt.of(1), MineGrid.resolveDigTier(level, new BlockPos(11, -20, 90)));
		// x 102 lies between plot 1, which ends at 101, and plot 2, which starts at 103.
		assertEquals(OptionalInt.empty(), MineGrid.resolveTier(level, new BlockPos(102, 99, 50)), "the gap");
		// Plot 6 is in the second column of the second row, so its dug area starts at 103 + 11 on
		// both axes.
		assertEquals(OptionalInt.of(6), MineGrid.resolveDigTier(level, new BlockPos(103 + 11, 50, 103 + 11)));
		// Tiers resolve only in the overworld; the same coordinates in the Nether give nothing.
		assertEquals(OptionalInt.empty(), MineGrid.resolveTier(server.getLevel(net.minecraft.world.level.Level.NETHER), t1.spawnPos()));
	}

	@Test
	void oreLayersFollowTheTierBandWeightsBlendedByDepth() {
		List<TalraFenConfig.TierOreBand> bands = TalraFenConfig.oreBandsForTier(1);
		assertEquals(List.of("minecraft:stone", "minecraft:coal", "minecraft:raw_copper", "minecraft:raw_iron"),
				bands.stream().map(TalraFenConfig.TierOreBand::itemId).toList());
		assertEquals(TalraFenConfig.oreBandsForTier(10), TalraFenConfig.oreBandsForTier(99), "tiers clamp to 1-10");

		// Generation is switched on before the builder starts. The builder finishes over server
		// ticks, and 300 ticks bound the wait.
		TalraFenConfig.setGenerationEnabled(true);
		ServerLevel level = server.overworld();
		WorldEditMineBuilder.start(level, 1, true);
		for (int i = 0; i < 300 && !WorldEditMineBuilder.isReady(1); i++) {
			server.tickServer();
		}
		assertTrue(WorldEditMineBuilder.isReady(1));

		List<Block> blocks = List.of(Blocks.STONE, Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE);
		MineLayout t1 = new MineLayout(1);
		// Two groups of three layers are sampled: just below the top, where depth is near 0, and
		// just above the floor, where depth is near 1, so the blend is checked at both ends.
		for (int[] layers : new int[][] { { 97, 98, 99 }, { -61, -60, -59 } }) {
			Map<Block, Integer> counted = new LinkedHashMap<>();
			double[] expected = new double[4];
			for (int y : layers) {
				// Weight = 10 x the band's density blended from top (y 99) to bottom (world minimum).
				double depth = (99.0 - y) / (99.0 + 64.0);
				double[] weights = new double[4];
				double total = 0;
				for (int b = 0; b < 4; b++) {
					TalraFenConfig.TierOreBand band = bands.get(b);
					// Each weight is floored at 1, so a band whose blended density rounds to 0
					// still gets a share.
					weights[b] = Math.max(1, Math.round(10 * (band.topDensityPct() + (band.bottomDensityPct() - band.topDensityPct()) * depth)));
					total += weights[b];
				}
				for (int b = 0; b < 4; b++) {
					// A band's expected count in one layer is its share of the 6400 blocks, summed
					// over the three sampled layers.
					expected[b] += 6400 * weights[b] / total;
				}
				for (int x = t1.mineMinX(); x <= t1.mineMaxX(); x++) {
					for (int z = t1.mineMinZ(); z <= t1.mineMaxZ(); z++) {
						counted.merge(level.getBlockState(new BlockPos(x, y, z)).getBlock(), 1, Integer::sum);
					}
				}
			}
			// Every block in the three layers is counted, 3 x 6400 = 19200 in all.
			assertEquals(3 * 6400, counted.values().stream().mapToInt(Integer::intValue).sum());
			// Only the four band blocks may appear in the dug area.
			assertTrue(blocks.containsAll(counted.keySet()), counted.toString());
			for (int b = 0; b < 4; b++) {
				double p = expected[b] / (3 * 6400);
				// Counts are treated as binomial over 19200 draws, and a 5 sigma window keeps
				// random placement from failing the test.
				double sigma = Math.sqrt(3 * 6400 * p * (1 - p));
				int got = counted.getOrDefault(blocks.get(b), 0);
				assertEquals(expected[b], got, 5 * sigma, blocks.get(b) + " in layers " + layers[0] + ".." + layers[2]);
			}
		}
	}

	@Test
	void rankCostsDoubleTheTargetTimeAndBlocksAccumulate() {
		PrisonEconomy economy = new PrisonEconomy();
		RankService ranks = new RankService(economy);
		// Tier 1 is free; tier 2 costs 1350 and needs 150 lifetime blocks; tier 3 costs 3780 and
		// needs 480. Tier 11 does not exist.
		assertEquals(0L, ranks.byTier(1).orElseThrow().unlockCost());
		assertEquals(1350L, ranks.byTier(2).orElseThrow().unlockCost());
		assertEquals(150L, ranks.blocksThreshold(2));
		assertEquals(3780L, ranks.byTier(3).orElseThrow().unlockCost());
		assertEquals(480L, ranks.blocksThreshold(3));
		assertEquals(5_100_327L, ranks.byTier(10).orElseThrow().unlockCost());
		assertTrue(ranks.byTier(11).isEmpty());

		PrisonProfile profile = new PrisonProfile(UUID.randomUUID(), 64);
		profile.setBalance(5000);
		// Both conditions must hold: 149 blocks fail even with 5000 money, and 1000 money fails at
		// 150 blocks without spending any of it.
		assertFalse(ranks.tryUnlockNext(profile, 149), "too few blocks");
		assertEquals(1, profile.rankTier());
		profile.setBalance(1000);
		assertFalse(ranks.tryUnlockNext(profile, 150), "too little money");
		assertEquals(1000, profile.balance());
		profile.setBalance(2000);
		// A successful unlock takes off the tier 2 cost: 2000 - 1350 = 650.
		assertTrue(ranks.tryUnlockNext(profile, 150));
		assertEquals(2, profile.rankTier());
		assertEquals(650, profile.balance());
	}

	@Test
	void sellPricesComeFromTheItemIdAndTheOreValueSkill() {
		BlockValuationService valuation = new BlockValuationService();
		Map<String, Long> prices = new LinkedHashMap<>();
		for (String id : List.of("minecraft:cobblestone", "minecraft:stone", "minecraft:coal", "minecraft:deepslate_coal_ore",
				"minecraft:raw_copper", "minecraft:raw_iron", "minecraft:lapis_lazuli", "minecraft:redstone", "minecraft:raw_gold",
				"minecraft:emerald", "minecraft:diamond", "minecraft:ancient_debris", "minecraft:dirt")) {
			// substring(10) drops the ten characters of "minecraft:", so the map is keyed by bare
			// name.
			prices.put(id.substring(10), valuation.valueOf(id, 1));
		}
		assertEquals("{cobblestone=1, stone=2, coal=4, deepslate_coal_ore=4, raw_copper=6, raw_iron=14, lapis_lazuli=10, redstone=12, "
				+ "raw_gold=28, emerald=45, diamond=80, ancient_debris=200, dirt=1}", prices.toString());
		assertEquals(0L, valuation.valueOf(" ", 1));
		// The block overload prices diamond ore the same as minecraft:diamond, at 80.
		assertEquals(80L, valuation.valueOf(Blocks.DIAMOND_ORE, 1));

		PrisonEconomy economy = new PrisonEconomy();
		SellService sell = new SellService(economy, valuation);
		PrisonProfile profile = new PrisonProfile(UUID.randomUUID(), 64);
		profile.acceptIntoBackpack("minecraft:raw_iron", 10);
		profile.acceptIntoBackpack("minecraft:coal", 5);
		// Ore value level 100 multiplies each unit price by 1.05 and rounds per unit: 14 x 1.05 =
		// 14.7 gives 15, so ten raw iron earn 150, not a rounded 147.
		profile.setSkillLevel("talrafen:skill_ore_value", 100);
		SellService.SellResult result = sell.sellAll(profile, 1);
		assertEquals(15 * 10 + 4 * 5, result.earned(), "raw iron 14 x 1.05 rounds to 15, coal 4.2 to 4");
		assertEquals(15, result.soldItems());
		// Earnings go into the balance and into per-material revenue, and the bag empties: 150 +
		// 20 = 170.
		assertEquals(170, profile.balance());
		assertEquals(0, profile.backpackUsed());
		assertEquals(150L, profile.revenueByMaterial().get("minecraft:raw_iron"));
		// Selling an item the bag no longer holds earns 0 and does not fail.
		assertEquals(0L, sell.sellItem(profile, "minecraft:coal", 1).earned(), "nothing left to sell");
	}

	@Test
	void procChancesTurnIntoDeterministicBreakCounts() {
		// Blast chance rises with level: 0.005 at level 1, 0.015 at level 5 and 0.20 at level 500.
		assertEquals(0.005, EnchantProcMath.blastChance(1), 1e-12);
		assertEquals(0.015, EnchantProcMath.blastChance(5), 1e-12);
		assertEquals(0.20, EnchantProcMath.blastChance(500), 1e-12);
		assertEquals(0.045, EnchantProcMath.chanceFor("talrafen:enchant_excavator", 5), 1e-12);
		assertEquals(0.0125, EnchantProcMath.chanceFor("talrafen:enchant_veinminer", 1), 1e-12);
		assertEquals(0.35, EnchantProcMath.chanceFor("talrafen:enchant_fortune", 40), 1e-12);
		// Efficiency has no proc chance, and a proc enchant at level 0 has none either.
		assertEquals(0.0, EnchantProcMath.chanceFor("talrafen:enchant_efficiency", 5));
		assertEquals(0.0, EnchantProcMath.chanceFor("talrafen:enchant_blast", 0));
		// targetBreaksFor turns a chance into a whole break count near its reciprocal: 1 / 0.005 =
		// 200 and 1 / 0.0125 = 80. Zero gives Integer.MAX_VALUE, and any chance above 1 still
		// needs one break.
		assertEquals(200, EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor("talrafen:enchant_blast", 1)));
		assertEquals(67, EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor("talrafen:enchant_excavator", 1)));
		assertEquals(80, EnchantProcMath.targetBreaksFor(EnchantProcMath.chanceFor("talrafen:enchant_veinminer", 1)));
		assertEquals(Integer.MAX_VALUE, EnchantProcMath.targetBreaksFor(0.0));
		assertEquals(1, EnchantProcMath.targetBreaksFor(5.0));
	}

	@Test
	void theBackpackTakesWhatFitsAndVoidsTheRest() {
		PrisonProfile profile = new PrisonProfile(UUID.randomUUID(), 64);
		// The bag takes items only up to 64: all 60 coal fit, then only 4 of the 10 raw iron; the
		// return value counts what was taken.
		assertEquals(60, profile.acceptIntoBackpack("minecraft:coal", 60));
		assertEquals(4, profile.acceptIntoBackpack("minecraft:raw_iron", 10));
		assertTrue(profile.isBackpackFull());
		assertEquals(0, profile.acceptIntoBackpack("minecraft:coal", 1));
		assertEquals(Map.of("minecraft:coal", 60, "minecraft:raw_iron", 4), profile.backpackItems());

		// Raising the capacity skill makes room again: 64 x 1.05 = 67.2 rounds to 67, so 3 more
		// coal fit.
		profile.setSkillLevel("talrafen:skill_backpack_capacity", 100);
		assertFalse(profile.isBackpackFull(), "64 x 1.05 rounds to 67");
		assertEquals(3, profile.acceptIntoBackpack("minecraft:coal", 10));
		assertEquals(67, profile.backpackUsed());

		// Each accepted batch is queued as one pickup, in order, and the refused coal adds none.
		// Draining clears the queue.
		assertEquals(List.of(new PrisonProfile.PendingPickup("minecraft:coal", 60), new PrisonProfile.PendingPickup("minecraft:raw_iron", 4),
				new PrisonProfile.PendingPickup("minecraft:coal", 3)), profile.drainPickupToasts());
		assertTrue(profile.drainPickupToasts().isEmpty());
	}
}
