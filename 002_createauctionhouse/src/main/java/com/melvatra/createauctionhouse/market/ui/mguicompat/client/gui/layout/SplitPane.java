/*
 * Divides its rectangle into two panes along one axis, with a gap resolved from the GapSpec
 * between them. Layout gives each pane its size along the split axis and the full size across it.
 * Render, interactions, tick and hover visit the first pane and then the second.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Two-pane split with a fixed ratio and a minimum pane size. */
public final class SplitPane implements Widget {
	public enum Axis {HORIZONTAL, VERTICAL}

	private final Axis axis;
	private final double ratio; // share of the first pane, clamped to 0.08..0.92
	private final GapSpec gapSpec; // separator thickness
	private final Widget first;
	private final Widget second;

	public SplitPane(Axis axis, double ratio, GapSpec gapSpec, Widget first, Widget second) {
		this.axis = axis;
		this.ratio = Mth.clamp(ratio, 0.08, 0.92);
		this.gapSpec = gapSpec;
		this.first = first;
		this.second = second;
	}

	@SuppressWarnings("deprecation")
	@Deprecated(since = "0.2.0")
	public SplitPane(Axis axis, double ratio, int gap, Widget first, Widget second) {
		this(axis, ratio, GapSpec.legacyFixed(gap), first, second);
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		int gap = gapSpec.resolve(ctx, w, h);
		// The smallest pane is 8 design pixels scaled by the context, but at least 1 pixel.
		int minPane = Math.max(1, ctx.scaled(8));
		if (axis == Axis.HORIZONTAL) {
			int usable = Math.max(0, w - gap);
			// For example, w 200, gap 4, ratio 0.3 and minPane 8 give usable 196, w0 = floor(58.8)
			// = 58 and w1 = 138. When usable is below twice minPane, the upper bound becomes
			// minPane. The first pane then keeps minPane and the second gets the remainder,
			// possibly 0.
			int w0 = Mth.clamp(Mth.floor(usable * ratio), minPane, Math.max(minPane, usable - minPane));
			int w1 = Math.max(0, usable - w0);
			Layouts.apply(first, x, y, w0, h, ctx);
			Layouts.apply(second, x + w0 + gap, y, w1, h, ctx);
		} else {
			int usable = Math.max(0, h - gap);
			// Uses the same sizing as the horizontal branch, applied to height.
			int h0 = Mth.clamp(Mth.floor(usable * ratio), minPane, Math.max(minPane, usable - minPane));
			int h1 = Math.max(0, usable - h0);
			Layouts.apply(first, x, y, w, h0, ctx);
			Layouts.apply(second, x, y + h0 + gap, w, h1, ctx);
		}
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		first.render(graphics, ctx, mouseX, mouseY, partialTick);
		second.render(graphics, ctx, mouseX, mouseY, partialTick);
	}

	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		first.collectInteractions(out);
		second.collectInteractions(out);
	}

	@Override
	public void tick(LayoutContext ctx) {
		first.tick(ctx);
		second.tick(ctx);
	}

	@Override
	public void visitHover(LayoutContext ctx, HoverSink sink) {
		first.visitHover(ctx, sink);
		second.visitHover(ctx, sink);
	}
}
