// Stand-in for Minecraft's ChunkPos: the column of 16x16 blocks at chunk coordinates x and z.
package net.minecraft.world.level;

public class ChunkPos {
	public final int x;
	public final int z;

	public ChunkPos(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public static long asLong(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ChunkPos other && other.x == x && other.z == z;
	}

	@Override
	public int hashCode() {
		return 31 * x + z;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + z + "]";
	}
}
