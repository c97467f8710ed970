// Stand-in for WorldEdit's EditSessionBuilder: the world and block limit of a new edit session.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public final class EditSessionBuilder {
	private World world;
	private int maxBlocks = -1;

	EditSessionBuilder() {
	}

	public EditSessionBuilder world(World world) {
		this.world = world;
		return this;
	}

	/** The most blocks the session may change; -1 for no limit. */
	public EditSessionBuilder maxBlocks(int maxBlocks) {
		this.maxBlocks = maxBlocks;
		return this;
	}

	public EditSession build() {
		if (world == null) {
			throw new IllegalStateException("No world given to the edit session");
		}
		return new EditSession(world, maxBlocks);
	}
}
