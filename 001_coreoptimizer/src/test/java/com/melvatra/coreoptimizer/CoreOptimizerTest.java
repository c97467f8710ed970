/*
 * Drives the core optimizer end to end through a real server tick loop. One server is started for
 * all tests, with an operator and a plain player standing high above the test area. Each test
 * spawns entities or blocks, advances whole ticks, and then checks entity state, the
 * OptimizerMetrics counters or the lines the /coreoptimizer command prints. Before each test every
 * non-player entity is discarded and the counters are zeroed. After each test the config spec is
 * loaded again, because several tests change values with set.
 */
package com.melvatra.coreoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.item.ItemAggregateAccess;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;
import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod started as the loader starts it, on a stand-in server; mixins are woven by the agent. */
class CoreOptimizerTest {
	/**
	 * Shared by every test; it is created once in start and this class never stops it.
	 */
	private static MinecraftServer server;
	/**
	 * Opped in start, so /coreoptimizer commands succeed for it; guest is never opped and is used
	 * to check that the command is refused.
	 */
	private static ServerPlayer dev;
	private static ServerPlayer guest;
	/**
	 * Read again before each test from the server's overworld.
	 */
	private ServerLevel level;

	@BeforeAll
	static void start() throws Exception {
		Path folder = Files.createTempDirectory("coreoptimizer");
		// The same temporary folder is handed to the mod loader and to the server it starts.
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		// Only Dev is made an operator, and this happens before login.
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		guest = server.getPlayerList().login("Guest");
		// At height 200 both players are far from the items dropped at height 64, so items are
		// picked up only through the explicit playerTouch calls.
		dev.teleportTo(0, 200, 0);
		guest.teleportTo(0, 200, 0);
	}

	@BeforeEach
	void reset() {
		level = server.overworld();
		// Players survive the sweep so the logins from start remain; every other entity from an
		// earlier test goes, so merges and counts start from an empty world.
		level.getAllEntities().stream().filter(e -> !(e instanceof ServerPlayer)).forEach(e -> e.discard());
		OptimizerMetrics.reset();
	}

	@AfterEach
	void restoreConfig() {
		CoreOptimizerConfig.SPEC.load();
	}

