// Stand-in for ModernGUI's UiBounds: a node's rectangle in the screen's logical units.
package com.melvatra.moderngui.core;

public record UiBounds(int x, int y, int width, int height) {
	public static final UiBounds EMPTY = new UiBounds(0, 0, 0, 0);

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	public boolean contains(int px, int py) {
		return !isEmpty() && px >= x && px < x + width && py >= y && py < y + height;
	}
}
