// Stand-in for Minecraft's LevelRenderer: the light at a position (levels here are fully lit).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
	/**
	 * Always full bright here; Minecraft reads the position's block and sky light.
	 */
	public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
		return LightTexture.FULL_BRIGHT;
	}
}
