// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back (the only format
// the stand-in host saves in).
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
	Codec<Integer> INT = of(IntTag::valueOf, tag -> ((NumericTag) tag).getAsInt());
	Codec<Boolean> BOOL = of(ByteTag::valueOf, tag -> ((NumericTag) tag).getAsByte() != 0);
	Codec<String> STRING = of(StringTag::valueOf, Tag::getAsString);
	Codec<CompoundTag> COMPOUND_TAG = of(CompoundTag::copy, tag -> ((CompoundTag) tag).copy());

	Tag encode(A value);

	/**
	 * NBT only and no DataResult, unlike DataFixerUpper's Codec, which works through any
	 * DynamicOps; a wrong tag kind here throws.
	 */
	A decode(Tag tag);

	static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
		return new Codec<>() {
			@Override
			public Tag encode(A value) {
				return encoder.apply(value);
			}

			@Override
			public A decode(Tag tag) {
				return decoder.apply(tag);
			}
		};
	}

	default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
		return of(value -> encode(from.apply(value)), tag -> to.apply(decode(tag)));
	}
}
