// Stand-in for blaze3d's Window: a fixed-size window with a gui scale.
package com.mojang.blaze3d.platform;

public class Window {
	private final int width;
	private final int height;
	private int guiScale;

	public Window(int width, int height, int guiScale) {
		this.width = width;
		this.height = height;
		this.guiScale = guiScale;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getGuiScale() {
		return guiScale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / (double) guiScale);
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / (double) guiScale);
	}

	/**
	 * Returns a fixed 1, where the real Window returns the handle of its GLFW window.
	 */
	public long getWindow() {
		return 1L;
	}
}
