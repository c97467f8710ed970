// Stand-in for Minecraft's Level: block states, block entities and entities kept in maps, with
// game time and a profiler; no chunks, light or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Keeps non-air states in 4096-slot arrays per section and block entities under packed positions,
 * swapping or creating the block entity as setBlock changes the block.
 */
public abstract class Level extends AttachmentHolder implements LevelReader {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

	public final boolean isClientSide;
	public final RandomSource random = RandomSource.create();
	private final ResourceKey<Level> dimension;
	/** Block states by 16x16x16 section (null entries are air), so large builds stay compact. */
	private final Map<Long, BlockState[]> sections = new HashMap<>();
	private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final Map<Integer, Entity> entities = new LinkedHashMap<>();
	private final ProfilerFiller profiler = new ProfilerFiller();
	protected long gameTime;
	protected long dayTime;

	protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
		this.dimension = dimension;
		this.isClientSide = isClientSide;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public boolean isClientSide() {
		return isClientSide;
	}

	public MinecraftServer getServer() {
		return null;
	}

	public RegistryAccess registryAccess() {
		return RegistryAccess.BUILT_IN;
	}

	public RandomSource getRandom() {
		return random;
	}

	public ProfilerFiller getProfiler() {
		return profiler;
	}

	public long getGameTime() {
		return gameTime;
	}

	public int getMinBuildHeight() {
		// Fixed for every dimension, while in Minecraft the nether and end start at 0 and stop at
		// 256.
		return -64;
	}

	public int getMaxBuildHeight() {
		return 320;
	}

	public int getHeight() {
		return getMaxBuildHeight() - getMinBuildHeight();
	}

	/** Every position inside the build height counts as loaded: the stand-in keeps the whole level. */
	public boolean isLoaded(BlockPos pos) {
		return !isOutsideBuildHeight(pos);
	}

	public boolean isOutsideBuildHeight(BlockPos pos) {
		return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
	}

	public BlockState getBlockState(BlockPos pos) {
		BlockState[] section = sections.get(sectionKey(pos));
		BlockState state = section == null ? null : section[indexInSection(pos)];
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	private static long sectionKey(BlockPos pos) {
		return net.minecraft.core.SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
	}

	private static int indexInSection(BlockPos pos) {
		return (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15;
	}

	/** The y just above the highest non-air block of the column (the minimum height if none). */
	public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
		// The heightmap type is ignored: any non-air block counts, fluids and torches too, where
		// Minecraft's types each skip some blocks.
		for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
			if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
				return y + 1;
			}
		}
		return getMinBuildHeight();
	}

	public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
		return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
	}

	/**
	 * The flags are ignored and the new state's onPlace is never called, so no neighbour updates,
	 * light or placement effects happen as they do in Minecraft.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (isOutsideBuildHeight(pos)) {
			return false;
		}
		long key = pos.asLong();
		BlockState old = getBlockState(pos);
		if (old.equals(state)) {
			return false;
		}
		if (state.isAir()) {
			sections.get(sectionKey(pos))[indexInSection(pos)] = null;
		} else {
			sections.computeIfAbsent(sectionKey(pos), k -> new BlockState[4096])[indexInSection(pos)] = state;
		}
		old.onRemove(this, pos, state, false);
		BlockEntity existing = blockEntities.get(key);
		if (existing != null && old.getBlock() != state.getBlock()) {
			existing.setRemoved();
			blockEntities.remove(key);
			existing = null;
		}
		if (existing != null) {
			existing.setBlockState(state);
		} else if (state.getBlock() instanceof EntityBlock entityBlock) {
			BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
			if (created != null) {
				setBlockEntity(created);
			}
		}
		return true;
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, 3);
	}

	public boolean removeBlock(BlockPos pos, boolean moving) {
		// Always air, dropping the moving flag, where Minecraft leaves a waterlogged block's
		// water.
		return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos.asLong());
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		blockEntity.setLevel(this);
		blockEntity.clearRemoved();
		blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
		blockEntity.onLoad();
	}

	public void removeBlockEntity(BlockPos pos) {
		BlockEntity removed = blockEntities.remove(pos.asLong());
		if (removed != null) {
			removed.setRemoved();
		}
	}

	public Collection<BlockEntity> blockEntities() {
		return new ArrayList<>(blockEntities.values());
	}

	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	/** A block event (a spawner's or a chest lid's) for clients; nothing shows it here. */
	public void blockEvent(BlockPos pos, net.minecraft.world.level.block.Block block, int id, int param) {
	}

	public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	public void gameEvent(Entity source, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {
	}

	/** Whether a living player who is not a spectator is within the range of the point. */
	public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
		for (Player player : players()) {
			// A negative range squares to a positive one here, where Minecraft takes it as no
			// limit.
			if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(x, y, z) < range * range) {
				return true;
			}
		}
		return false;
	}

	/** The block capability at the position for the context (a side), or null. */
	public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
		return capability.getCapability(this, pos, null, null, context);
	}

	/** NeoForge: drops cached capabilities at a position; the stand-in caches none. */
	public void invalidateCapabilities(BlockPos pos) {
	}

	public boolean addFreshEntity(Entity entity) {
		entity.setLevel(this);
		entities.put(entity.getId(), entity);
		return true;
	}

	public void onEntityRemoved(Entity entity) {
		entities.remove(entity.getId());
	}

	public Entity getEntity(int id) {
		return entities.get(id);
	}

	public List<Entity> getAllEntities() {
		return new ArrayList<>(entities.values());
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, entity -> true);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (Entity entity : getAllEntities()) {
			if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	public abstract List<? extends Player> players();

	public Player getNearestPlayer(Entity entity, double distance) {
		Player nearest = null;
		double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
		// Spectators count here; Minecraft skips them in this call.
		for (Player player : players()) {
			double d = player.distanceToSqr(entity);
			if (d < best) {
				best = d;
				nearest = player;
			}
		}
		return nearest;
	}

	/** True when no block in the box is solid (neither air nor fluid). */
	public boolean noCollision(Entity entity, AABB box) {
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
					BlockState state = getBlockState(new BlockPos(x, y, z));
					// Torches and fire block here and entities never do, unlike Minecraft, which
					// checks collision shapes and entities.
					if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** One tick of every block entity whose block gives a ticker for this side. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void tickBlockEntities() {
		for (BlockEntity blockEntity : blockEntities()) {
			if (blockEntity.isRemoved() || !(blockEntity.getBlockState().getBlock() instanceof EntityBlock block)) {
				continue;
			}
			BlockEntityTicker ticker = block.getTicker(this, blockEntity.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType) blockEntity.getType());
			if (ticker != null) {
				ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
			}
		}
	}

	/** One tick of every entity that is still in the level. */
	protected void tickEntities() {
		for (Entity entity : getAllEntities()) {
			if (!entity.isRemoved()) {
				entity.tick();
			}
		}
	}
}
