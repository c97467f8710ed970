// Stand-in for blaze3d's RenderSystem: render state switches, which the painted frames ignore.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
	private RenderSystem() {
	}

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	/**
	 * Ignored here, so later draws are not tinted as they are in the game.
	 */
	public static void setShaderColor(float r, float g, float b, float a) {
	}
}
