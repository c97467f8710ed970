// Stand-in for Minecraft's BlockPos: a block position, packed to a long as the game packs it.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	/**
	 * This stub sends positions as variable-length longs, whereas Minecraft's codec writes a fixed
	 * eight-byte long.
	 */
	public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = ByteBufCodecs.VAR_LONG.map(BlockPos::of, BlockPos::asLong);
	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
				| ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS
				| ((long) y & ((1L << Y_BITS) - 1));
	}

	public static BlockPos of(long packed) {
		int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
		int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
		int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
		return new BlockPos(x, y, z);
	}

	public long asLong() {
		return asLong(x, y, z);
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(x + dx, y + dy, z + dz);
	}

	public BlockPos offset(Vec3i other) {
		return offset(other.getX(), other.getY(), other.getZ());
	}

	public BlockPos relative(Direction direction) {
		return relative(direction, 1);
	}

	public BlockPos relative(Direction direction, int distance) {
		return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
	}

	public BlockPos above() {
		return offset(0, 1, 0);
	}

	public BlockPos above(int n) {
		return offset(0, n, 0);
	}

	public BlockPos below() {
		return offset(0, -1, 0);
	}

	public BlockPos below(int n) {
		return offset(0, -n, 0);
	}

	public BlockPos north() {
		return relative(Direction.NORTH);
	}

	public BlockPos south() {
		return relative(Direction.SOUTH);
	}

	public BlockPos east() {
		return relative(Direction.EAST);
	}

	public BlockPos immutable() {
		return this;
	}

	/** Every position of the box between the two corners, inclusive. */
	public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
		List<BlockPos> positions = new ArrayList<>();
		// Returns new positions with x changing fastest, then z, then y. Minecraft reuses one
		// mutable position and steps x, then y, then z.
		for (int py = Math.min(a.y, b.y); py <= Math.max(a.y, b.y); py++) {
			for (int pz = Math.min(a.z, b.z); pz <= Math.max(a.z, b.z); pz++) {
				for (int px = Math.min(a.x, b.x); px <= Math.max(a.x, b.x); px++) {
					positions.add(new BlockPos(px, py, pz));
				}
			}
		}
		return positions;
	}
}
