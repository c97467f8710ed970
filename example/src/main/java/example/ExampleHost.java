package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The host's part and no more: starts every mod through the stand-in loader, starts a server on
 * a world folder (argument, default run/), logs in the operator Dev and reads lines from standard
 * input until end of input or {@code stop}.
 */
public final class ExampleHost {
	private final MinecraftServer server;
	private final Map<String, ServerPlayer> players = new HashMap<>();

	private ExampleHost(Path folder) {
		ModLoader.start(Dist.CLIENT, folder);
		server = ModLoader.startServer(folder);
		server.getPlayerList().op(PlayerList.offlineProfile("Dev"));
		join("Dev");
	}

	public static void main(String[] args) throws IOException {
		ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
			if (!line.isBlank()) {
				System.out.println("> " + line.trim());
				host.run(host.players.get("Dev"), line.trim());
			}
		}
		host.server.stopServer();
	}

	private void join(String name) {
		players.put(name, server.getPlayerList().login(name));
	}

	private void run(ServerPlayer actor, String line) {
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "join" -> join(rest);
			case "as" -> run(players.get(rest.split(" ", 2)[0]), rest.split(" ", 2)[1]);
			case "tick" -> {
				for (int i = 0, n = rest.isEmpty() ? 1 : Integer.parseInt(rest); i < n; i++) {
					server.tickServer();
				}
			}
			default -> {
				if (line.startsWith("/")) {
					server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(actor), line);
				} else {
					System.out.println("Unknown action: " + line);
				}
			}
		}
	}
}
