// Stand-in for Minecraft's MappedRegistry: a Registry kept in insertion order, with a default.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final ResourceLocation defaultId;
	private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
	private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
	private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
		this.key = key;
		this.defaultId = defaultId;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	@Override
	public synchronized T register(ResourceLocation id, T value) {
		if (byId.containsKey(id)) {
			throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
		}
		byId.put(id, value);
		// A value already registered under another id is re-keyed silently; Minecraft rejects
		// duplicate values and frozen registries.
		byValue.put(value, id);
		@SuppressWarnings({"unchecked", "rawtypes"})
		ResourceKey<T> entryKey = ResourceKey.create((ResourceKey) key, id);
		holders.put(id, new Holder.Reference<>(entryKey, value));
		return value;
	}

	@Override
	public T get(ResourceLocation id) {
		T value = id == null ? null : byId.get(id);
		return value != null || defaultId == null ? value : byId.get(defaultId);
	}

	@Override
	public ResourceLocation getKey(T value) {
		ResourceLocation id = byValue.get(value);
		return id != null || defaultId == null ? id : defaultId;
	}

	@Override
	public Optional<T> getOptional(ResourceLocation id) {
		return Optional.ofNullable(id == null ? null : byId.get(id));
	}

	@Override
	public boolean containsKey(ResourceLocation id) {
		return byId.containsKey(id);
	}

	@Override
	public Set<ResourceLocation> keySet() {
		return Collections.unmodifiableSet(byId.keySet());
	}

	@Override
	public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
		return Optional.ofNullable(holders.get(id));
	}

	@Override
	public Holder<T> wrapAsHolder(T value) {
		ResourceLocation id = byValue.get(value);
		return id == null ? Holder.direct(value) : holders.get(id);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableCollection(byId.values()).iterator();
	}
}
