// Stand-in for Minecraft's MoveControl: the stand-in mobs do not walk on their own.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
	/**
	 * This does nothing. Minecraft's moves the mob towards the wanted position.
	 */
	public void tick() {
	}
}
