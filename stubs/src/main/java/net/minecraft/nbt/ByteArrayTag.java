// Stand-in for Minecraft's ByteArrayTag: a byte[] value (kept so any real .dat file can be read).
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
	private final byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public byte[] getAsByteArray() {
		return data;
	}

	public int size() {
		return data.length;
	}

	@Override
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public ByteArrayTag copy() {
		return new ByteArrayTag(data.clone());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[B;");
		for (int i = 0; i < data.length; i++) {
			sb.append(i == 0 ? "" : ",").append(data[i]).append('B');
		}
		return sb.append(']').toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteArrayTag other && Arrays.equals(other.data, data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
