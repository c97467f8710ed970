// Stand-in for Minecraft's SpawnData: the entity (as NBT with its "id") a spawner spawns next.
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

public class SpawnData {
	private final CompoundTag entityToSpawn;

	public SpawnData() {
		this(new CompoundTag());
	}

	public SpawnData(CompoundTag entityToSpawn) {
		this.entityToSpawn = entityToSpawn;
	}

	public CompoundTag getEntityToSpawn() {
		return entityToSpawn;
	}
}
