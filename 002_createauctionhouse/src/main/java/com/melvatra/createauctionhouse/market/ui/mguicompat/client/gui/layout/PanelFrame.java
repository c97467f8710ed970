/*
 * Draws a themed panel over its whole rectangle and lays out one child inside it, inset by the
 * same spacing-token amount on every side. A null child is replaced by the empty widget, so later
 * calls need no null checks. Render draws the panel first and then the child, so the child appears
 * on top.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.AbstractPlaceableWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.EmptyWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Panel frame that draws a themed background and places a single child inset inside.
 */
public final class PanelFrame extends AbstractPlaceableWidget {
	private final SpacingToken insetToken;
	private final Widget child;

	public PanelFrame(SpacingToken insetToken, Widget child) {
		this.insetToken = insetToken;
		this.child = child == null ? EmptyWidget.INSTANCE : child;
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		// The bounds are stored here because render draws the panel from bx, by, bw and bh.
		setBounds(x, y, w, h);
		int inset = ctx.spacing(insetToken);
		// For example, w 50 with an inset of 3 gives the child width 44. An inset of half the
		// width or more gives width 0.
		Layouts.apply(child, x + inset, y + inset, Math.max(0, w - 2 * inset), Math.max(0, h - 2 * inset), ctx);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		Surfaces.panel(graphics, ctx.theme(), bx, by, bw, bh);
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
