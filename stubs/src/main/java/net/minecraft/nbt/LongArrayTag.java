// Stand-in for Minecraft's LongArrayTag: a long[] value (kept so any real .dat file can be read).
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
	private final long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public long[] getAsLongArray() {
		return data;
	}

	public int size() {
		return data.length;
	}

	@Override
	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public LongArrayTag copy() {
		return new LongArrayTag(data.clone());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[L;");
		for (int i = 0; i < data.length; i++) {
			sb.append(i == 0 ? "" : ",").append(data[i]).append('L');
		}
		return sb.append(']').toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongArrayTag other && Arrays.equals(other.data, data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
