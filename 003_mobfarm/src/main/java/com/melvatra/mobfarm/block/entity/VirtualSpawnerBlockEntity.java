/*
 * Block entity for a virtual spawner that produces mob drops without spawning mobs. It stores a
 * stack count, a bound mob id and a fractional production accumulator. On each server tick the
 * accumulator grows by count divided by the cycle length, and each whole unit rolls one drop into
 * a 27-slot output inventory. A BaseSpawner subclass holds SpawnData for display only: it follows
 * the bound mob, is saved in the same tag, and drives the client particles and spin. The bound mob
 * comes from the stored id first, with the spawner's SpawnData as a fallback.
 */
package com.melvatra.mobfarm.block.entity;

import com.melvatra.mobfarm.client.SpawnerPreviewEntity;
import com.melvatra.mobfarm.init.MobFarmBlockEntities;
import com.melvatra.mobfarm.inventory.OutputOnlyItemHandler;
import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;
import com.melvatra.mobfarm.production.MobProductionTables;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;
import com.mojang.datafixers.util.Either;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public final class VirtualSpawnerBlockEntity extends BlockEntity implements MenuProvider, Spawner {

	private static final String TAG_SPAWNER_COUNT = "SpawnerCount";
	private static final String TAG_BOUND_MOB = "BoundMob";
	private static final String TAG_PRODUCTION_ACC = "ProductionAccumulator";
	/** 旧セーブ互換のみ */
	private static final String TAG_LEGACY_SPAWNER_DATA = "SpawnerData";

	private static final int OUTPUT_SLOTS = 27;

	/**
	 * The block entity drives this through save/load, setEntityId and tickClientAnimation only,
	 * and never calls a spawning tick on it.
	 */
	private final DisplaySpawner spawner = new DisplaySpawner(this);

	/**
	 * Marking the block entity changed on each slot change makes inventory edits get saved.
	 */
	private final ItemStackHandler outputInventory = new ItemStackHandler(OUTPUT_SLOTS) {
		@Override
		protected void onContentsChanged(int slot) {
			VirtualSpawnerBlockEntity.this.setChanged();
		}
	};

	/**
	 * Handed out by getOutputHandler in place of the raw inventory. insertOutput writes to
	 * outputInventory directly.
	 */
	private final OutputOnlyItemHandler outputHandler = new OutputOnlyItemHandler(outputInventory);

	private int spawnerCount = 1;
	@Nullable
	private ResourceLocation boundMobId;
	/**
	 * After each production tick this stays below 1.0 and carries partial progress toward the next
	 * drop.
	 */
	private double productionAccumulator;

	/** サーバーの SpawnData に依存しないクライアント専用プレビュー */
	private final SpawnerPreviewEntity clientPreview = new SpawnerPreviewEntity();

	public VirtualSpawnerBlockEntity(BlockPos pos, BlockState state) {
		super(MobFarmBlockEntities.VIRTUAL_SPAWNER.get(), pos, state);
	}

	public IItemHandlerModifiable getOutputHandler() {
		return outputHandler;
	}

	public int getSpawnerCount() {
		return spawnerCount;
	}

	public void setSpawnerCount(int count) {
		// Zero or negative counts are raised to 1.
		this.spawnerCount = Math.max(1, count);
		setChanged();
	}

	/**
	 * A stored id that VirtualSpawnerStack cannot resolve falls through to the SpawnData lookup,
	 * as does a missing id.
	 */
	public Optional<EntityType<?>> getBoundMob() {
		if (boundMobId != null) {
			EntityType<?> type = VirtualSpawnerStack.readBoundMob(boundMobId);
			if (type != null) {
				return Optional.of(type);
			}
		}
		return readMobTypeFromDisplaySpawner();
	}

	/**
	 * Saves the spawner into a scratch tag and reads the entity id under SpawnData.entity. The
	 * result is empty with no level or no SpawnData compound.
	 */
	private Optional<EntityType<?>> readMobTypeFromDisplaySpawner() {
		if (level == null) {
			return Optional.empty();
		}
		CompoundTag tag = new CompoundTag();
		spawner.save(tag);
		if (!tag.contains("SpawnData", Tag.TAG_COMPOUND)) {
			return Optional.empty();
		}
		return EntityType.by(tag.getCompound("SpawnData").getCompound("entity"));
	}

	/**
	 * Only ever sets the id. An empty SpawnData leaves an existing id untouched.
	 */
	private void syncBoundMobIdFromSpawnerData() {
		readMobTypeFromDisplaySpawner().ifPresent(type -> boundMobId = EntityType.getKey(type));
	}

	public boolean isEmptyType() {
		return getBoundMob().isEmpty();
	}

	/**
	 * Null unbinds by clearing the id and preview and writing an empty SpawnData. Otherwise it
	 * sets both the id and the spawner entity. With no level yet, only the id changes.
	 */
	public void setBoundMob(@Nullable EntityType<?> entityType) {
		if (entityType == null) {
			boundMobId = null;
			clientPreview.clear();
			if (level != null) {
				spawner.clearSpawnVisual(level, worldPosition);
			}
		} else {
			boundMobId = EntityType.getKey(entityType);
			if (level != null) {
				spawner.setEntityId(entityType, level, level.getRandom(), worldPosition);
				refreshSpawnerDisplay();
			}
		}
		setChanged();
		syncToClient();
	}

	/** SpawnData を受理させる（存在しない Mob 等は null になり得る） */
	private void refreshSpawnerDisplay() {
		if (level == null) {
			return;
		}
		// Saving and reloading makes the spawner re-read its state from the SpawnData just
		// written.
		CompoundTag spawnerData = new CompoundTag();
		spawner.save(spawnerData);
		spawner.load(level, worldPosition, spawnerData);
	}

	private void syncToClient() {
		if (level != null) {
			BlockState state = getBlockState();
			// This block update is what sends getUpdatePacket and getUpdateTag to clients.
			level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
		}
	}

	public void loadFromItemStack(ItemStack stack) {
		spawnerCount = 1;
		// Count resets to 1 first. An item with no bound mob leaves the block unbound.
		VirtualSpawnerStack.getBoundMob(stack).ifPresentOrElse(this::setBoundMob, () -> setBoundMob(null));
	}

	public boolean tryMergeFromItem(ItemStack stack) {
		// Compares an item built from this block's current state with the given stack. On a match
		// the count grows by one, with no client sync.
		if (!VirtualSpawnerStack.canMerge(VirtualSpawnerStack.fromBlockEntity(this), stack)) {
			return false;
		}
		spawnerCount++;
		setChanged();
		return true;
	}

	public Component inspectText() {
		if (isEmptyType()) {
			return Component.translatable("block.mob_farm.virtual_spawner.inspect.empty", spawnerCount);
		}
		return Component.translatable(
				"block.mob_farm.virtual_spawner.inspect.bound",
				getBoundMob().map(type -> Component.translatable(type.getDescriptionId())).orElse(Component.literal("?")),
				spawnerCount);
	}

	public void openMenu(ServerPlayer player) {
		player.openMenu(this, worldPosition);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.mob_farm.virtual_spawner");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new VirtualSpawnerMenu(containerId, playerInventory, this);
	}

	public DisplaySpawner getDisplaySpawner() {
		return spawner;
	}

	@Nullable
	public Entity getRenderPreviewEntity(Level level) {
		if (level == null || !level.isClientSide()) {
			return null;
		}
		return getBoundMob().map(type -> clientPreview.resolve(level, type)).orElse(null);
	}

	public void clearRenderPreview() {
		clientPreview.clear();
	}

	public double getPreviewOSpin() {
		return spawner.previewOSpin();
	}

	public double getPreviewSpin() {
		return spawner.previewSpin();
	}

	/**
	 * Unlike setBoundMob, this neither pushes a block update nor touches the client preview.
	 */
	@Override
	public void setEntityId(EntityType<?> type, RandomSource random) {
		boundMobId = EntityType.getKey(type);
		spawner.setEntityId(type, level, random, worldPosition);
		setChanged();
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client receives count, accumulator, bound mob, output inventory and the spawner
		// fields.
		CompoundTag tag = saveCustomOnly(registries);
		// SpawnPotentials はクライアントへ送らない
		tag.remove("SpawnPotentials");
		return tag;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt(TAG_SPAWNER_COUNT, spawnerCount);
		tag.putDouble(TAG_PRODUCTION_ACC, productionAccumulator);
		if (boundMobId != null) {
			tag.putString(TAG_BOUND_MOB, boundMobId.toString());
		}
		tag.put("OutputInventory", outputInventory.serializeNBT(registries));
		// The spawner writes into the same top-level tag, which is why load passes the whole tag
		// to it.
		spawner.save(tag);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		spawnerCount = Math.max(1, tag.getInt(TAG_SPAWNER_COUNT));
		productionAccumulator = tag.getDouble(TAG_PRODUCTION_ACC);
		// tryParse yields null for a malformed string. The SpawnData sync below can then restore
		// the id.
		boundMobId = tag.contains(TAG_BOUND_MOB)
				? ResourceLocation.tryParse(tag.getString(TAG_BOUND_MOB))
				: null;
		if (tag.contains("OutputInventory")) {
			outputInventory.deserializeNBT(registries, tag.getCompound("OutputInventory"));
		}
		if (tag.contains(TAG_LEGACY_SPAWNER_DATA)) {
			spawner.load(level, worldPosition, tag.getCompound(TAG_LEGACY_SPAWNER_DATA));
		} else {
			spawner.load(level, worldPosition, tag);
		}
		// When SpawnData names a mob, it replaces the stored id. For example, SpawnData zombie
		// with BoundMob skeleton leaves the block bound to zombie.
		syncBoundMobIdFromSpawnerData();
		// Cleared so that a changed mob is not rendered with the previous preview entity.
		clearRenderPreview();
		// Skipped while level is still null, so the spawner display is only rebuilt for loads into
		// a placed block entity.
		if (level != null && boundMobId != null) {
			getBoundMob().ifPresent(type -> {
				spawner.setEntityId(type, level, level.getRandom(), worldPosition);
				refreshSpawnerDisplay();
			});
		}
	}

	public static void clientTick(Level level, BlockPos pos, BlockState state, VirtualSpawnerBlockEntity be) {
		be.spawner.tickClientAnimation(level, pos);
		Entity preview = be.getRenderPreviewEntity(level);
		if (preview != null) {
			// プレビューのアニメーションはゲーム時間から進める
			preview.tickCount = (int) (level.getGameTime() % Integer.MAX_VALUE);
		}
	}

	public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, VirtualSpawnerBlockEntity be) {
		be.tickProduction(level);
	}

	/**
	 * Example: with a 200-tick cycle and 3 stacked spawners, each tick adds 0.015. After 67 ticks
	 * the total reaches 1.005, so one drop is rolled and 0.005 carries over. With 400 spawners,
	 * 2.0 is added per tick, giving two rolls each tick.
	 */
	private void tickProduction(ServerLevel level) {
		Optional<EntityType<?>> mobOpt = getBoundMob();
		if (mobOpt.isEmpty() || spawnerCount <= 0) {
			return;
		}
		// Mobs that are not producible gain no progress at all.
		if (!MobProductionTables.isProducible(mobOpt.get())) {
			return;
		}
		int cycle = MobProductionTables.productionCycleTicks();
		productionAccumulator += (double) spawnerCount / cycle;
		while (productionAccumulator >= 1.0) {
			productionAccumulator -= 1.0;
			MobProductionTables.rollDrop(mobOpt.get(), level, worldPosition, level.getRandom())
					.ifPresent(this::insertOutput);
		}
	}

	private void insertOutput(ItemStack stack) {
		ItemStack remaining = stack;
		// Fills slots in order, with each slot taking what it can. Whatever is still left once
		// every slot refuses is dropped.
		for (int i = 0; i < outputInventory.getSlots(); i++) {
			remaining = outputInventory.insertItem(i, remaining, false);
			if (remaining.isEmpty()) {
				return;
			}
		}
	}

	private static final class DisplaySpawner extends BaseSpawner {

		private final VirtualSpawnerBlockEntity owner;
		private double previewSpin;
		private double previewOSpin;

		DisplaySpawner(VirtualSpawnerBlockEntity owner) {
			this.owner = owner;
		}

		@Override
		public void broadcastEvent(Level level, BlockPos pos, int id) {
			// Queues the block event against the vanilla spawner block, with the id BaseSpawner
			// passes and parameter 0.
			level.blockEvent(pos, Blocks.SPAWNER, id, 0);
		}

		@Override
		public void setNextSpawnData(@Nullable Level level, BlockPos pos, SpawnData nextSpawnData) {
			// Pushes the new SpawnData to clients with the no-rerender flag.
			super.setNextSpawnData(level, pos, nextSpawnData);
			if (level != null) {
				BlockState state = level.getBlockState(pos);
				level.sendBlockUpdated(pos, state, state, Block.UPDATE_INVISIBLE);
			}
		}

		@Override
		public Either<BlockEntity, Entity> getOwner() {
			return Either.left(owner);
		}

		/** Mob 未設定時に前の種類のプレビューを消す */
		void clearSpawnVisual(@Nullable Level level, BlockPos pos) {
			// An empty SpawnData carries no entity id, so the SpawnData lookup then reports no
			// mob.
			setNextSpawnData(level, pos, new SpawnData());
		}

		/** spawner 内部アニメ（パーティクルと回転） */
		void tickClientAnimation(Level level, BlockPos pos) {
			// With no bound mob the spin freezes and no particles appear.
			if (!owner.getBoundMob().isPresent()) {
				return;
			}
			// Beyond 16 blocks no particles spawn. Copying spin into oSpin stops interpolated
			// rotation.
			if (!level.hasNearbyAlivePlayer(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 16.0D)) {
				previewOSpin = previewSpin;
				return;
			}
			RandomSource rng = level.getRandom();
			double x = pos.getX() + rng.nextDouble();
			double y = pos.getY() + rng.nextDouble();
			double z = pos.getZ() + rng.nextDouble();
			level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0D, 0.0D, 0.0D);
			level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0D, 0.0D, 0.0D);
			previewOSpin = previewSpin;
			// Adds 6 degrees per animated tick, so one full turn takes 60 ticks. For example, 354
			// wraps to 0.
			previewSpin = (previewSpin + 6.0D) % 360.0D;
		}

		public double previewSpin() {
			return previewSpin;
		}

		public double previewOSpin() {
			return previewOSpin;
		}

		/**
		 * Left empty, so this spawner never spawns anything itself.
		 */
		public void serverTick(ServerLevel level, BlockPos pos) {
		}
	}


}
