// Stand-in for NeoForge's AttachmentType: a typed piece of data attached to an entity, block
// entity or level, with a default and an optional codec for saving.
package net.neoforged.neoforge.attachment;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

public final class AttachmentType<T> {
	private final Supplier<T> defaultValue;
	private final Codec<T> codec;
	private final Predicate<? super T> shouldSerialize;

	private AttachmentType(Builder<T> builder) {
		this.defaultValue = builder.defaultValue;
		this.codec = builder.codec;
		this.shouldSerialize = builder.shouldSerialize;
	}

	public static <T> Builder<T> builder(Supplier<T> defaultValue) {
		return new Builder<>(defaultValue);
	}

	public T createDefault() {
		return defaultValue.get();
	}

	/** The codec that saves it, or null when it is not saved. */
	public Codec<T> codec() {
		return codec;
	}

	public boolean shouldSerialize(T value) {
		return codec != null && shouldSerialize.test(value);
	}

	public static final class Builder<T> {
		private final Supplier<T> defaultValue;
		private Codec<T> codec;
		private Predicate<? super T> shouldSerialize = value -> true;

		private Builder(Supplier<T> defaultValue) {
			this.defaultValue = defaultValue;
		}

		public Builder<T> serialize(Codec<T> codec) {
			// A second call replaces the codec here; NeoForge's builder throws once a serializer
			// is set.
			this.codec = codec;
			return this;
		}

		public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
			this.codec = codec;
			this.shouldSerialize = shouldSerialize;
			return this;
		}

		public AttachmentType<T> build() {
			return new AttachmentType<>(this);
		}
	}
}
