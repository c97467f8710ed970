// Stand-in for Minecraft's NbtIo: reads and writes binary NBT (big-endian, named root, optional gzip).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			return readCompressed(in, accounter);
		}
	}

	public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
		// Leaves in open after reading, unlike the game, which closes it.
		return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
	}

	public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
		try (OutputStream out = Files.newOutputStream(file)) {
			writeCompressed(tag, out);
		}
	}

	/** Writes gzip NBT to out and closes it. */
	public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
		try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
			write(tag, data);
		}
	}

	public static CompoundTag read(Path file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			return read(in, NbtAccounter.unlimitedHeap());
		}
	}

	public static void write(CompoundTag tag, Path file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
			write(tag, out);
		}
	}

	public static CompoundTag read(DataInput in) throws IOException {
		return read(in, NbtAccounter.unlimitedHeap());
	}

	/** Reads a root tag, which must be a compound; its name is read and dropped. */
	public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
		byte type = in.readByte();
		if (type != Tag.TAG_COMPOUND) {
			throw new IOException("Root tag must be a named compound tag, got type " + type);
		}
		in.readUTF();
		return (CompoundTag) readPayload(type, in, accounter);
	}

	/** Writes tag as the root, with an empty name. */
	public static void write(CompoundTag tag, DataOutput out) throws IOException {
		out.writeByte(Tag.TAG_COMPOUND);
		out.writeUTF("");
		writePayload(tag, out);
	}

	private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
		switch (type) {
			case Tag.TAG_BYTE -> {
				acc.accountBytes(1);
				return ByteTag.valueOf(in.readByte());
			}
			case Tag.TAG_SHORT -> {
				acc.accountBytes(2);
				return ShortTag.valueOf(in.readShort());
			}
			case Tag.TAG_INT -> {
				acc.accountBytes(4);
				return IntTag.valueOf(in.readInt());
			}
			case Tag.TAG_LONG -> {
				acc.accountBytes(8);
				return LongTag.valueOf(in.readLong());
			}
			case Tag.TAG_FLOAT -> {
				acc.accountBytes(4);
				return FloatTag.valueOf(in.readFloat());
			}
			case Tag.TAG_DOUBLE -> {
				acc.accountBytes(8);
				return DoubleTag.valueOf(in.readDouble());
			}
			case Tag.TAG_STRING -> {
				String s = in.readUTF();
				acc.accountBytes(2L + 2L * s.length());
				return StringTag.valueOf(s);
			}
			case Tag.TAG_BYTE_ARRAY -> {
				byte[] a = new byte[length(in, acc, 1)];
				in.readFully(a);
				return new ByteArrayTag(a);
			}
			case Tag.TAG_INT_ARRAY -> {
				int[] a = new int[length(in, acc, 4)];
				for (int i = 0; i < a.length; i++) {
					a[i] = in.readInt();
				}
				return new IntArrayTag(a);
			}
			case Tag.TAG_LONG_ARRAY -> {
				long[] a = new long[length(in, acc, 8)];
				for (int i = 0; i < a.length; i++) {
					a[i] = in.readLong();
				}
				return new LongArrayTag(a);
			}
			case Tag.TAG_LIST -> {
				acc.pushDepth();
				byte elementType = in.readByte();
				int n = length(in, acc, 4);
				if (elementType == Tag.TAG_END && n > 0) {
					throw new IOException("Missing type on ListTag");
				}
				// An empty list read here keeps TAG_END as its element type, unlike the game,
				// which keeps the type byte from the stream.
				ListTag list = new ListTag();
				for (int i = 0; i < n; i++) {
					list.add(readPayload(elementType, in, acc));
				}
				acc.popDepth();
				return list;
			}
			case Tag.TAG_COMPOUND -> {
				acc.pushDepth();
				CompoundTag tag = new CompoundTag();
				for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
					String key = in.readUTF();
					acc.accountBytes(2L + 2L * key.length());
					tag.put(key, readPayload(t, in, acc));
				}
				acc.popDepth();
				return tag;
			}
			default -> throw new IOException("Invalid NBT tag type " + type);
		}
	}

	private static int length(DataInput in, NbtAccounter acc, int elementBytes) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			throw new IOException("Negative NBT length " + n);
		}
		acc.accountBytes(4L + (long) n * elementBytes);
		return n;
	}

	private static void writePayload(Tag tag, DataOutput out) throws IOException {
		switch (tag) {
			case ByteTag t -> out.writeByte(t.getAsByte());
			case ShortTag t -> out.writeShort(t.getAsShort());
			case IntTag t -> out.writeInt(t.getAsInt());
			case LongTag t -> out.writeLong(t.getAsLong());
			case FloatTag t -> out.writeFloat(t.getAsFloat());
			case DoubleTag t -> out.writeDouble(t.getAsDouble());
			case StringTag t -> out.writeUTF(t.getAsString());
			case ByteArrayTag t -> {
				out.writeInt(t.size());
				out.write(t.getAsByteArray());
			}
			case IntArrayTag t -> {
				out.writeInt(t.size());
				for (int v : t.getAsIntArray()) {
					out.writeInt(v);
				}
			}
			case LongArrayTag t -> {
				out.writeInt(t.size());
				for (long v : t.getAsLongArray()) {
					out.writeLong(v);
				}
			}
			case ListTag t -> {
				out.writeByte(t.getElementType());
				out.writeInt(t.size());
				for (Tag e : t) {
					writePayload(e, out);
				}
			}
			case CompoundTag t -> {
				for (String key : t.getAllKeys()) {
					Tag e = t.get(key);
					out.writeByte(e.getId());
					out.writeUTF(key);
					writePayload(e, out);
				}
				out.writeByte(Tag.TAG_END);
			}
			default -> throw new IOException("Can't write NBT tag " + tag.getClass().getName());
		}
	}
}
