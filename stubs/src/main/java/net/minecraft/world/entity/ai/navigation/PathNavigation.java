// Stand-in for Minecraft's PathNavigation: no paths here; ticks are counted.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
	private int ticks;

	public void tick() {
		ticks++;
	}

	public int ticks() {
		return ticks;
	}
}
