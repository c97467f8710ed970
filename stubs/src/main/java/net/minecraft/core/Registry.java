// Stand-in for Minecraft's Registry: named entries of one kind, looked up by id both ways.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
	ResourceKey<? extends Registry<T>> key();

	/** The entry of that id, or the registry's default (air for items and blocks), else null. */
	T get(ResourceLocation id);

	ResourceLocation getKey(T value);

	Optional<T> getOptional(ResourceLocation id);

	boolean containsKey(ResourceLocation id);

	Set<ResourceLocation> keySet();

	Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

	Holder<T> wrapAsHolder(T value);

	T register(ResourceLocation id, T value);

	default HolderLookup.RegistryLookup<T> asLookup() {
		return new HolderLookup.RegistryLookup<>(this);
	}
}
