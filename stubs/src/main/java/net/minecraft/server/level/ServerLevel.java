// Stand-in for Minecraft's ServerLevel: one dimension of the stand-in server, ticking its
// entities and block entities, letting players pick up touched items, and holding saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage;
	private BlockPos spawnPos = new BlockPos(0, 64, 0);
	private float spawnAngle;
	private final java.util.Set<Long> forcedChunks = new java.util.LinkedHashSet<>();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
		super(dimension, false);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	public DimensionDataStorage getDataStorage() {
		return dataStorage;
	}

	@Override
	public List<ServerPlayer> players() {
		List<ServerPlayer> players = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.level() == this) {
				players.add(player);
			}
		}
		return players;
	}

	public BlockPos getSharedSpawnPos() {
		return spawnPos;
	}

	public void setDefaultSpawnPos(BlockPos pos, float angle) {
		this.spawnPos = pos.immutable();
		this.spawnAngle = angle;
	}

	/** Keeps the chunk loaded (true) or lets it go (false); returns whether that changed anything. */
	public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
		long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
		return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
	}

	/** The forced chunks, as ChunkPos longs. */
	public java.util.Set<Long> getForcedChunks() {
		return java.util.Collections.unmodifiableSet(forcedChunks);
	}

	/** One game tick: level tick events around entity, pick-up and block entity ticks. */
	public void tick(BooleanSupplier hasTimeLeft) {
		NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
		gameTime++;
		// Day time advances every tick here, whatever the daylight-cycle game rule says.
		dayTime++;
		tickEntities();
		for (ServerPlayer player : players()) {
			for (ItemEntity item : getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(1.0, 0.5, 1.0))) {
				if (!item.isRemoved()) {
					item.playerTouch(player);
				}
			}
		}
		tickBlockEntities();
		NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
	}

	@Override
	protected void tickEntities() {
		for (Entity entity : getAllEntities()) {
			if (!entity.isRemoved() && !(entity instanceof ServerPlayer)) {
				entity.tick();
			}
		}
	}

	public void save() {
		dataStorage.save();
	}
}
