// Stand-in for WorldEdit's BlockState: a block of one type; as a pattern it places itself.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;

public class BlockState implements Pattern {
	private final BlockType type;

	BlockState(BlockType type) {
		this.type = type;
	}

	public BlockType getBlockType() {
		return type;
	}

	@Override
	public BlockState applyBlock(BlockVector3 position) {
		return this;
	}

	@Override
	public String toString() {
		return type.id();
	}
}
