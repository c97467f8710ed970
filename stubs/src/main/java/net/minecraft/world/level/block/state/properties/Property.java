// Stand-in for Minecraft's block state Property: a named property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Properties here are equal only when identical; Minecraft's compare name, value class and values.
 */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> valueClass;
	private final List<T> values;

	protected Property(String name, Class<T> valueClass, Collection<T> values) {
		this.name = name;
		this.valueClass = valueClass;
		this.values = List.copyOf(values);
	}

	public String getName() {
		return name;
	}

	public Class<T> getValueClass() {
		return valueClass;
	}

	public Collection<T> getPossibleValues() {
		return values;
	}

	public abstract String getName(T value);

	public Optional<T> getValue(String serialized) {
		return values.stream().filter(v -> getName(v).equals(serialized)).findFirst();
	}

	@Override
	public String toString() {
		return name;
	}
}
