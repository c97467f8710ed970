// Stand-in for blaze3d's NativeImage: an image in memory (pixels given and read as ABGR, the
// game's order), kept as a BufferedImage the painted frames can draw.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage implements AutoCloseable {
	private final BufferedImage image;

	public NativeImage(int width, int height, boolean useCalloc) {
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void setPixelRGBA(int x, int y, int abgr) {
		image.setRGB(x, y, swapRedBlue(abgr));
	}

	/** The pixels as an ARGB image (the host draws textures from it). */
	public BufferedImage image() {
		return image;
	}

	@Override
	public void close() {
	}

	private static int swapRedBlue(int color) {
		return (color & 0xFF00FF00) | ((color >>> 16) & 0xFF) | ((color & 0xFF) << 16);
	}
}
