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
}
