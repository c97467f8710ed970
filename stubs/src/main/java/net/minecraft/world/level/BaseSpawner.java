// Stand-in for Minecraft's BaseSpawner: a spawner's next spawn data, saved as "SpawnData" with
// its "entity" tag; nothing spawns here.
package net.minecraft.world.level;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Load and save handle only the SpawnData entity tag, leaving out the delays, counts and ranges
 * Minecraft's spawner also saves and loads.
 */
public abstract class BaseSpawner {
	private SpawnData nextSpawnData;

	public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
		if (nextSpawnData == null) {
			setNextSpawnData(level, pos, new SpawnData());
		}
		nextSpawnData.getEntityToSpawn().putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
	}

	public void setNextSpawnData(Level level, BlockPos pos, SpawnData nextSpawnData) {
		this.nextSpawnData = nextSpawnData;
	}

	public abstract void broadcastEvent(Level level, BlockPos pos, int id);

	public Either<BlockEntity, Entity> getOwner() {
		return null;
	}

	public void load(Level level, BlockPos pos, CompoundTag tag) {
		if (tag.contains("SpawnData", Tag.TAG_COMPOUND)) {
			setNextSpawnData(level, pos, new SpawnData(tag.getCompound("SpawnData").getCompound("entity").copy()));
		}
	}

	public CompoundTag save(CompoundTag tag) {
		if (nextSpawnData != null) {
			CompoundTag data = new CompoundTag();
			data.put("entity", nextSpawnData.getEntityToSpawn().copy());
			tag.put("SpawnData", data);
		}
		return tag;
	}
}
