package com.talrafen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;

/**
 * The mod started as the example host starts it, shared by every test class of this module:
 * ModLoader.start runs once per JVM. The operator Dev is logged in and TalraFen is enabled.
 */
public abstract class TalraFenTestBase {
	protected static MinecraftServer server;
	protected static ServerPlayer dev;

	@BeforeAll
	static void startOnce() throws Exception {
		// The static fields outlive a single test class, so only the first class in the JVM starts
		// the mod and later classes reuse that server and Dev.
		if (server != null) {
			return;
		}
		Path folder = Files.createTempDirectory("talrafen");
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		// Dev is made an operator before logging in, so Dev runs the admin commands here and in
		// subclasses as an operator.
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		run(dev, "/mine admin enable true");
	}

	/** Runs a command as the player; returns the messages it got meanwhile. */
	protected static List<String> run(ServerPlayer player, String command) {
		// Counting first means the result holds only what this command produced, not messages left
		// over from earlier commands.
		int before = player.receivedMessages().size();
		server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), command);
		// The payloads it sent are handled before the next step, as the example host delivers them after each line.
		NetworkRegistry.deliver();
		List<Component> all = player.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).collect(Collectors.toList());
	}
}
