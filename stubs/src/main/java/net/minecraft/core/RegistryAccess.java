// Stand-in for Minecraft's RegistryAccess: the server's registries, here the built-in ones.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
	RegistryAccess BUILT_IN = new RegistryAccess() {
	};

	@Override
	default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		return HolderLookup.BUILT_IN.lookupOrThrow(key);
	}
}
