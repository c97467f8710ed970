/*
 * Draws an elevated panel and fills its interior, inset by one pixel, with colored segments placed
 * side by side, each as wide as its share of the total weight.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Horizontal proportions bar with per-segment fill colors.
 */
public final class SegmentBarWidget extends AbstractPlaceableWidget {

	private final double[] weights;
	private final int[] colorsArgb;

	public SegmentBarWidget(double[] weights, int[] colorsArgb) {
		if (weights.length == 0 || weights.length != colorsArgb.length) {
			throw new IllegalArgumentException("weights and colors must be non-empty and same length");
		}
		// Copies both arrays, so later changes by the caller do not alter the bar.
		this.weights = weights.clone();
		this.colorsArgb = colorsArgb.clone();
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		setBounds(x, y, w, h);
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		Theme t = ctx.theme();
		Surfaces.panelElevated(graphics, t, bx, by, bw, bh);
		double sum = 0;
		for (double w : weights) {
			sum += Math.max(0, w);
		}
		// Negative weights count as zero; if no weight is positive, only the empty panel is drawn.
		if (sum <= 1e-9) {
			return;
		}
		int innerW = Math.max(0, bw - 2);
		int x = bx + 1;
		int y0 = by + 1;
		int y1 = by + bh - 1;
		for (int i = 0; i < weights.length; i++) {
			double frac = Math.max(0, weights[i]) / sum;
			int segW = Mth.floor((float) (frac * innerW));
			// The last segment takes all remaining width, so flooring leaves no gap: weights {1,3}
			// with bw 42 give segments of 10 and 30 pixels.
			if (i == weights.length - 1) {
				segW = (bx + bw - 1) - x;
			}
			if (segW > 0) {
				graphics.fill(x, y0, x + segW, y1, colorsArgb[i]);
			}
			x += segW;
		}
	}
}
