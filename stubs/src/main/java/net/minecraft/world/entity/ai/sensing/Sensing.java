// Stand-in for Minecraft's Sensing: the line-of-sight cache, cleared each tick.
package net.minecraft.world.entity.ai.sensing;

public class Sensing {
	/**
	 * This does nothing. Minecraft's clears its seen and unseen caches here.
	 */
	public void tick() {
	}
}
