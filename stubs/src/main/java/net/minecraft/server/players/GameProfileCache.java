// Stand-in for Minecraft's GameProfileCache: the profiles of players seen by this server, in memory.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
	private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

	public void add(GameProfile profile) {
		byId.put(profile.getId(), profile);
	}

	public Optional<GameProfile> get(UUID id) {
		return Optional.ofNullable(byId.get(id));
	}
}
