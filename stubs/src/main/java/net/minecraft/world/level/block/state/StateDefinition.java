// Stand-in for Minecraft's StateDefinition: the properties a block's states carry.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
	private final List<Property<?>> properties;
	private S any;

	StateDefinition(List<Property<?>> properties) {
		this.properties = Collections.unmodifiableList(properties);
	}

	/** The state with every property at its first value. */
	public S any() {
		// Null after create() with no factory; Minecraft's definition always holds a first state.
		return any;
	}

	public List<Property<?>> getProperties() {
		return properties;
	}

	public static class Builder<O, S> {
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder<O, S> add(Property<?>... added) {
			Collections.addAll(properties, added);
			return this;
		}

		public StateDefinition<O, S> create() {
			return new StateDefinition<>(new ArrayList<>(properties));
		}

		/** The definition, with its first state made by the factory from the owner and the first values. */
		public StateDefinition<O, S> create(O owner, java.util.function.BiFunction<O, java.util.Map<Property<?>, Comparable<?>>, S> factory) {
			StateDefinition<O, S> definition = create();
			java.util.Map<Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
			for (Property<?> property : properties) {
				values.put(property, property.getPossibleValues().iterator().next());
			}
			definition.any = factory.apply(owner, values);
			return definition;
		}
	}
}
