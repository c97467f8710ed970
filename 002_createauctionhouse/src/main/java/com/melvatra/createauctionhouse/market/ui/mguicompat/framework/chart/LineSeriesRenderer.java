/*
 * Turns chart series into pixel polylines and draws them. buildScreenPoints maps each series'
 * points through the scale into interleaved x, y arrays. buildDisplayPoints optionally swaps those
 * arrays for Catmull-Rom curves. render draws each polyline pixel by pixel, dims series that are
 * not hovered, and adds hover emphasis and a point ring.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import net.minecraft.client.gui.GuiGraphics;

public final class LineSeriesRenderer {

    private LineSeriesRenderer() {
    }

    public static float[][] buildDisplayPoints(ChartOptions options, float[][] screenPoints) {
        if (!options.smoothLines() || screenPoints.length == 0) {
            // Without smoothing the very same arrays are returned, not copies.
            return screenPoints;
        }
        float[][] display = new float[screenPoints.length][];
        for (int s = 0; s < screenPoints.length; s++) {
            display[s] = LineSmoothing.catmullRom(screenPoints[s], options.smoothSegments());
        }
        return display;
    }

    public static float[][] buildScreenPoints(ChartModel model, ChartScale scale, Bounds plot) {
        float[][] out = new float[model.series().size()][];
        for (int s = 0; s < model.series().size(); s++) {
            ChartSeries series = model.series().get(s);
            // Each series yields x0, y0, x1, y1 and so on, so point i sits at indices 2i and 2i+1.
            // Each y is mapped against the series' own axis side, so left- and right-axis series
            // can share one plot.
            float[] pts = new float[series.points().size() * 2];
            for (int i = 0; i < series.points().size(); i++) {
                ChartPoint p = series.points().get(i);
                pts[i * 2] = scale.toX(plot, p.x());
                pts[i * 2 + 1] = scale.toY(plot, p.y(), series.axisSide());
            }
            out[s] = pts;
        }
        return out;
    }

    public static void render(
            GuiGraphics g,
            GuiContext ctx,
            ChartModel model,
            ChartOptions options,
            ChartStyle style,
            ChartRegions regions,
            ChartInteractionState state,
            float[][] screenPoints
    ) {
        regions.plot();
        boolean hover = options.hoverHighlight() && state.hovering();
        float[][] displayPoints = buildDisplayPoints(options, screenPoints);

        for (int s = 0; s < model.series().size() && s < displayPoints.length; s++) {
            float[] pts = displayPoints[s];
            // Fewer than four floats means fewer than two points, leaving no segment to draw.
            if (pts == null || pts.length < 4) {
                continue;
            }
            int stockColor = stockLineColor(model, s);
            int color = stockColor != -1 ? stockColor : style.seriesColor(ctx.theme(), s);
            // Dimming applies only when there is more than one series. A stock colour keeps its
            // RGB and gets alpha 0x99, so 0xFF55FF55 becomes 0x9955FF55.
            if (hover && model.series().size() > 1 && s != state.hoveredSeriesId()) {
                color = stockColor != -1
                        ? (stockColor & 0x00FFFFFF) | 0x99000000
                        : style.seriesColorDimmed(ctx.theme(), s);
            }
            for (int i = 0; i < pts.length - 2; i += 2) {
                drawLine(g, (int) pts[i], (int) pts[i + 1], (int) pts[i + 2], (int) pts[i + 3], color);
            }
        }

        // Emphasis is drawn after every series so it sits on top, and it uses the theme series
        // colour even for a stock line.
        if (hover) {
            int s = state.hoveredSeriesId();
            if (s >= 0 && s < displayPoints.length) {
                int emphColor = style.seriesColor(ctx.theme(), s);
                ChartHighlightRenderer.lineSeriesEmphasis(g, displayPoints[s], emphColor, ctx.spacing(2));
            }
            if (state.hovering()) {
                ChartHighlightRenderer.pointRing(g, ctx, state.anchorX(), state.anchorY(), style, ctx.theme());
            }
        }
    }

    /** Up/down colour for the first stock-line series, or -1 when none applies. */
    private static int stockLineColor(ChartModel model, int seriesIndex) {
        if (model.kind() != ChartKind.STOCK_LINE || seriesIndex != 0 || model.series().isEmpty()) {
            return -1;
        }
        ChartSeries series = model.series().get(0);
        if (series.points().isEmpty()) {
            return -1;
        }
        double first = series.points().get(0).y();
        double last = series.points().get(series.points().size() - 1).y();
        // Only series 0 of a STOCK_LINE chart gets this colour, and a flat series, with last equal
        // to first, takes the up colour.
        return last >= first ? 0xFF55FF55 : 0xFFFF5555;
    }

    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Steps along the longer axis so each step moves at most one pixel, and equal endpoints
        // give steps = 0 and a single pixel. From (0,0) to (3,1), t is 0, 1/3, 2/3 and 1, filling
        // (0,0), (1,0), (2,0) and (3,1).
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0f : (float) i / steps;
            int x = (int) (x0 + (x1 - x0) * t);
            int y = (int) (y0 + (y1 - y0) * t);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }
}
