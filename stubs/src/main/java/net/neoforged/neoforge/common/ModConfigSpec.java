// Stand-in for NeoForge's ModConfigSpec: a tree of typed values with defaults and validation,
// loaded by the stand-in loader from its TOML file through night-config (the file is written with
// the current values and comments); values throw when read before loading.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
	private final List<ConfigValue<?>> values;
	private final Map<List<String>, String> sectionComments;
	private boolean loaded;
	private Path file;

	private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
		this.values = values;
		this.sectionComments = sectionComments;
		for (ConfigValue<?> value : values) {
			value.spec = this;
		}
	}

	@Override
	public void load(Path file) {
		this.file = file;
		load();
	}

	/** Reads the file over the defaults (a value the spec rejects falls back to its default) and writes it back whole. */
	public void load() {
		CommentedConfig read = file != null && Files.exists(file) ? TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR) : null;
		for (ConfigValue<?> value : values) {
			value.reset();
			Object raw = read == null ? null : read.get(value.path);
			if (raw != null) {
				value.read(raw);
			}
		}
		loaded = true;
		save();
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	/** Writes the current values, with their comments, to the file. */
	public void save() {
		if (file == null || !loaded) {
			return;
		}
		CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
		for (ConfigValue<?> value : values) {
			out.set(value.path, value.value instanceof Enum<?> e ? e.name() : value.value);
			if (value.comment != null) {
				out.setComment(value.path, value.comment);
			}
		}
		sectionComments.forEach(out::setComment);
		try {
			Files.createDirectories(file.getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
	}

	public List<ConfigValue<?>> values() {
		return values;
	}

	public static class Builder {
		private final List<String> path = new ArrayList<>();
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
		private String comment;

		public Builder comment(String... comment) {
			this.comment = String.join("\n", comment);
			return this;
		}

		/**
		 * The key is ignored here, while NeoForge keeps it as the translation key its config
		 * screen shows for the next value or section.
		 */
		public Builder translation(String key) {
			return this;
		}

		public Builder push(String name) {
			return push(List.of(name));
		}

		public Builder push(List<String> names) {
			path.addAll(names);
			if (comment != null) {
				sectionComments.put(List.copyOf(path), comment);
				comment = null;
			}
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
			value.comment = comment;
			comment = null;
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
			return new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final List<String> path;
		private final Supplier<T> defaultSupplier;
		private final Predicate<Object> validator;
		private ModConfigSpec spec;
		String comment;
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

		/** Takes the value read from the file, in the type the spec holds where TOML gives another. */
		@SuppressWarnings("unchecked")
		void read(Object raw) {
			set((T) raw);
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
			super(path, () -> defaultValue, v -> v instanceof Boolean);
		}

		public boolean getAsBoolean() {
			return get();
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(List<String> path, int defaultValue, int min, int max) {
			// An out-of-range number falls back to the default through set, while NeoForge's spec
			// clamps it to min or max when correcting the file; for example, 150 read for a range
			// of 0 to 100 gives the default here but 100 in NeoForge, and DoubleValue does the
			// same.
			super(path, () -> defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
		}

		public int getAsInt() {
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

		@Override
		void read(Object raw) {
			super.read(raw instanceof Integer || raw instanceof Long ? ((Number) raw).doubleValue() : raw);
		}
	}

	public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
		EnumValue(List<String> path, E defaultValue) {
			super(path, () -> defaultValue, Objects::nonNull);
		}

		@Override
		void read(Object raw) {
			E found = null;
			for (E constant : getDefault().getDeclaringClass().getEnumConstants()) {
				// Names must match exactly, so "north" for a constant NORTH leaves found null and
				// set falls back to the default, while NeoForge's defineEnum matches names
				// ignoring case.
				if (constant.name().equals(raw)) {
					found = constant;
				}
			}
			set(found);
		}
	}
}
