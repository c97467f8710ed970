/*
 * Starts the mod on a server once per JVM with an operator Dev and a plain player Guest. Tests use
 * it to run commands as a player and read back the chat lines those commands caused. The metrics
 * writer stores JSON event lines under advanced_server_metrics/events in the server folder. events
 * reads them, and awaitEvents polls them because the writer appends on its own thread. The server
 * config spec is reloaded after every test.
 */
package com.rensalin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensalin.config.AsmServerConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** The mod started once per JVM as the loader starts it, on a stand-in server with Dev (operator) and Guest. */
abstract class AsmTestBase {
	static Path folder;
	static MinecraftServer server;
	static ServerPlayer dev;
	static ServerPlayer guest;

	@BeforeAll
	static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		folder = Files.createTempDirectory("rensalin");
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		dev = server.getPlayerList().login("Dev");
		guest = server.getPlayerList().login("Guest");
	}

	@AfterEach
	void restoreConfig() {
		// Reloading the spec discards config values a test changed.
		AsmServerConfig.SPEC.load();
	}

	static Path metricsDir(Path serverFolder) {
		return serverFolder.resolve("advanced_server_metrics");
	}

	static List<String> run(CommandSourceStack source, ServerPlayer player, String command) {
		// The message count before the command marks where this command's replies begin.
		int before = player.receivedMessages().size();
		server.getCommands().performPrefixedCommand(source, command);
		// The payloads it sent are handled before the next step, as the example host delivers them after each line.
		NetworkRegistry.deliver();
		List<Component> all = player.receivedMessages();
		return all.subList(before, all.size()).stream().map(Component::getString).collect(Collectors.toList());
	}

	static List<String> run(ServerPlayer player, String command) {
		// Runs the command as the player and collects that player's replies.
		return run(CommandSourceStack.forPlayer(player), player, command);
	}

	static JsonObject readJson(Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	/** Every event line written so far under the server folder. */
	static List<JsonObject> events(Path serverFolder) {
		List<JsonObject> out = new ArrayList<>();
		Path dir = metricsDir(serverFolder).resolve("events");
		// Until the writer has made the directory there are no events, so an empty list is
		// returned.
		if (!Files.isDirectory(dir)) {
			return out;
		}
		try (Stream<Path> files = Files.list(dir)) {
			// Files are read in sorted name order, blank lines are skipped, and every other line
			// must hold one JSON object.
			for (Path f : files.sorted().toList()) {
				for (String line : Files.readAllLines(f)) {
					if (!line.isBlank()) {
						out.add(JsonParser.parseString(line).getAsJsonObject());
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	/** The writer appends on its own thread: waits until the written events satisfy the condition. */
	static List<JsonObject> awaitEvents(Predicate<List<JsonObject>> until) throws InterruptedException {
		return awaitEvents(folder, until);
	}

	static List<JsonObject> awaitEvents(Path serverFolder, Predicate<List<JsonObject>> until) throws InterruptedException {
		// 200 tries 25 ms apart give the writer about five seconds, after which the test fails and
		// lists everything written so far.
		for (int i = 0; i < 200; i++) {
			List<JsonObject> now = events(serverFolder);
			if (until.test(now)) {
				return now;
			}
			Thread.sleep(25);
		}
		fail("Events never matched; written: " + events(serverFolder));
		// fail throws, so this return is never reached.
		return null;
	}

	static List<JsonObject> ofType(List<JsonObject> events, String type) {
		return events.stream().filter(e -> e.get("type").getAsString().equals(type)).toList();
	}

	static boolean has(List<JsonObject> events, String type, String key, String value) {
		// An event matches only when it has the key and that value, read as a string, equals the
		// given one.
		return ofType(events, type).stream().anyMatch(e -> e.has(key) && e.get(key).getAsString().equals(value));
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			server.tickServer();
		}
	}
}
