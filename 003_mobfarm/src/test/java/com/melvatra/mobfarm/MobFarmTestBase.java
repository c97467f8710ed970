/*
 * Starts the mod and a server once per JVM for all mob farm tests, logs in the operator Dev and
 * joins the client to that world. Its helpers act the way that player would. After each test,
 * cleanUp undoes what the test may leave behind: open screens and menus, the inventory, creative
 * building, entities other than players, placed block entities and any written drop config.
 */
package com.melvatra.mobfarm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;
import com.melvatra.mobfarm.config.MobDropRegistry;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** The mod started once per JVM as the loader starts it, with a server and the player Dev. */
abstract class MobFarmTestBase {
	static Path folder;
	static MinecraftServer server;
	static ServerPlayer dev;

	@BeforeAll
	static void start() throws IOException {
		// The static server stays up across test classes, so later @BeforeAll calls return at
		// once.
		if (server != null) {
			return;
		}
		folder = Files.createTempDirectory("mobfarm");
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		Minecraft.getInstance().joinWorld(server, dev);
	}

	@AfterEach
	void cleanUp() throws IOException {
		if (Minecraft.getInstance().screen != null) {
			Minecraft.getInstance().screen.onClose();
		}
		dev.closeContainer();
		dev.getInventory().clearContent();
		dev.getAbilities().instabuild = false;
		// Players are kept so that Dev stays logged in.
		level().getAllEntities().stream().filter(e -> !(e instanceof ServerPlayer)).forEach(e -> e.discard());
		level().blockEntities().forEach(be -> level().removeBlock(be.getBlockPos(), false));
		// Deleting the file and reloading drops the config a test wrote, so the next test reads
		// whatever a missing file yields.
		Files.deleteIfExists(dropConfig());
		MobDropRegistry.reload();
	}

	static ServerLevel level() {
		return server.overworld();
	}

	static Path dropConfig() {
		return FMLPaths.CONFIGDIR.get().resolve("mob_farm").resolve("mob_drops.json");
	}

	/** Replaces the drop config, as a server owner edits it, and reloads it. */
	static void writeDropConfig(String json) {
		try {
			Files.writeString(dropConfig(), json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The reload makes the new file take effect before the caller's next step.
		MobDropRegistry.reload();
	}

	static void hold(ItemStack stack) {
		dev.setItemInHand(InteractionHand.MAIN_HAND, stack);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			// Each call advances the server by one tick, the unit that production cycles are
			// counted in.
			server.tickServer();
		}
	}

	/** Places a bound spawner of the type the way a player does and returns the farm. */
	static VirtualSpawnerBlockEntity placeFarm(BlockPos pos, EntityType<?> type) {
		hold(VirtualSpawnerStack.createTyped(type));
		dev.gameMode.useItemOn(pos);
		// The cast gives null if placing left no block entity at the position.
		return (VirtualSpawnerBlockEntity) level().getBlockEntity(pos);
	}

	static List<String> messagesDuring(Runnable action) {
		// Only messages received after this index are returned, as plain strings.
		int before = dev.receivedMessages().size();
		action.run();
		List<Component> all = dev.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).toList();
	}
}
