// Stand-in for Minecraft's LinearLayout: widgets placed one after another in a row or a column.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout {
	private final boolean horizontal;
	private final List<AbstractWidget> children = new ArrayList<>();
	private int x;
	private int y;
	private int width;
	private int height;

	private LinearLayout(boolean horizontal) {
		this.horizontal = horizontal;
	}

	public static LinearLayout horizontal() {
		return new LinearLayout(true);
	}

	public static LinearLayout vertical() {
		return new LinearLayout(false);
	}

	public <T extends AbstractWidget> T addChild(T child) {
		children.add(child);
		return child;
	}

	/** Places the children from the layout's corner on; the layout's size becomes theirs. */
	public void arrangeElements() {
		int along = 0;
		int across = 0;
		for (AbstractWidget child : children) {
			child.setPosition(horizontal ? x + along : x, horizontal ? y : y + along);
			along += horizontal ? child.getWidth() : child.getHeight();
			across = Math.max(across, horizontal ? child.getHeight() : child.getWidth());
		}
		width = horizontal ? along : across;
		height = horizontal ? across : along;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
