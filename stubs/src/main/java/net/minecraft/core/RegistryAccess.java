// Stand-in for Minecraft's RegistryAccess: the server's registries, here the built-in ones.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
	RegistryAccess BUILT_IN = new RegistryAccess() {
	};

	@Override
	default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		return HolderLookup.BUILT_IN.lookupOrThrow(key);
	}

	@SuppressWarnings("unchecked")
	default <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		return (Registry<T>) Optional.ofNullable(BuiltInRegistries.byKey(key)).orElseThrow();
	}
}
