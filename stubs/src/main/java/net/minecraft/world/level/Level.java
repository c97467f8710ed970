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

public abstract class Level extends AttachmentHolder {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

	public final boolean isClientSide;
	public final RandomSource random = RandomSource.create();
	private final ResourceKey<Level> dimension;
	private final Map<Long, BlockState> blocks = new HashMap<>();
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

	public long getDayTime() {
		return dayTime;
	}

	public int getMinBuildHeight() {
		return -64;
	}

	public int getMaxBuildHeight() {
		return 320;
	}

	public int getHeight() {
		return getMaxBuildHeight() - getMinBuildHeight();
	}

	public boolean isOutsideBuildHeight(BlockPos pos) {
		return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
	}

	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
	}

	public boolean isEmptyBlock(BlockPos pos) {
		return getBlockState(pos).isAir();
	}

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
			blocks.remove(key);
		} else {
			blocks.put(key, state);
		}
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
		return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos.asLong());
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		blockEntity.setLevel(this);
		blockEntity.clearRemoved();
		blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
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

	public void blockEntityChanged(BlockPos pos) {
	}

	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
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
