// Stand-in for Minecraft's StreamCodec: writes a value to a byte buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);

	static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
		return new StreamCodec<>() {
			@Override
			public V decode(B buffer) {
				return decoder.apply(buffer);
			}

			@Override
			public void encode(B buffer, V value) {
				encoder.accept(buffer, value);
			}
		};
	}

	/**
	 * The encoder ignores the value it is given, while the game's unit codec throws
	 * IllegalStateException when asked to encode anything not equal to the instance.
	 */
	static <B, V> StreamCodec<B, V> unit(V instance) {
		return of((buffer, value) -> {
		}, buffer -> instance);
	}

	default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
		StreamCodec<B, V> self = this;
		return of((buffer, value) -> self.encode(buffer, from.apply(value)), buffer -> to.apply(self.decode(buffer)));
	}

	@SuppressWarnings("unchecked")
	default <O extends B> StreamCodec<O, V> cast() {
		return (StreamCodec<O, V>) this;
	}

	static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> factory) {
		return of((buffer, value) -> c1.encode(buffer, g1.apply(value)), buffer -> factory.apply(c1.decode(buffer)));
	}

	static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, Function2<T1, T2, C> factory) {
		return of((buffer, value) -> {
			c1.encode(buffer, g1.apply(value));
			c2.encode(buffer, g2.apply(value));
		}, buffer -> factory.apply(c1.decode(buffer), c2.decode(buffer)));
	}

	static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			Function3<T1, T2, T3, C> factory) {
		return of((buffer, value) -> {
			c1.encode(buffer, g1.apply(value));
			c2.encode(buffer, g2.apply(value));
			c3.encode(buffer, g3.apply(value));
		}, buffer -> {
			T1 v1 = c1.decode(buffer);
			T2 v2 = c2.decode(buffer);
			return factory.apply(v1, v2, c3.decode(buffer));
		});
	}

	static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4, Function4<T1, T2, T3, T4, C> factory) {
		return of((buffer, value) -> {
			c1.encode(buffer, g1.apply(value));
			c2.encode(buffer, g2.apply(value));
			c3.encode(buffer, g3.apply(value));
			c4.encode(buffer, g4.apply(value));
		}, buffer -> {
			T1 v1 = c1.decode(buffer);
			T2 v2 = c2.decode(buffer);
			T3 v3 = c3.decode(buffer);
			return factory.apply(v1, v2, v3, c4.decode(buffer));
		});
	}

	@FunctionalInterface
	interface Function2<A, B, R> {
		R apply(A a, B b);
	}

	@FunctionalInterface
	interface Function3<A, B, C, R> {
		R apply(A a, B b, C c);
	}

	@FunctionalInterface
	interface Function4<A, B, C, D, R> {
		R apply(A a, B b, C c, D d);
	}
}
