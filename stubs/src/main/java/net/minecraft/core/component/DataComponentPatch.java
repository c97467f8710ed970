// Stand-in for Minecraft's DataComponentPatch: the components a stack sets or removes over its
// item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
	public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
	private final Map<DataComponentType<?>, Optional<?>> changes;

	DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
		this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
	}

	public static DataComponentPatch of(Map<DataComponentType<?>, Optional<?>> changes) {
		return changes.isEmpty() ? EMPTY : new DataComponentPatch(changes);
	}

	public Map<DataComponentType<?>, Optional<?>> entries() {
		return changes;
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}

	public int size() {
		return changes.size();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataComponentPatch other && other.changes.equals(changes);
	}

	@Override
	public int hashCode() {
		return changes.hashCode();
	}

	@Override
	public String toString() {
		return changes.toString();
	}
}
