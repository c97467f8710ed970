// Stand-in for WorldEdit's CuboidRegion: the box between two corners, both included.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class CuboidRegion {
	private final BlockVector3 pos1;
	private final BlockVector3 pos2;

	public CuboidRegion(BlockVector3 pos1, BlockVector3 pos2) {
		this.pos1 = pos1;
		this.pos2 = pos2;
	}

	public BlockVector3 getMinimumPoint() {
		return pos1.getMinimum(pos2);
	}

	public BlockVector3 getMaximumPoint() {
		return pos1.getMaximum(pos2);
	}

	public long getVolume() {
		BlockVector3 min = getMinimumPoint();
		BlockVector3 max = getMaximumPoint();
		return (long) (max.x() - min.x() + 1) * (max.y() - min.y() + 1) * (max.z() - min.z() + 1);
	}

	public boolean contains(BlockVector3 position) {
		BlockVector3 min = getMinimumPoint();
		BlockVector3 max = getMaximumPoint();
		return position.x() >= min.x() && position.x() <= max.x() && position.y() >= min.y() && position.y() <= max.y()
				&& position.z() >= min.z() && position.z() <= max.z();
	}
}
