// Stand-in for Minecraft's PlayerList: who is online, who is an operator, log-in and log-out.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final Set<UUID> ops = new HashSet<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	/** An offline-mode profile: the id follows from the name, as on an offline server. */
	public static GameProfile offlineProfile(String name) {
		return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
	}

	/** Logs a player in at the overworld spawn and fires the log-in event. */
	public ServerPlayer login(String name) {
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, offlineProfile(name));
		BlockPos spawn = level.getSharedSpawnPos();
		player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
		players.add(player);
		server.getProfileCache().add(player.getGameProfile());
		level.addFreshEntity(player);
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		return player;
	}

	/**
	 * Replaces the player by a new entity at the overworld spawn, as after death (keepInventory false:
	 * an empty inventory) or on leaving the End (true: the inventory moves over); fires the clone event.
	 */
	public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, net.minecraft.world.entity.Entity.RemovalReason reason) {
		player.setRemoved(reason);
		ServerLevel level = server.overworld();
		ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
		if (keepInventory) {
			for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
				fresh.getInventory().setItem(slot, player.getInventory().getItem(slot));
			}
		}
		// Always the overworld's shared spawn here, and no respawn event fires; Minecraft uses a
		// set bed or anchor respawn point and NeoForge fires PlayerRespawnEvent.
		BlockPos spawn = level.getSharedSpawnPos();
		fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
		players.set(players.indexOf(player), fresh);
		level.addFreshEntity(fresh);
		NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepInventory));
		return fresh;
	}

	public void remove(ServerPlayer player) {
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		player.level().onEntityRemoved(player);
		players.remove(player);
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : players) {
			if (player.getUUID().equals(id)) {
				return player;
			}
		}
		return null;
	}

	public ServerPlayer getPlayerByName(String name) {
		for (ServerPlayer player : players) {
			if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public void op(GameProfile profile) {
		ops.add(profile.getId());
	}

	public boolean isOp(GameProfile profile) {
		return ops.contains(profile.getId());
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		for (ServerPlayer player : players) {
			player.displayClientMessage(message, overlay);
		}
	}
}
