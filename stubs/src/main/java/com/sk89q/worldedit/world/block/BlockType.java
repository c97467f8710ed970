// Stand-in for WorldEdit's BlockType: a kind of block, named by the game's block id.
package com.sk89q.worldedit.world.block;

public class BlockType {
	private final String id;
	private final BlockState defaultState;

	BlockType(String id) {
		this.id = id;
		this.defaultState = new BlockState(this);
	}

	public String id() {
		return id;
	}

	public BlockState getDefaultState() {
		return defaultState;
	}

	@Override
	public String toString() {
		return id;
	}
}
