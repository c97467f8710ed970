/*
 * Draws the first series of a model as evenly spaced vertical bars inside the plot bounds, each
 * coloured by its index, with optional hover emphasis.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Renders bar series.
 */
public final class BarSeriesRenderer {
	private BarSeriesRenderer() {
	}

	public static void render(GuiGraphics g, GuiContext ctx, ChartModel model, ChartStyle style,
							  ChartScale scale, Bounds plot, ChartInteractionState state, ChartOptions options) {
		ChartSeries series = model.series().get(0);
		// The 0.001 floor keeps the divisor positive when every value is zero or negative.
		float max = 0.001f;
		for (ChartPoint p : series.points())
			max = Math.max(max, (float) p.y());
		int gap = ctx.spacing(2);
		// n bars share the width left after n+1 gaps; e.g. width 100, gap 2 and 4 points give
		// (100-10)/4 = 22-pixel bars, never narrower than 2.
		int barW = Math.max(2, (plot.width() - gap * (series.points().size() + 1)) / series.points().size());
		int x = plot.x() + gap;
		boolean hover = options.hoverHighlight() && state.hovering();
		for (int i = 0; i < series.points().size(); i++) {
			float v = (float) series.points().get(i).y();
			// Bars rise from 2 pixels above the plot bottom, and the largest value reaches
			// plot.height()-4 pixels tall.
			int h = (int) ((v / max) * (plot.height() - 4));
			int y = plot.bottom() - 2 - h;
			int color = style.seriesColor(ctx.theme(), i);
			g.fill(x, y, x + barW, plot.bottom() - 2, color);
			// The hovered bar gets a highlight; when there is more than one bar, every other bar
			// is veiled.
			if (hover) {
				if (state.hoveredDatumIndex() == i)
					ChartHighlightRenderer.barHighlight(g, x, y, barW, plot.bottom() - 2, style);
				else if (series.points().size() > 1)
					ChartHighlightRenderer.barInactiveVeil(g, x, y, barW, plot.bottom() - 2, style);
			}
			x += barW + gap;
		}
	}
}
