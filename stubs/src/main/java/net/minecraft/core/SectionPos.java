// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {
	}

	public static int blockToSectionCoord(int coord) {
		return coord >> 4;
	}

	public static int blockToSectionCoord(double coord) {
		return (int) Math.floor(coord) >> 4;
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
	}
}
