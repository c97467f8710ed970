/*
 * Fixes a SplitPane to the horizontal axis and forwards every widget call to it. The left widget
 * gets the ratio's share of the width after the gap, and the right widget gets the rest.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Two-column horizontal split with a gap between the columns.
 */
public final class SplitColumns implements Widget {
	private final SplitPane split;

	public SplitColumns(double ratio, GapSpec gap, Widget left, Widget right) {
		// SplitPane clamps the ratio to 0.08..0.92, so values outside that range never reach
		// layout.
		this.split = new SplitPane(SplitPane.Axis.HORIZONTAL, ratio, gap, left, right);
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		split.layout(x, y, w, h, ctx);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		split.render(graphics, ctx, mouseX, mouseY, partialTick);
	}

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		split.collectInteractions(out);
	}

	@Override
	public void tick(LayoutContext ctx) {
		split.tick(ctx);
	}

	@Override
	public void visitHover(LayoutContext ctx, HoverSink sink) {
		split.visitHover(ctx, sink);
	}
}
