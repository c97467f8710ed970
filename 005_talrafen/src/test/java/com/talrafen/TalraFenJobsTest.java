/*
 * Runs the mine mod's server features in the fixed order set by @Order, with all tests sharing one
 * server, the operator player dev and static setup state. ensureMinesBuilt enables the mod and
 * generation once, ticks until every tier reports ready, and records the messages and the tiers it
 * had to build; every test after the first calls it, so each still works when run alone. Later
 * tests rely on earlier side effects: the stone pickaxe and Excavator bought in test 7 are
 * expected after the restart in test 10, and test 8 swaps dev for the respawned player. Test 10
 * stops the server, reads the saved NBT files directly, and starts a new server from the same
 * folder.
 */
package com.talrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineDepletionTracker;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;
import com.talrafen.network.MineMenuActionPayload;
import com.talrafen.network.MineOpenMenuRequestPayload;
import com.talrafen.network.MineStatePayload;
import com.talrafen.player.PickaxeItemService;
import com.talrafen.player.PrisonProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One test per server-side feature of the mod, driven from outside the mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalraFenJobsTest extends TalraFenTestBase {
	/**
	 * Tier-1 layout; its coordinates place the pit, rim and spawn used by most tests.
	 */
	private static final MineLayout T1 = new MineLayout(1);
	/** What Dev was told while the mines were enabled and generated. */
	private static final List<String> SETUP_MESSAGES = new ArrayList<>();
	/** The tiers the generate command had to build (another test class may have built tier 1 already). */
	private static final List<Integer> GENERATED = new ArrayList<>();

	/** Enables the mod and its generation as an admin does, then ticks until all ten plots are built. */
	static synchronized void ensureMinesBuilt() {
		// Messages already recorded mean setup already ran; synchronized keeps two callers from
		// running it at once.
		if (!SETUP_MESSAGES.isEmpty()) {
			return;
		}
		// Records, before enabling, which tiers are not yet ready, so the checks know which ones
		// this call generated.
		for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
			if (!WorldEditMineBuilder.isReady(tier)) {
				GENERATED.add(tier);
			}
		}
		// Message count before the commands, so since() keeps only what setup produced.
		int before = dev.receivedMessages().size();
		run(dev, "/mine admin enable true");
		run(dev, "/mine admin generate true");
		// At most 3000 server ticks, stopping early once every tier is ready.
		for (int i = 0; i < 3000 && !allReady(); i++) {
			server.tickServer();
		}
		assertTrue(allReady(), "mines not built");
		SETUP_MESSAGES.addAll(since(dev, before));
	}

	/**
	 * True only when each tier from 1 to TIER_COUNT is ready; returns false at the first one that
	 * is not.
	 */
	private static boolean allReady() {
		for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
			if (!WorldEditMineBuilder.isReady(tier)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Messages from index before to the end, as plain strings; before must not exceed the current
	 * count.
	 */
	private static List<String> since(ServerPlayer player, int before) {
		List<Component> all = player.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).collect(Collectors.toList());
	}

	private static void tick(int n) {
		for (int i = 0; i < n; i++) {
			server.tickServer();
		}
	}

	/** The player breaks the block with what they hold, as a left-click does. */
	private static boolean breakBlock(ServerPlayer player, BlockPos pos) {
		// destroyBlock returns whether the block was actually broken, so refusals by the mod show
		// up as false.
		return player.gameMode.destroyBlock(pos);
	}

	private static PrisonProfile profile(ServerPlayer player) {
		// getOrCreate makes a profile if the player has none yet.
		return TalraFenServices.profiles().getOrCreate(player.getUUID());
	}

	/**
	 * Scans from newest to oldest for the last MineStatePayload; returns null if the player never
	 * got one.
	 */
	private static MineStatePayload lastState(ServerPlayer player) {
		List<CustomPacketPayload> received = NetworkRegistry.received(player);
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i) instanceof MineStatePayload state) {
				return state;
			}
		}
		return null;
	}

	private static BlockPos spawnBlock(ServerPlayer player) {
		// Block position of the player's feet, compared with spawnPos as a BlockPos.
		return player.blockPosition();
	}

	/** Top-layer pit positions of tier 1 holding the block, scanning from the south edge. */
	private static BlockPos findInTopLayer(Block block) {
		// z runs from mineMaxZ down and x from mineMinX up at SURFACE_Y, so the match is in the
		// row nearest the south edge and, within it, has the lowest x.
		ServerLevel level = server.overworld();
		for (int z = T1.mineMaxZ(); z >= T1.mineMinZ(); z--) {
			for (int x = T1.mineMinX(); x <= T1.mineMaxX(); x++) {
				BlockPos pos = new BlockPos(x, MineLayout.SURFACE_Y, z);
				if (level.getBlockState(pos).is(block)) {
					return pos;
				}
			}
		}
		// Fails the test when the top layer holds no such block.
		throw new AssertionError("no " + block + " in the tier-1 top layer");
	}

	@Test
	@Order(1)
	void startRegistersConfigPayloadsCommandAndHandlers() {
		var mod = ModList.get().getModContainerById(TalraFen.MOD_ID).orElseThrow();
		// The mod's first config must be COMMON and use exactly TalraFenConfig.SPEC.
		assertEquals(ModConfig.Type.COMMON, mod.getConfigs().get(0).getType());
		assertSame(TalraFenConfig.SPEC, mod.getConfigs().get(0).getSpec());
		assertNotNull(TalraFenServices.shop());
		assertTrue(NetworkRegistry.hasChannel(MineStatePayload.TYPE));
		assertTrue(NetworkRegistry.hasChannel(MineMenuActionPayload.TYPE));
		assertTrue(NetworkRegistry.hasChannel(MineOpenMenuRequestPayload.TYPE));
		assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("mine"));
		// Disabled only for this check and re-enabled in finally, so later tests see the mod
		// enabled even if the assertion fails.
		TalraFenConfig.setEnabled(false);
		try {
			assertEquals(List.of("TalraFen is disabled. An admin can run /mine admin enable true."), run(dev, "/mine"));
		} finally {
			TalraFenConfig.setEnabled(true);
		}
	}

	@Test
	@Order(2)
	void adminEnableAndGenerateQueueEveryTierAndMoveTheAdminToTheRim() {
		ensureMinesBuilt();
		assertTrue(TalraFenConfig.enabled());
		assertTrue(TalraFenConfig.canGenerate());
		assertTrue(SETUP_MESSAGES.contains("TalraFen enableTalrafen = true. Generation still requires /mine admin generate true."), SETUP_MESSAGES.toString());
		assertTrue(SETUP_MESSAGES.contains("TalraFen generateMines = true. All tiers queued — building one at a time. Stay online; T1 rim is at Y 100 near world origin."));
		// Tiers 2 to 10 must have been built by this setup; tier 1 may be missing from the list if
		// it was already ready.
		assertTrue(GENERATED.containsAll(List.of(2, 3, 4, 5, 6, 7, 8, 9, 10)), GENERATED.toString());
		for (int tier : GENERATED) {
			assertTrue(SETUP_MESSAGES.contains("Mine T" + tier + " queued for generation (south rim @ Y 100)."), "T" + tier);
			assertTrue(SETUP_MESSAGES.contains("Mine T" + tier + " ready."), "T" + tier);
		}
		// Ready messages are in tier order, and T10 starts generating only after T9 is ready.
		assertTrue(SETUP_MESSAGES.indexOf("Mine T2 ready.") < SETUP_MESSAGES.indexOf("Mine T3 ready."), "tiers build one at a time, in order");
		assertTrue(SETUP_MESSAGES.indexOf("Mine T9 ready.") < SETUP_MESSAGES.indexOf("Mine T10 generating..."));
		// Setup also moves the world's shared spawn to the tier-1 spawn.
		assertEquals(T1.spawnPos(), server.overworld().getSharedSpawnPos());
	}

	@Test
	@Order(3)
	void generationPlacesBedrockOreBandsRimAndWallsOverLevelTicks() {
		ensureMinesBuilt();
		ServerLevel level = server.overworld();
		for (int tier : new int[] { 1, 7, 10 }) {
			MineLayout layout = new MineLayout(tier);
			int midX = (layout.mineMinX() + layout.mineMaxX()) / 2;
			int midZ = (layout.mineMinZ() + layout.mineMaxZ()) / 2;
			// Three bedrock layers, y -64 to -62, under the middle of each checked pit.
			for (int y = -64; y <= -62; y++) {
				assertTrue(level.getBlockState(new BlockPos(midX, y, midZ)).is(Blocks.BEDROCK), "floor T" + tier + " y " + y);
			}
			// One block inside the outer edge at y 50 is bedrock too, the side of the cup.
			assertTrue(level.getBlockState(new BlockPos(layout.outerMinX() + 1, 50, midZ)).is(Blocks.BEDROCK), "cup T" + tier);
			// The sell block material depends on the tier: oak planks for 1, brown concrete for 7,
			// magma for 10.
			assertTrue(level.getBlockState(layout.sellPos()).is(tier == 1 ? Blocks.OAK_PLANKS : tier == 7 ? Blocks.BROWN_CONCRETE : Blocks.MAGMA_BLOCK));
			Block wall = tier == 1 ? Blocks.DARK_OAK_PLANKS : tier == 7 ? Blocks.BLACK_CONCRETE : Blocks.MAGMA_BLOCK;
			// The outer wall rises from y 100 to 104; above it at 105, and at the pit centre at
			// 100, there is air.
			for (int y = 100; y <= 104; y++) {
				assertTrue(level.getBlockState(new BlockPos(layout.outerMinX(), y, midZ)).is(wall), "wall T" + tier + " y " + y);
			}
			assertTrue(level.getBlockState(new BlockPos(midX, 105, midZ)).isAir());
			assertTrue(level.getBlockState(new BlockPos(midX, 100, midZ)).isAir(), "open above the pit");
		}
		// Every pit block between the bedrock and the surface is stone or ore of the tier's bands.
		List<Block> tierOne = List.of(Blocks.STONE, Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE);
		// Samples y -61, -41, …, 99, nine points 20 apart, in one column of the tier-1 pit.
		for (int y = -61; y <= 99; y += 20) {
			BlockState state = level.getBlockState(new BlockPos(T1.mineMinX() + 5, y, T1.mineMinZ() + 5));
			assertTrue(tierOne.contains(state.getBlock()), "y " + y + ": " + state);
		}
		assertTrue(level.getBlockState(new BlockPos((T1.mineMinX() + T1.mineMaxX()) / 2, 0, (T1.mineMinZ() + T1.mineMaxZ()) / 2)).getBlock() != Blocks.AIR);
		assertTrue(level.getBlockState(new BlockPos(new MineLayout(7).mineMinX() + 3, 20, new MineLayout(7).mineMinZ() + 3)).getBlock() != Blocks.STONE, "tier 7 is deepslate based");
		// Block coordinates shifted right by 4 give chunk coordinates; the chunk holding the
		// tier-1 outer corner must be force-loaded.
		assertTrue(level.getForcedChunks().contains(net.minecraft.world.level.ChunkPos.asLong(T1.outerMinX() >> 4, T1.outerMinZ() >> 4)));
		// The depletion total equals the layout's estimate of breakable blocks down to the floor
		// at y -64.
		assertEquals(T1.estimatedBreakableBlocks(-64), MineDepletionTracker.total(1));
	}

	@Test
	@Order(4)
	void joiningPlayerGetsTheTycoonPickaxeAndATierOneProfile() {
		ensureMinesBuilt();
		ServerPlayer alex = server.getPlayerList().login("Alex");
		// Slot 0 holds the named wooden pickaxe and the offhand holds a torch.
		assertTrue(PickaxeItemService.isTycoonPickaxe(alex.getInventory().getItem(0)));
		assertTrue(alex.getInventory().getItem(0).is(Items.WOODEN_PICKAXE));
		assertEquals("Rustbreaker", alex.getInventory().getItem(0).getHoverName().getString());
		assertTrue(alex.getOffhandItem().is(Items.TORCH));
		PrisonProfile profile = profile(alex);
		assertEquals(1, profile.rankTier());
		// A new profile starts at rank tier 1 with a backpack of 64.
		assertEquals(64, profile.backpackCapacity());
		assertEquals(T1.spawnPos(), spawnBlock(alex));
		assertTrue(alex.receivedMessages().stream().anyMatch(m -> m.getString().equals("Mine ready. Walk north to mine, return south to the oak strip to sell.")));
		assertNotNull(lastState(alex));
		assertEquals(1, lastState(alex).state().getInt("rankTier"));
		// Logged out so the extra player does not affect later tests.
		server.getPlayerList().remove(alex);
	}

	@Test
	@Order(5)
	void mineOpensTheMenuAndTpbackReturnsToTheSellRim() {
		ensureMinesBuilt();
		run(dev, "/mine");
		MineStatePayload state = lastState(dev);
		// /mine forces the menu open and the payload's balance matches the profile; after tpback a
		// state with forceOpen false is sent.
		assertTrue(state.forceOpen());
		assertEquals(profile(dev).balance(), state.state().getLong("balance"));
		assertTrue(state.state().getList("shopRows", Tag.TAG_COMPOUND).size() > 10);

		// Moved well away first, so reaching the spawn proves tpback teleported.
		dev.teleportTo(server.overworld(), 50.5, 120, 50.5, 0, 0);
		assertEquals(List.of("Teleported to the south sell rim."), run(dev, "/mine tpback"));
		assertEquals(T1.spawnPos(), spawnBlock(dev));
		assertFalse(lastState(dev).forceOpen());
		assertTrue(lastState(dev).state().getBoolean("inSellZone"));
	}

	@Test
	@Order(6)
	void adminMoneyOreAndResetChangeProfilesAndRebuildATier() {
		ensureMinesBuilt();
		PrisonProfile profile = profile(dev);
		long balance = profile.balance();
		// Emptied so the ore grants below start from 0 of 64 used.
		profile.clearBackpack();
		assertEquals(List.of("Granted $1000 to 1 player(s)."), run(dev, "/mine admin money Dev 1000"));
		assertEquals(balance + 1000, profile.balance());
		// 64 coal fills the 64-slot backpack, so all 10 raw iron that follow are voided.
		assertEquals(List.of("Granted 64 minecraft:coal into backpacks for 1 player(s)."), run(dev, "/mine admin ore Dev minecraft:coal 64"));
		assertEquals(64, profile.backpackItems().get("minecraft:coal"));
		assertEquals(List.of("Granted 0 minecraft:raw_iron into backpacks for 1 player(s). (10 voided due to capacity)"),
				run(dev, "/mine admin ore @s minecraft:raw_iron 10"));
		assertEquals(List.of("No player was found"), run(dev, "/mine admin money Nobody 5"));
		profile.clearBackpack();

		// The corner block of the top layer is cleared so the reset must fill it again.
		BlockPos mined = new BlockPos(T1.mineMinX(), MineLayout.SURFACE_Y, T1.mineMinZ());
		server.overworld().setBlock(mined, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		List<String> reset = run(dev, "/mine admin reset 1");
		assertTrue(reset.contains("Rebuilding mine tier 1."), reset.toString());
		assertTrue(WorldEditMineBuilder.isBuilding(1));
		// Up to 200 ticks for the rebuild to finish.
		for (int i = 0; i < 200 && !WorldEditMineBuilder.isReady(1); i++) {
			tick(1);
		}
		assertTrue(WorldEditMineBuilder.isReady(1));
		assertFalse(server.overworld().getBlockState(mined).isAir());
		// A rebuild resets the tier's broken count to 0.
		assertEquals(0, MineDepletionTracker.broken(1));
	}

	@Test
	@Order(7)
	void miningInThePitFillsTheBackpackWearsThePickaxeProcsEnchantsAndAutoResets() {
		ensureMinesBuilt();
		PrisonProfile profile = profile(dev);
		profile.clearBackpack();
		tick(10);
		// Yaw 180 faces north, into the pit, which is the look direction the Excavator uses.
		dev.teleportTo(server.overworld(), T1.spawnPos().getX() + 0.5, T1.spawnPos().getY(), T1.spawnPos().getZ() + 0.5, 180, 0);
		ItemStack tool = dev.getMainHandItem();
		assertTrue(PickaxeItemService.isTycoonPickaxe(tool));

		BlockPos coal = findInTopLayer(Blocks.COAL_ORE);
		long mined = profile.lifetimeBlocksMined();
		long broken = MineDepletionTracker.broken(1);
		// One break: one coal in the backpack, both counters up by one, 1 point of durability
		// damage and 10 pickaxe xp.
		assertTrue(breakBlock(dev, coal));
		assertTrue(server.overworld().getBlockState(coal).isAir());
		assertEquals(1, profile.backpackItems().get("minecraft:coal"));
		assertEquals(mined + 1, profile.lifetimeBlocksMined());
		assertEquals(broken + 1, MineDepletionTracker.broken(1));
		assertEquals(1, profile.pickaxe().durabilityDamage());
		assertEquals(10, profile.pickaxe().xp());
		// No item entities within 2 blocks: the drop went to the backpack, not the ground.
		assertTrue(server.overworld().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(coal).inflate(2)).isEmpty(), "no drops");
		// The bedrock floor at y -64 cannot be broken.
		assertFalse(breakBlock(dev, new BlockPos(T1.mineMinX(), -64, T1.mineMinZ())), "the bedrock floor stays");

		// Stone pickaxe (one enchant slot) and Excavator bought through the menu actions: every ~67th
		// break digs the 3x3 face beyond the broken block in the look direction (north here).
		run(dev, "/mine admin money Dev 1000");
		NetworkRegistry.sendToServer(dev, new MineMenuActionPayload("buy", "talrafen:stone_pickaxe"));
		NetworkRegistry.sendToServer(dev, new MineMenuActionPayload("buy", "talrafen:enchant_excavator"));
		// Handles the two queued server-bound payloads before the checks.
		NetworkRegistry.deliver();
		assertTrue(dev.getMainHandItem().is(Items.STONE_PICKAXE));
		assertTrue(profile.pickaxe().isEnchantActiveOnCurrentPickaxe("talrafen:enchant_excavator"));
		int before = dev.receivedMessages().size();
		BlockPos last = null;
		// 67 breaks in a row, one block below the surface on the row at mineMaxZ-10; i and x
		// advance together. With the earlier coal that is 68 blocks plus the Excavator's 9, more
		// than 64, so the backpack ends full at exactly 64.
		for (int i = 0, x = T1.mineMinX(); i < 67; i++, x++) {
			last = new BlockPos(x, MineLayout.SURFACE_Y - 1, T1.mineMaxZ() - 10);
			assertTrue(breakBlock(dev, last));
		}
		assertTrue(since(dev, before).contains("Excavator triggered: 9 blocks"), since(dev, before).toString());
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				// The 3x3 face in the x/y plane one block north of the last broken block is all
				// air.
				assertTrue(server.overworld().getBlockState(last.relative(Direction.NORTH).offset(dx, dy, 0)).isAir());
			}
		}
		assertTrue(since(dev, before).contains("Backpack full! Sell at the south rim to keep mining."));
		assertEquals(64, profile.backpackUsed());

		// One short of the reset target, so the next break crosses it; the message reports 5.0%.
		MineDepletionTracker.setBroken(1, MineDepletionTracker.resetTargetBlocks(1) - 1);
		before = dev.receivedMessages().size();
		assertTrue(breakBlock(dev, last.relative(Direction.SOUTH)));
		assertTrue(since(dev, before).contains("Mine reached 5.0% depletion and is auto-rebuilding."), since(dev, before).toString());
		assertTrue(WorldEditMineBuilder.isBuilding(1));
		// A block 20 north of the sell block cannot be broken while the tier rebuilds.
		assertFalse(breakBlock(dev, T1.sellPos().relative(Direction.NORTH, 20)), "no breaking while the tier rebuilds");
		for (int i = 0; i < 200 && !WorldEditMineBuilder.isReady(1); i++) {
			tick(1);
		}
		assertTrue(WorldEditMineBuilder.isReady(1));
		// The rebuild refilled the last block broken in the row.
		assertFalse(server.overworld().getBlockState(last).isAir());
		profile.clearBackpack();
	}

	@Test
	@Order(8)
	void inventoryGuardKeepsOnlyThePickaxeAndTorch() {
		ensureMinesBuilt();
		ServerLevel level = server.overworld();
		// A stray item, an armor piece and another hotbar slot are all undone within 10 ticks.
		dev.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
		dev.getInventory().armor.set(0, new ItemStack(Items.LEATHER));
		dev.getInventory().selected = 4;
		tick(10);
		assertTrue(dev.getInventory().getItem(5).isEmpty());
		assertTrue(dev.getInventory().armor.get(0).isEmpty());
		assertEquals(0, dev.getInventory().selected);

		// A diamond dropped at the player's feet is still in the world after a tick and never
		// reaches the inventory.
		ItemEntity diamond = new ItemEntity(level, dev.getX(), dev.getY(), dev.getZ(), new ItemStack(Items.DIAMOND));
		level.addFreshEntity(diamond);
		tick(1);
		assertFalse(diamond.isRemoved(), "no pickup");
		assertEquals(0, dev.getInventory().countItem(Items.DIAMOND));
		// Removed so it does not linger for later tests.
		diamond.discard();

		int entities = level.getAllEntities().size();
		// Dropping is refused, no new entity appears, and slot 0 still holds the pickaxe.
		assertFalse(dev.drop(true), "no toss");
		assertEquals(entities, level.getAllEntities().size());
		assertTrue(PickaxeItemService.isTycoonPickaxe(dev.getInventory().getItem(0)), "the pickaxe comes back");

		BlockPos rim = T1.sellPos().relative(Direction.EAST, 3);
		// Using a stone block on the rim is refused and nothing appears above it.
		dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.STONE));
		assertFalse(dev.gameMode.useItemOn(rim).consumesAction(), "no placing");
		assertTrue(level.getBlockState(rim.above()).isAir());
		tick(10);

		// Respawn returns a new player object; dev is reassigned so later tests act on the live
		// one.
		ServerPlayer respawned = server.getPlayerList().respawn(dev, false, Entity.RemovalReason.KILLED);
		assertTrue(PickaxeItemService.isTycoonPickaxe(respawned.getInventory().getItem(0)), "clone gets the pickaxe");
		assertTrue(respawned.getOffhandItem().is(Items.TORCH));
		dev = respawned;
	}

	@Test
	@Order(9)
	void hungerGuardKeepsTheFoodBarFull() {
		ensureMinesBuilt();
		// 6 is below full, so needsFood is true and one tick brings it back to 20; with the mod
		// disabled it stays at 6.
		dev.getFoodData().setFoodLevel(6);
		tick(1);
		assertEquals(20, dev.getFoodData().getFoodLevel());
		TalraFenConfig.setEnabled(false);
		try {
			dev.getFoodData().setFoodLevel(6);
			tick(1);
			assertEquals(6, dev.getFoodData().getFoodLevel());
		} finally {
			// Re-enabled and refilled in finally, so the next test starts as the earlier ones did.
			TalraFenConfig.setEnabled(true);
			dev.getFoodData().setFoodLevel(20);
		}
	}

	@Test
	@Order(10)
	void profilesAndPlotsAreSavedOnStopAndReadBackOnTheNextStart() throws Exception {
		ensureMinesBuilt();
		PrisonProfile profile = profile(dev);
		profile.clearBackpack();
		run(dev, "/mine admin money Dev 777");
		run(dev, "/mine admin ore Dev minecraft:raw_gold 5");
		long balance = profile.balance();
		// Adds 42 broken blocks to tier 2; the value is saved for comparison after the restart.
		MineDepletionTracker.recordBroken(2, 42);
		long brokenT2 = MineDepletionTracker.broken(2);
		// Stopping the server writes profiles and plot state to disk.
		server.stopServer();

		Path folder = server.getServerDirectory();
		Path data = folder.resolve("world").resolve("data");
		// The profiles file is gzip-compressed NBT; the checks use the first entry of the players
		// list under "data".
		CompoundTag profiles = NbtIo.readCompressed(data.resolve("talrafen_profiles.dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
		CompoundTag devEntry = profiles.getList("players", Tag.TAG_COMPOUND).getCompound(0);
		assertEquals(balance, devEntry.getLong("balance"));
		assertTrue(Files.exists(data.resolve("talrafen_mine_plots.dat")));

		// A fresh start: the in-memory profiles are gone, as in a new process, and the loader reads
		// the config again from its file, where /mine admin enable true left the flag.
		TalraFenServices.profiles().clear();
		TalraFenConfig.SPEC.load(folder.resolve("config").resolve("talrafen-common.toml"));
		assertTrue(TalraFenConfig.enabled());
		// A new server from the same folder replaces the static server, and dev is logged in again
		// as an operator.
		server = net.neoforged.fml.ModLoader.startServer(folder);
		server.getPlayerList().op(net.minecraft.server.players.PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		PrisonProfile loaded = profile(dev);
		assertEquals(balance, loaded.balance());
		assertEquals(5, loaded.backpackItems().get("minecraft:raw_gold"));
		assertEquals("talrafen:stone_pickaxe", loaded.pickaxe().pickaxeId());
		assertTrue(loaded.pickaxe().allEnchantLevels().containsKey("talrafen:enchant_excavator"));
		// Tier 2 is ready straight away and tier 1 is not building, so plot state was read back
		// rather than rebuilt; the tier-2 broken count survives as well.
		assertTrue(WorldEditMineBuilder.isReady(2), "plot state read back, no rebuild");
		assertFalse(WorldEditMineBuilder.isBuilding(1));
		assertEquals(brokenT2, MineDepletionTracker.broken(2));
	}
}
