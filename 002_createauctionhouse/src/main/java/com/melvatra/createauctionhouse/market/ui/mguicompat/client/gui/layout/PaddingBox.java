/*
 * Wraps one child and shrinks the rectangle it receives by a padding that is resolved again on
 * every layout call. Render, interactions, tick and hover pass straight to the child. Because the
 * padding is resolved from the current outer width and height, fractional insets follow the box's
 * present size.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Insets-wrapped single child.
 */
public final class PaddingBox implements Widget {

	private final InsetsSpec paddingSpec;
	private final Widget child;

	public PaddingBox(InsetsSpec paddingSpec, Widget child) {
		this.paddingSpec = paddingSpec;
		this.child = child;
	}

	@SuppressWarnings("deprecation")
	@Deprecated(since = "0.2.0")
	public PaddingBox(Insets padding, Widget child) {
		this(InsetsSpec.legacyFixed(padding), child);
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		Insets padding = paddingSpec.resolve(ctx, w, h);
		int ix = x + padding.left();
		int iy = y + padding.top();
		// The width and height shrink by the resolved horizontal and vertical padding, floored at
		// 0. Padding larger than the box therefore gives the child a zero-size rectangle at the
		// padded origin.
		int iw = Math.max(0, w - padding.horizontal());
		int ih = Math.max(0, h - padding.vertical());
		Layouts.apply(child, ix, iy, iw, ih, ctx);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		child.render(graphics, ctx, mouseX, mouseY, partialTick);
	}

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		child.collectInteractions(out);
	}

	@Override
	public void tick(LayoutContext ctx) {
		child.tick(ctx);
	}

	@Override
	public void visitHover(LayoutContext ctx, HoverSink sink) {
		child.visitHover(ctx, sink);
	}
}
