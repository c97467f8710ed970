// Stand-in for Minecraft's MinecraftServer: a server in this process over a server folder (the
// world in <folder>/world), with the three vanilla dimensions, the player list and the command
// dispatcher; start, tick and stop fire the NeoForge server events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
	public static final int OP_PERMISSION_LEVEL = 4;
	private final Path serverDirectory;
	private final Path worldDirectory;
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList = new PlayerList(this);
	private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();
	private Commands commands;
	private int tickCount;
	private boolean running;

	public MinecraftServer(Path serverDirectory) {
		this.serverDirectory = serverDirectory;
		this.worldDirectory = serverDirectory.resolve("world");
	}

	/** Creates the levels and fires about-to-start, command registration, starting and started. */
	public void start() {
		NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
		levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDirectory.resolve("data")));
		levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDirectory.resolve("DIM-1").resolve("data")));
		levels.put(Level.END, new ServerLevel(this, Level.END, worldDirectory.resolve("DIM1").resolve("data")));
		commands = new Commands(Commands.CommandSelection.INTEGRATED);
		running = true;
		NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
	}

	/** One server tick: the payloads that wait, then the tick events around each level's tick and each player's tick. */
	public void tickServer() {
		net.neoforged.neoforge.network.NetworkRegistry.deliver();
		tickCount++;
		// hasTimeLeft is always true here, where Minecraft's reports whether the tick still has
		// time left.
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
		for (ServerLevel level : getAllLevels()) {
			level.tick(() -> true);
		}
		for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
			player.tick();
		}
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
	}

	/** Fires stopping, logs everyone out, saves the levels' data and fires stopped. */
	public void stopServer() {
		if (!running) {
			return;
		}
		NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
		for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
			playerList.remove(player);
		}
		saveAllChunks();
		running = false;
		NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
	}

	public void saveAllChunks() {
		for (ServerLevel level : getAllLevels()) {
			level.save();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public Commands getCommands() {
		return commands;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	/** Profiles of the players who logged in to this server. */
	public net.minecraft.server.players.GameProfileCache getProfileCache() {
		return profileCache;
	}

	public int getTickCount() {
		return tickCount;
	}

	public ServerLevel overworld() {
		return levels.get(Level.OVERWORLD);
	}

	public ServerLevel getLevel(ResourceKey<Level> key) {
		return levels.get(key);
	}

	public Iterable<ServerLevel> getAllLevels() {
		return new ArrayList<>(levels.values());
	}

	public Set<ResourceKey<Level>> levelKeys() {
		return levels.keySet();
	}

	/**
	 * Always the built-in registries here, not a server's own loaded registries as in Minecraft.
	 */
	public RegistryAccess registryAccess() {
		return RegistryAccess.BUILT_IN;
	}

	public Path getServerDirectory() {
		return serverDirectory;
	}

	public Path getWorldPath(LevelResource resource) {
		return worldDirectory.resolve(resource.id()).normalize();
	}

	/**
	 * Runs the task at once on the calling thread, where Minecraft queues it for the server thread
	 * when called from another one.
	 */
	public void execute(Runnable task) {
		task.run();
	}

	/** 4 for an operator, 0 for anyone else. */
	public int getProfilePermissions(GameProfile profile) {
		return playerList.isOp(profile) ? OP_PERMISSION_LEVEL : 0;
	}

	/** The console's source: permission 4, feedback printed to standard output. */
	public CommandSourceStack createCommandSourceStack() {
		ServerLevel overworld = overworld();
		// Placed at the origin, where Minecraft puts the console at the overworld spawn.
		return new CommandSourceStack(this, Vec3.ZERO, overworld, OP_PERMISSION_LEVEL, "Server", Component.literal("Server"), this, null);
	}

	@Override
	public void sendSystemMessage(Component message) {
		System.out.println(message.getString());
	}

	public List<ServerPlayer> getPlayers() {
		return playerList.getPlayers();
	}
}
