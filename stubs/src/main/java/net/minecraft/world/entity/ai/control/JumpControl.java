// Stand-in for Minecraft's JumpControl: the stand-in mobs do not jump on their own.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
	/**
	 * This does nothing. Minecraft's makes the mob jump when a jump was asked for.
	 */
	public void tick() {
	}
}
