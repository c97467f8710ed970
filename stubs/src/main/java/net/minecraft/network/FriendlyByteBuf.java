// Stand-in for Minecraft's FriendlyByteBuf: a heap byte buffer with the game's helpers.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * Owns a growable heap buffer, unlike the game's class, which wraps and delegates to a ByteBuf
 * given to its constructor.
 */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
	public FriendlyByteBuf() {
		super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
	}

	public FriendlyByteBuf writeVarInt(int value) {
		ByteBufCodecs.writeVarInt(this, value);
		return this;
	}

	public int readVarInt() {
		return ByteBufCodecs.readVarInt(this);
	}

	public FriendlyByteBuf writeVarLong(long value) {
		ByteBufCodecs.writeVarLong(this, value);
		return this;
	}

	public long readVarLong() {
		return ByteBufCodecs.readVarLong(this);
	}

	public FriendlyByteBuf writeUtf(String value) {
		return writeUtf(value, 32767);
	}

	public FriendlyByteBuf writeUtf(String value, int maxLength) {
		ByteBufCodecs.writeUtf(this, value, maxLength);
		return this;
	}

	public String readUtf() {
		return readUtf(32767);
	}

	public String readUtf(int maxLength) {
		return ByteBufCodecs.readUtf(this, maxLength);
	}

	public FriendlyByteBuf writeBlockPos(net.minecraft.core.BlockPos pos) {
		writeLong(pos.asLong());
		return this;
	}

	public net.minecraft.core.BlockPos readBlockPos() {
		return net.minecraft.core.BlockPos.of(readLong());
	}

	/** Writes the compound (or an end tag for null) in the uncompressed NBT format. */
	public FriendlyByteBuf writeNbt(CompoundTag tag) {
		if (tag == null) {
			writeByte(0);
			return this;
		}
		try {
			NbtIo.write(tag, new ByteBufOutputStream(this));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public CompoundTag readNbt() {
		if (getByte(readerIndex()) == 0) {
			readByte();
			return null;
		}
		try {
			// Reads with no byte limit, unlike the game, which caps this read at 2 MiB.
			return NbtIo.read(new ByteBufInputStream(this), NbtAccounter.unlimitedHeap());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
