// Stand-in for WorldEdit's World: a world whose blocks an edit session writes.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public interface World {
	/** Writes the block; true when the world changed. */
	boolean setBlock(BlockVector3 position, BlockState block);
}
