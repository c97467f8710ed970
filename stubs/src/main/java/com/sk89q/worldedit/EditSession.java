// Stand-in for WorldEdit's EditSession: fills regions of a world from a pattern; each block is
// written to the world as it is set, so flushing has nothing left to do.
package com.sk89q.worldedit;

import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.World;

public class EditSession implements AutoCloseable {
	private final World world;
	private final int maxBlocks;
	private int changed;

	EditSession(World world, int maxBlocks) {
		this.world = world;
		this.maxBlocks = maxBlocks;
	}

	/** Sets every block of the region to what the pattern gives there; returns how many changed. */
	public int setBlocks(CuboidRegion region, Pattern pattern) throws WorldEditException {
		int count = 0;
		BlockVector3 min = region.getMinimumPoint();
		BlockVector3 max = region.getMaximumPoint();
		for (int y = min.y(); y <= max.y(); y++) {
			for (int z = min.z(); z <= max.z(); z++) {
				for (int x = min.x(); x <= max.x(); x++) {
					if (maxBlocks >= 0 && changed >= maxBlocks) {
						// WorldEdit throws its subclass MaxChangedBlocksException here; this stub
						// throws the base class.
						throw new WorldEditException("Max blocks changed in an operation reached (" + maxBlocks + ")");
					}
					BlockVector3 position = BlockVector3.at(x, y, z);
					if (world.setBlock(position, pattern.applyBlock(position))) {
						changed++;
						count++;
					}
				}
			}
		}
		return count;
	}

	public void flushSession() {
	}

	@Override
	public void close() {
		flushSession();
	}
}