	private static List<String> run(ServerPlayer player, String command) {
		// The size taken before the command marks where its output begins: with 5 earlier messages
		// and 2 new ones, subList(5, 7) returns just the two new lines.
		int before = player.receivedMessages().size();
		server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), command);
		List<Component> all = player.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).collect(Collectors.toList());
	}

	private ItemEntity drop(double x, double y, double z, ItemStack stack) {
		ItemEntity item = new ItemEntity(level, x, y, z, stack);
		// The item joins the level at once and takes part in the next server tick.
		level.addFreshEntity(item);
		return item;
	}

	private void tick(int n) {
		for (int i = 0; i < n; i++) {
			// One call is one full server tick, the unit all counter expectations below are
			// written in.
			server.tickServer();
		}
	}

	@Test
	void startRegistersAttachmentsConfigAndCommand() {
		// Each registration made at start is looked up directly: the attachment type by its id,
		// the loaded state of the config spec, and the command's root node.
		assertNotNull(NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.fromNamespaceAndPath("coreoptimizer", "item_total_quantity")));
		assertTrue(CoreOptimizerConfig.SPEC.isLoaded());
		assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("coreoptimizer"));
	}

	@Test
	void statusPrintsFlagsForOperatorsOnly() {
		List<String> lines = run(dev, "/coreoptimizer status");
		assertTrue(lines.get(0).startsWith("[CoreOptimizer] flags lookMath=true"), lines.toString());
		assertTrue(lines.get(0).contains("dirtyCoalesce=false"));
		List<String> refused = run(guest, "/coreoptimizer status");
		// A non-operator gets the dispatcher's unknown-command reply, so the node is hidden from
		// it rather than answering with an error.
		assertTrue(refused.get(0).startsWith("Unknown command"), refused.toString());
	}

	@Test
	void metricsPrintsCountersAndResetZeroesThemFirst() {
		drop(100.5, 64, 100.5, new ItemStack(Items.DIAMOND, 1));
		drop(100.6, 64, 100.6, new ItemStack(Items.DIAMOND, 1));
		tick(4);
		// Two single diamonds about 0.14 blocks apart become one entity, counted as one merge and
		// one removed item.
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("itemMerges=1 itemsRemoved=1"));
		List<String> reset = run(dev, "/coreoptimizer metrics reset");
		assertEquals("[CoreOptimizer] metrics reset", reset.get(0));
		// The reset subcommand prints its confirmation first and then the counters, already
		// zeroed.
		assertTrue(reset.get(1).contains("itemMerges=0"));
	}

	@Test
	void lookControlUsesTheFastTable() {
		Animal cow = EntityType.COW.create(level);
		// The cow's eye sits level with the player's eye, 3 blocks further along z, so looking at
		// the players means zero pitch.
		cow.setPos(dev.getX(), dev.getEyeY() - cow.getEyeHeight(), dev.getZ() + 3);
		level.addFreshEntity(cow);
		tick(4);
		assertTrue(OptimizerMetrics.FAST_ATAN_CALLS.sum() >= 2);
		// The cow turns its head to the players beside it: north, at eye level.
		assertEquals(180.0f, Math.abs(cow.yHeadRot), 0.5f);
		assertEquals(0.0f, cow.getXRot(), 0.5f);
	}

	@Test
	void idlePassiveMobsTakeLightStepsBetweenFullOnes() {
		Animal cow = EntityType.COW.create(level);
		level.addFreshEntity(cow);
		tick(8);
		// Six of the eight ticks are expected to be light steps for one idle cow.
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("aiLight=6"));
	}

	@Test
	void throttleLeavesMonstersAndLovingAnimalsAlone() {
		Monster zombie = EntityType.ZOMBIE.create(level);
		Animal loving = EntityType.SHEEP.create(level);
		// A positive love timer puts the sheep in breeding mode.
		loving.setInLoveTime(600);
		List.of(zombie, loving).forEach(level::addFreshEntity);
		tick(8);
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("aiLight=0"));
		// The counter was 0 before this point, so all three light steps expected next come from
		// these four ticks with the passive-only filter off.
		CoreOptimizerConfig.AI_PASSIVE_ANIMALS_ONLY.set(false);
		tick(4);
		assertEquals(3, OptimizerMetrics.PASSIVE_AI_LIGHT_STEPS.sum());
	}

	@Test
	void nearbyPlayerDisablesTheThrottleWhenARangeIsSet() {
		CoreOptimizerConfig.AI_PASSIVE_PLAYER_RANGE.set(24.0);
		Animal cow = EntityType.COW.create(level);
		// The cow stands 3 blocks from the operator, well inside the 24-block range, so no light
		// step is taken.
		cow.setPos(dev.getX() + 3, dev.getY(), dev.getZ());
		level.addFreshEntity(cow);
		tick(4);
		assertEquals(0, OptimizerMetrics.PASSIVE_AI_LIGHT_STEPS.sum());
	}

	@Test
	void equalItemsNearbyMergeThroughTheSectionIndex() {
		ItemEntity a = drop(5.2, 64, 5.2, new ItemStack(Items.DIAMOND, 3));
		ItemEntity b = drop(5.4, 64, 5.4, new ItemStack(Items.DIAMOND, 4));
		ItemEntity far = drop(8.5, 64, 5.2, new ItemStack(Items.DIAMOND, 1));
		// a and b are equal diamonds about 0.28 blocks apart, far is 3.3 blocks from a along x,
		// and other is a different item, so only a and b are expected to merge.
		ItemEntity other = drop(5.3, 64, 5.3, new ItemStack(Items.EMERALD, 1));
		tick(4);
		// The entity with the lower id, the one created first, keeps the merged stack: 3 + 4 = 7.
		ItemEntity survivor = a.getId() < b.getId() ? a : b;
		assertTrue(survivor.isAlive());
		assertFalse((survivor == a ? b : a).isAlive());
		assertEquals(7, survivor.getItem().getCount());
		assertTrue(far.isAlive() && other.isAlive());
		assertEquals(1, OptimizerMetrics.ITEM_MERGES.sum());
	}

	@Test
	void mergeRadiusComesFromTheConfig() {
		CoreOptimizerConfig.ITEM_MERGE_RADIUS.set(2.0);
		ItemEntity a = drop(20.5, 64, 20.5, new ItemStack(Items.COAL, 1));
		// The two coal entities are 1.5 blocks apart, inside the 2.0 radius, so exactly one of
		// them survives.
		ItemEntity b = drop(22.0, 64, 20.5, new ItemStack(Items.COAL, 1));
		tick(4);
		assertTrue(a.isAlive() != b.isAlive());
	}

	@Test
	void aggregatesHoldMoreThanAStackAndHandItOutOneStackAtATime() {
		ItemEntity a = drop(40.5, 64, 40.5, new ItemStack(Items.COAL, 64));
		ItemEntity b = drop(40.6, 64, 40.6, new ItemStack(Items.COAL, 64));
		ItemEntity c = drop(40.7, 64, 40.7, new ItemStack(Items.COAL, 22));
		tick(4);
		ItemEntity survivor = List.of(a, b, c).stream().filter(ItemEntity::isAlive).findFirst().orElseThrow();
		assertFalse(b.isAlive() && a.isAlive());
		// 64 + 64 + 22 = 150 coal is held by one entity; its visible stack stays at 64 while the
		// attachment carries the total.
		assertEquals(150, ItemAggregateAccess.total(survivor));
		assertEquals(64, survivor.getItem().getCount());
		assertTrue(ItemAggregateAccess.isAggregate(survivor));

		// Each touch hands over at most one visible stack: 150 drops to 86, then to 22, and the
		// third touch takes the last 22 and removes the entity.
		survivor.playerTouch(dev);
		assertEquals(64, dev.getInventory().countItem(Items.COAL));
		assertEquals(86, ItemAggregateAccess.total(survivor));
		survivor.playerTouch(dev);
		survivor.playerTouch(dev);
		assertEquals(150, dev.getInventory().countItem(Items.COAL));
		assertFalse(survivor.isAlive());
		// The player persists across tests, so its inventory is emptied here.
		dev.getInventory().clearContent();
	}

	@Test
	void aggregateCapStopsMergesAndDiscardRefillsTheVisibleStack() {
		CoreOptimizerConfig.ITEM_MAX_AGGREGATE_QUANTITY.set(100);
		ItemEntity a = drop(60.5, 64, 60.5, new ItemStack(Items.COAL, 64));
		ItemEntity b = drop(60.6, 64, 60.6, new ItemStack(Items.COAL, 30));
		ItemEntity c = drop(60.7, 64, 60.7, new ItemStack(Items.COAL, 10));
		// With a cap of 100, 64 + 30 = 94 fits, but adding c's 10 would make 104, so c stays
		// separate.
		tick(4);
		assertEquals(94, ItemAggregateAccess.total(a.isAlive() ? a : b));
		assertTrue(c.isAlive());

		ItemEntity aggregate = a.isAlive() ? a : b;
		// The first discard takes only the visible 64; the remaining 30 refill the stack and keep
		// the entity alive, and the second discard ends it.
		aggregate.discard();
		assertTrue(aggregate.isAlive());
		assertEquals(30, aggregate.getItem().getCount());
		aggregate.discard();
		assertFalse(aggregate.isAlive());
	}

	@Test
	void slowItemsInWaterTakeTheCheapMove() {
		BlockPos pos = new BlockPos(80, 64, 80);
		// The stone gives the bucket a face to place water against; the assert confirms the water
		// is there before the stick is dropped into it.
		level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
		dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
		dev.gameMode.useItemOn(pos.below());
		assertTrue(level.getBlockState(pos).is(Blocks.WATER));
		ItemEntity item = drop(80.3, 64.2, 80.3, new ItemStack(Items.STICK));
		// The maximum pickup delay keeps any player from collecting the stick during the test.
		item.setPickUpDelay(Short.MAX_VALUE);
		item.setDeltaMovement(new Vec3(0.01, 0, 0.01));
		// At 0.01 per tick the stick takes the cheap move on each of the three ticks and still
		// drifts east.
		tick(3);
		assertEquals(3, OptimizerMetrics.ITEM_CHEAP_FLUID_MOVES.sum());
		assertTrue(item.getX() > 80.3);
		// At 0.3 the stick is too fast for the cheap move, so the count stays at 3.
		item.setDeltaMovement(new Vec3(0.3, 0, 0));
		tick(1);
		assertEquals(3, OptimizerMetrics.ITEM_CHEAP_FLUID_MOVES.sum());
	}

	@Test
	void dirtyMarksCoalescePerTickOnlyWhenEnabled() {
		// A mob farm (part 003) marks itself dirty twice for each spawner merged into it.
		BlockPos pos = new BlockPos(100, 64, 120);
		// With coalescing off, the first two uses skip no dirty mark.
		dev.setItemInHand(InteractionHand.MAIN_HAND, VirtualSpawnerStack.createTyped(EntityType.COW, 5));
		dev.gameMode.useItemOn(pos);
		dev.gameMode.useItemOn(pos);
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("dirtySkipped=0"));

		CoreOptimizerConfig.BLOCK_ENTITY_DIRTY_COALESCING.set(true);
		// Within one tick only the first dirty mark goes through: this use skips 1 of its 2 marks,
		// the next skips both (1 + 2 = 3), and after a tick the pattern starts again with one skip
		// (4).
		dev.gameMode.useItemOn(pos);
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("dirtySkipped=1"));
		dev.gameMode.useItemOn(pos);
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("dirtySkipped=3"));
		tick(1);
		dev.gameMode.useItemOn(pos);
		assertTrue(run(dev, "/coreoptimizer metrics").get(0).contains("dirtySkipped=4"));
		assertEquals(5, ((VirtualSpawnerBlockEntity) level.getBlockEntity(pos)).getSpawnerCount());
		// The farm is removed so it does not remain in the shared level for later tests.
		level.removeBlock(pos, false);
	}
}
