// Stand-in for ModernGUI's ScrollLayoutNode: a column in a clipped viewport; the wheel moves the
// content, the offset kept between 0 and the content's overflow; a thumb shows the position.
package com.melvatra.moderngui.layout;

import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.principle.InformationRegion;

import net.minecraft.client.gui.GuiGraphics;

public class ScrollLayoutNode extends ColumnLayoutNode {
	/** Logical units the content moves per wheel notch. */
	public static final int SCROLL_STEP = 30;
	private static final int GUTTER = 8;
	private int scrollOffset;
	private int contentHeight;
	private UiContext lastContext;

	public ScrollLayoutNode(InformationRegion region) {
		super(region);
	}

	@Override
	public ScrollLayoutNode add(UiNode child) {
		super.add(child);
		return this;
	}

	public int scrollOffset() {
		return scrollOffset;
	}

	public int maxScroll() {
		return Math.max(0, contentHeight - bounds.height());
	}

	@Override
	public void layout(UiContext ctx, int x, int y, int width, int height) {
		lastContext = ctx;
		bounds = new UiBounds(x, y, width, height);
		contentHeight = preferredHeight(ctx, width);
		int innerWidth = contentHeight > height ? Math.max(1, width - GUTTER) : width;
		contentHeight = preferredHeight(ctx, innerWidth);
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
		stack(ctx, x, y - scrollOffset, innerWidth, Math.max(height, contentHeight));
	}

	/** Moves the content by the given amount (positive scrolls down), clamped; true when it moved. */
	public boolean scrollBy(int amount) {
		int next = Math.max(0, Math.min(scrollOffset + amount, maxScroll()));
		if (next == scrollOffset) {
			return false;
		}
		scrollOffset = next;
		if (lastContext != null) {
			stack(lastContext, bounds.x(), bounds.y() - scrollOffset, contentHeight > bounds.height() ? Math.max(1, bounds.width() - GUTTER) : bounds.width(), Math.max(bounds.height(), contentHeight));
		}
		return true;
	}

	@Override
	public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int x = bounds.x(), y = bounds.y(), w = bounds.width(), h = bounds.height();
		graphics.enableScissor(x, y, x + w, y + h);
		boolean inside = bounds.contains(mouseX, mouseY);
		for (UiNode child : children) {
			UiBounds b = child.bounds();
			if (b.y() + b.height() >= y && b.y() <= y + h) {
				child.render(ctx, graphics, inside ? mouseX : Integer.MIN_VALUE, inside ? mouseY : Integer.MIN_VALUE, partialTick);
			}
		}
		graphics.disableScissor();
		if (maxScroll() > 0) {
			int thumbH = Math.max(16, h * h / Math.max(1, contentHeight));
			int thumbY = y + (int) ((h - thumbH) * (scrollOffset / (double) maxScroll()));
			graphics.fill(x + w - 4, y, x + w, y + h, ctx.tokens().surfaceRaised());
			graphics.fill(x + w - 4, thumbY, x + w, thumbY + thumbH, ctx.tokens().border());
		}
	}

	@Override
	public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
		return bounds.contains((int) mouseX, (int) mouseY) && super.onClick(ctx, mouseX, mouseY, button);
	}

	@Override
	public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
		if (!bounds.contains((int) mouseX, (int) mouseY)) {
			return false;
		}
		if (super.onMouseScrolled(ctx, mouseX, mouseY, deltaX, deltaY)) {
			return true;
		}
		return scrollBy((int) Math.round(-deltaY * SCROLL_STEP));
	}
}
