// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs over netty buffers.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
	public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
	public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
	public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

	private ByteBufCodecs() {
	}

	/** A codec's value sent as NBT (wrapped in a compound under "v"). */
	public static <T> StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> fromCodecWithRegistries(com.mojang.serialization.Codec<T> codec) {
		// The game writes the encoded tag as it is, with no wrapping compound, and encodes and
		// decodes with the buffer's registry access, so these bytes differ from the game's.
		return StreamCodec.of((buffer, value) -> {
			net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
			tag.put("v", codec.encode(value));
			buffer.writeNbt(tag);
		}, buffer -> codec.decode(buffer.readNbt().get("v")));
	}

	public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
		return StreamCodec.of((buffer, value) -> writeUtf(buffer, value, maxLength), buffer -> readUtf(buffer, maxLength));
	}

	public static <B extends ByteBuf, V, C extends java.util.Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
			StreamCodec<? super B, V> element) {
		return StreamCodec.of((buffer, values) -> {
			writeVarInt(buffer, values.size());
			for (V value : values) {
				element.encode(buffer, value);
			}
		}, buffer -> {
			// The count read here goes straight to the factory as the capacity, while the game
			// caps that capacity at 65536 before filling the collection.
			int size = readVarInt(buffer);
			C values = factory.apply(size);
			for (int i = 0; i < size; i++) {
				values.add(element.decode(buffer));
			}
			return values;
		});
	}

	public static <B extends ByteBuf, V> java.util.function.Function<StreamCodec<? super B, V>, StreamCodec<B, List<V>>> list() {
		return element -> collection(ArrayList::new, element);
	}

	public static void writeVarInt(ByteBuf buffer, int value) {
		while ((value & ~0x7F) != 0) {
			buffer.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buffer.writeByte(value);
	}

	public static int readVarInt(ByteBuf buffer) {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) {
				throw new IllegalArgumentException("VarInt too big");
			}
			byte b = buffer.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	public static void writeVarLong(ByteBuf buffer, long value) {
		while ((value & ~0x7FL) != 0) {
			buffer.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buffer.writeByte((int) value);
	}

	public static long readVarLong(ByteBuf buffer) {
		long value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 70) {
				throw new IllegalArgumentException("VarLong too big");
			}
			byte b = buffer.readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	/**
	 * Oversized or malformed strings throw IllegalArgumentException here and in readUtf, where the
	 * game throws netty's EncoderException when writing and DecoderException when reading.
	 */
	public static void writeUtf(ByteBuf buffer, String value, int maxLength) {
		if (value.length() > maxLength) {
			throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeVarInt(buffer, bytes.length);
		buffer.writeBytes(bytes);
	}

	public static String readUtf(ByteBuf buffer, int maxLength) {
		int length = readVarInt(buffer);
		if (length > maxLength * 3 || length < 0) {
			throw new IllegalArgumentException("The received encoded string buffer length is not allowed: " + length);
		}
		byte[] bytes = new byte[length];
		buffer.readBytes(bytes);
		String value = new String(bytes, StandardCharsets.UTF_8);
		if (value.length() > maxLength) {
			throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
		}
		return value;
	}
}
