// Stand-in for Minecraft's HolderLookup: access to registries by key, as item and component
// (de)serialisation asks for it.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
	interface Provider {
		<T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

		default <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
			// An unknown registry throws through lookupOrThrow, where Minecraft's lookup gives an
			// empty Optional.
			return Optional.of(lookupOrThrow(key));
		}
	}

	final class RegistryLookup<T> {
		private final Registry<T> registry;

		public RegistryLookup(Registry<T> registry) {
			this.registry = registry;
		}

		public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
			return registry.getHolder(key.location());
		}

		public Registry<T> registry() {
			return registry;
		}

		/** Every entry of the registry, as references, in id order. */
		public java.util.stream.Stream<Holder.Reference<T>> listElements() {
			return registry.keySet().stream().sorted().map(id -> registry.getHolder(id).orElseThrow());
		}
	}

	/** The lookup over the built-in registries that the stand-in server and client hand out. */
	Provider BUILT_IN = new Provider() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
			Registry<T> registry = (Registry<T>) BuiltInRegistries.byKey(key);
			if (registry == null) {
				throw new IllegalStateException("Missing registry " + key.location());
			}
			return new RegistryLookup<>(registry);
		}
	};
}
