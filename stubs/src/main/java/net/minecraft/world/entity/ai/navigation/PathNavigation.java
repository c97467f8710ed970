// Stand-in for Minecraft's PathNavigation: no paths here, so a tick does nothing.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
	public void tick() {
	}
}
