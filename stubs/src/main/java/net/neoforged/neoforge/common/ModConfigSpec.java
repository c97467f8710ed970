// Stand-in for NeoForge's ModConfigSpec: a tree of typed values with defaults and validation,
// loaded in memory by the stand-in loader (no file); values throw when read before loading.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
	private final List<ConfigValue<?>> values;
	private boolean loaded;

	private ModConfigSpec(List<ConfigValue<?>> values) {
		this.values = values;
		for (ConfigValue<?> value : values) {
			value.spec = this;
		}
	}

	@Override
	public void load() {
		for (ConfigValue<?> value : values) {
			value.reset();
		}
		loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	public void save() {
	}

	public List<ConfigValue<?>> values() {
		return values;
	}

	public static class Builder {
		private final List<String> path = new ArrayList<>();
		private final List<ConfigValue<?>> values = new ArrayList<>();

		public Builder comment(String... comment) {
			return this;
		}

		public Builder translation(String key) {
			return this;
		}

		public Builder push(String name) {
			path.add(name);
			return this;
		}

		public Builder push(List<String> names) {
			path.addAll(names);
			return this;
		}

		public Builder pop() {
			return pop(1);
		}

		public Builder pop(int count) {
			for (int i = 0; i < count; i++) {
				path.remove(path.size() - 1);
			}
			return this;
		}

		private <V extends ConfigValue<?>> V add(V value) {
			values.add(value);
			return value;
		}

		private List<String> pathOf(List<String> names) {
			List<String> full = new ArrayList<>(path);
			full.addAll(names);
			return full;
		}

		public <T> ConfigValue<T> define(String name, T defaultValue) {
			return add(new ConfigValue<>(pathOf(List.of(name)), () -> defaultValue, v -> v != null && defaultValue.getClass().isInstance(v)));
		}

		public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
			return add(new ConfigValue<>(pathOf(List.of(name)), () -> defaultValue, validator));
		}

		public BooleanValue define(String name, boolean defaultValue) {
			return add(new BooleanValue(pathOf(List.of(name)), defaultValue));
		}

		public IntValue defineInRange(String name, int defaultValue, int min, int max) {
			return add(new IntValue(pathOf(List.of(name)), defaultValue, min, max));
		}

		public LongValue defineInRange(String name, long defaultValue, long min, long max) {
			return add(new LongValue(pathOf(List.of(name)), defaultValue, min, max));
		}

		public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
			return add(new DoubleValue(pathOf(List.of(name)), defaultValue, min, max));
		}

		public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
			return add(new EnumValue<>(pathOf(List.of(name)), defaultValue));
		}

		public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
			return defineListAllowEmpty(List.of(name), () -> defaultValue, elementValidator);
		}

		public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> names, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
			return add(new ConfigValue<>(pathOf(names), defaultSupplier,
					v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(new ArrayList<>(values));
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final List<String> path;
		private final Supplier<T> defaultSupplier;
		private final Predicate<Object> validator;
		private ModConfigSpec spec;
		private T value;

		ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
			this.path = List.copyOf(path);
			this.defaultSupplier = defaultSupplier;
			this.validator = validator;
		}

		public List<String> getPath() {
			return path;
		}

		@Override
		public T get() {
			if (spec == null || !spec.loaded) {
				throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
			}
			return value;
		}

		public T getDefault() {
			return defaultSupplier.get();
		}

		/** Sets the value; one the spec would not accept falls back to the default, as a corrected file would. */
		public void set(T newValue) {
			value = validator.test(newValue) ? correct(newValue) : getDefault();
		}

		T correct(T newValue) {
			return newValue;
		}

		public void save() {
			if (spec != null) {
				spec.save();
			}
		}

		void reset() {
			value = getDefault();
		}

		@Override
		public String toString() {
			return String.join(".", path) + "=" + value;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(List<String> path, boolean defaultValue) {
			super(path, () -> defaultValue, Objects::nonNull);
		}

		public boolean getAsBoolean() {
			return get();
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(List<String> path, int defaultValue, int min, int max) {
			super(path, () -> defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
		}

		public int getAsInt() {
			return get();
		}
	}

	public static class LongValue extends ConfigValue<Long> {
		LongValue(List<String> path, long defaultValue, long min, long max) {
			super(path, () -> defaultValue, v -> v instanceof Long l && l >= min && l <= max);
		}

		public long getAsLong() {
			return get();
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(List<String> path, double defaultValue, double min, double max) {
			super(path, () -> defaultValue, v -> v instanceof Double d && d >= min && d <= max);
		}

		public double getAsDouble() {
			return get();
		}
	}

	public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
		EnumValue(List<String> path, E defaultValue) {
			super(path, () -> defaultValue, Objects::nonNull);
		}
	}
}
