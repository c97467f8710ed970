// Stand-in for Minecraft's DimensionDataStorage: loads each SavedData once from its .dat file
// (or creates it) and saves the dirty ones.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
	private final Map<String, SavedData> cache = new LinkedHashMap<>();
	private final Path dataFolder;
	private final HolderLookup.Provider registries;

	public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
		this.dataFolder = dataFolder;
		this.registries = registries;
	}

	private Path file(String name) {
		return dataFolder.resolve(name + ".dat");
	}

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
		SavedData data = cache.get(name);
		if (data == null && !cache.containsKey(name)) {
			data = read(factory, name);
			cache.put(name, data);
		}
		return (T) data;
	}

	public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
		T data = get(factory, name);
		if (data == null) {
			data = factory.constructor().get();
			set(name, data);
		}
		return data;
	}

	public void set(String name, SavedData data) {
		cache.put(name, data);
	}

	private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
		Path file = file(name);
		if (!Files.exists(file)) {
			return null;
		}
		try {
			CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
			// The factory's DataFixTypes is ignored, so old data is not upgraded as in Minecraft.
			return factory.deserializer().apply(root.getCompound("data"), registries);
		} catch (IOException e) {
			// Throws here; Minecraft logs the error and returns null, so computeIfAbsent then
			// builds fresh data.
			throw new UncheckedIOException("Could not load saved data " + file, e);
		}
	}

	public void save() {
		cache.forEach((name, data) -> {
			if (data != null) {
				data.save(file(name), registries);
			}
		});
	}

	public Path dataFolder() {
		return dataFolder;
	}
}
