// Stand-in for Minecraft's DataComponentType: a typed item component, saved through its codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
	private final Codec<T> codec;
	private final StreamCodec<?, T> streamCodec;
	private String name = "unregistered";

	private DataComponentType(Codec<T> codec, StreamCodec<?, T> streamCodec) {
		this.codec = codec;
		this.streamCodec = streamCodec;
	}

	public static <T> Builder<T> builder() {
		return new Builder<>();
	}

	/** The codec that saves it, or null for a component that is not saved. */
	public Codec<T> codec() {
		return codec;
	}

	public StreamCodec<?, T> streamCodec() {
		return streamCodec;
	}

	DataComponentType<T> named(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String toString() {
		return name;
	}

	public static final class Builder<T> {
		private Codec<T> codec;
		private StreamCodec<?, T> streamCodec;

		public Builder<T> persistent(Codec<T> codec) {
			this.codec = codec;
			return this;
		}

		public Builder<T> networkSynchronized(StreamCodec<?, T> streamCodec) {
			this.streamCodec = streamCodec;
			return this;
		}

		/**
		 * Unlike the game, no stream codec is derived from the codec here.
		 */
		public DataComponentType<T> build() {
			return new DataComponentType<>(codec, streamCodec);
		}
	}
}
