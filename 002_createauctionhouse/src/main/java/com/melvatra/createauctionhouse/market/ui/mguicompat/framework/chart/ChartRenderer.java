/*
 * Draws a complete chart widget in a fixed order. First come the rounded background, the title and
 * the legend. Then comes either a "No data" message or, for cartesian charts, the grid and axis
 * labels, followed by the series clipped to the plot and an optional vertical hover guide. The
 * tooltip comes last. Layout regions, scales, projected points, polar geometry and legend hit
 * boxes are all passed in rather than computed here. Series drawing is dispatched by chart kind to
 * a separate renderer for each kind.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import net.minecraft.client.gui.GuiGraphics;

/** Draw background, grid, series, and tooltip for a chart widget. */
public final class ChartRenderer {
    private ChartRenderer() {
    }

    public static void render(
            GuiGraphics g,
            GuiContext ctx,
            ChartModel model,
            ChartOptions options,
            ChartRegions regions,
            ChartScale scale,
            ChartStyle style,
            ChartLegendModel legend,
            ChartInteractionState state,
            float[][] screenPoints,
            ChartPolarLayout polar,
            java.util.List<ChartLegendLayout.Hit> legendHits,
            ChartTooltipModel tooltip
    ) {
        // Polar charts with more than 6 legend items use smaller swatches and gaps: spacing(6) and
        // spacing(4) instead of spacing(8) for both.
        boolean compactLegend = model.isPolar() && legend.items().size() > 6;

        renderBackground(g, style, regions.full());
        renderTitle(g, ctx, model, options, style, regions.title());
        // The title and legend are drawn before the empty check, so they still show when there is
        // no data.
        renderLegend(g, ctx, legend, style, regions.legend(), state, legendHits, compactLegend);

        if (model.isEmpty()) {
            renderEmpty(g, ctx, style, regions.plot());
            return;
        }

        if (model.isCartesian()) {
            renderGrid(g, ctx, options, style, regions);
            renderAxes(g, ctx, model, options, style, regions, scale);
        }

        // Series and hover guide are clipped to the plot; the clip is popped before the tooltip so
        // the tooltip can extend past the plot.
        ctx.pushClip(g, regions.plot());
        renderSeries(g, ctx, model, options, style, regions, scale, state, screenPoints, polar);
        if (model.showsHoverGuide()) {
            renderHoverGuide(g, ctx, options, style, regions.plot(), state);
        }
        ctx.popClip(g);

        if (options.tooltip() && tooltip != null && !tooltip.isEmpty() && state.hovering()) {
            // When a polar chart is hovered through its legend, the anchor is taken from the
            // hovered slice's geometry; otherwise the anchor stored in the interaction state is
            // used.
            ChartDatumAnchor anchor = model.isPolar() && state.legendHover()
                    ? ChartDatumAnchor.polar(polar, state.hoveredSliceId())
                    : new ChartDatumAnchor(state.anchorX(), state.anchorY());
            renderTooltip(g, ctx, options, style, regions.tooltipClamp(), tooltip, anchor);
        }
    }

    private static void renderBackground(GuiGraphics g, ChartStyle style, Bounds full) {
        RoundRects.fill(g, full.x(), full.y(), full.width(), full.height(), 4, style.background());
    }

    private static void renderTitle(GuiGraphics g, GuiContext ctx, ChartModel model, ChartOptions options, ChartStyle style, Bounds title) {
        // Skipped when the option is off, there is no title region, or the title text is empty.
        if (!options.showInternalTitle() || title.isEmpty() || model.title().getString().isEmpty()) {
            return;
        }
        g.drawString(ctx.font(), model.title(), title.x(), title.y(), style.text(), false);
    }

    private static void renderLegend(
            GuiGraphics g,
            GuiContext ctx,
            ChartLegendModel legend,
            ChartStyle style,
            Bounds area,
            ChartInteractionState state,
            java.util.List<ChartLegendLayout.Hit> hits,
            boolean compact
    ) {
        if (area.isEmpty() || legend.isEmpty()) {
            return;
        }
        net.minecraft.client.gui.Font font = ctx.font();
        int swatch = compact ? ctx.spacing(6) : ctx.spacing(8);
        int gap = compact ? ctx.spacing(4) : ctx.spacing(8);
        int rowH = Math.max(swatch, font.lineHeight);

        int x = area.x();
        int y = area.y();
        int hitIdx = 0;
        for (ChartLegendModel.Item item : legend.items()) {
            int w = swatch + ctx.spacing(4) + font.width(item.label());
            // An item wraps to a new row when it would pass the right edge, except when it is
            // already first in its row. An item wider than the area therefore sits alone on a row
            // instead of leaving an empty row above it.
            if (x > area.x() && x + w > area.right()) {
                x = area.x();
                y += rowH + gap;
            }
            // Hit bounds from the legend layout are used when available, matched to items by
            // position, so drawing lines up with hit-testing. Otherwise bounds are computed
            // locally from the running x and y.
            Bounds itemBounds = hitIdx < hits.size() ? hits.get(hitIdx).bounds() : new Bounds(x, y, w, rowH);
            // The item is highlighted when either the hovered datum index or the hovered series id
            // equals its seriesIndex.
            boolean highlighted = state.hovering() && (
                    state.hoveredDatumIndex() == item.seriesIndex()
                            || state.hoveredSeriesId() == item.seriesIndex());
            if (highlighted) {
                ChartHighlightRenderer.legendItemHighlight(g, itemBounds, item.color(), style);
            } else {
                // The swatch is centred vertically in the row. Example: with rowH 9 and swatch 8
                // it spans offsets (9-8)/2 = 0 to (9+8)/2 = 8.
                g.fill(itemBounds.x(), itemBounds.y() + (rowH - swatch) / 2,
                        itemBounds.x() + swatch, itemBounds.y() + (rowH + swatch) / 2, item.color());
            }
            g.drawString(font, item.label(),
                    itemBounds.x() + swatch + ctx.spacing(4),
                    itemBounds.y() + (rowH - font.lineHeight) / 2, style.mutedText(), false);
            x += w + gap;
            hitIdx++;
        }
    }

    private static void renderGrid(GuiGraphics g, GuiContext ctx, ChartOptions options, ChartStyle style, ChartRegions regions) {
        Bounds plot = regions.plot();
        if (!options.horizontalGrid() && !options.verticalGrid()) {
            return;
        }
        // Five intervals give six lines including both edges. Example: a height of 100 puts lines
        // at offsets 0, 20, 40, 60, 80 and 100.
        int ticks = 5;
        if (options.horizontalGrid()) {
            for (int i = 0; i <= ticks; i++) {
                int y = plot.y() + plot.height() * i / ticks;
                g.fill(plot.x(), y, plot.right(), y + 1, style.grid());
            }
        }
        if (options.verticalGrid()) {
            for (int i = 0; i <= ticks; i++) {
                int x = plot.x() + plot.width() * i / ticks;
                g.fill(x, plot.y(), x + 1, plot.bottom(), style.grid());
            }
        }
    }

    private static void renderAxes(
            GuiGraphics g,
            GuiContext ctx,
            ChartModel model,
            ChartOptions options,
            ChartStyle style,
            ChartRegions regions,
            ChartScale scale
    ) {
        net.minecraft.client.gui.Font font = ctx.font();
        Bounds plot = regions.plot();
        int ticks = 5;
        if (options.yAxis()) {
            int axisX = plot.x() - ctx.spacing(4);
            for (int i = 0; i <= ticks; i++) {
                double t = i / (double) ticks;
                // Tick values are linear from the left axis minimum to its maximum, with i = 0 at
                // the bottom. Example: min 0 and max 50 give labels 0, 10, 20, 30, 40, 50.
                double v = scale.yMin(ChartAxisSide.LEFT)
                        + (scale.yMax(ChartAxisSide.LEFT) - scale.yMin(ChartAxisSide.LEFT)) * t;
                int y = plot.bottom() - plot.height() * i / ticks;
                String label = options.formatValue(v);
                // Left labels are right-aligned against axisX and centred vertically on the tick.
                g.drawString(font, label, axisX - font.width(label), y - font.lineHeight / 2, style.axis(), false);
            }
        }
        // The right axis is drawn only for DUAL_AXIS charts with the option on; its labels are
        // left-aligned from axisX.
        if (model.kind() == ChartKind.DUAL_AXIS && options.rightYAxis()) {
            int axisX = plot.right() + ctx.spacing(4);
            for (int i = 0; i <= ticks; i++) {
                double t = i / (double) ticks;
                double v = scale.yMin(ChartAxisSide.RIGHT)
                        + (scale.yMax(ChartAxisSide.RIGHT) - scale.yMin(ChartAxisSide.RIGHT)) * t;
                int y = plot.bottom() - plot.height() * i / ticks;
                String label = options.formatValue(v);
                g.drawString(font, label, axisX, y - font.lineHeight / 2, style.axis(), false);
            }
        }
        if (options.xAxis() && !model.series().isEmpty()) {
            // The label clip spans the whole widget width from the plot top to the widget bottom,
            // so edge labels can extend into the gutters.
            Bounds labelClip = new Bounds(
                    regions.full().x(),
                    plot.y(),
                    regions.full().width(),
                    regions.full().bottom() - plot.y()
            );
            java.util.List<ChartXAxisLabelPlacer.PlacedLabel> labels =
                    ChartXAxisLabelPlacer.place(ctx, model, options, scale, plot, labelClip);
            int y = plot.bottom() + ctx.spacing(2);
            ctx.pushClip(g, labelClip);
            for (ChartXAxisLabelPlacer.PlacedLabel label : labels) {
                g.drawString(
                        font,
                        label.text(),
                        label.centerX() - label.width() / 2,
                        y,
                        style.axis(),
                        false
                );
            }
            ctx.popClip(g);
        }
    }

    private static void renderSeries(
            GuiGraphics g,
            GuiContext ctx,
            ChartModel model,
            ChartOptions options,
            ChartStyle style,
            ChartRegions regions,
            ChartScale scale,
            ChartInteractionState state,
            float[][] screenPoints,
            ChartPolarLayout polar
    ) {
        // Any kind not listed draws no series.
        switch (model.kind()) {
            case LINE, MULTI_LINE, DUAL_AXIS, STOCK_LINE -> LineSeriesRenderer.render(
                    g, ctx, model, options, style, regions, state, screenPoints
            );
            case STOCK_CANDLE -> StockCandleRenderer.render(
                    g, ctx, model, options, style, regions, scale, state
            );
            case BAR -> BarSeriesRenderer.render(
                    g, ctx, model, style, scale, regions.plot(), state, options
            );
            case PIE -> PieSeriesRenderer.render(
                    g, ctx, model, style, regions.plot(), state, options, polar, false
            );
            case DONUT -> DonutSeriesRenderer.render(
                    g, ctx, model, style, regions.plot(), state, options, polar
            );
            default -> {
            }
        }
    }

    private static void renderHoverGuide(GuiGraphics g, GuiContext ctx, ChartOptions options, ChartStyle style, Bounds plot, ChartInteractionState state) {
        // A negative guideX means no guide position is set.
        if (!options.hoverGuide() || !state.hovering() || state.guideX() < 0) {
            return;
        }
        // Only the x coordinate is really tested, by probing a y just inside the plot's top edge.
        if (plot.contains(state.guideX(), plot.y() + 1)) {
            g.fill(state.guideX(), plot.y(), state.guideX() + 1, plot.bottom(), style.hoverGuide());
        }
    }

    private static void renderTooltip(
            GuiGraphics g,
            GuiContext ctx,
            ChartOptions options,
            ChartStyle style,
            Bounds clamp,
            ChartTooltipModel tooltip,
            ChartDatumAnchor anchor
    ) {
        net.minecraft.client.gui.Font font = ctx.font();
        int pad = ctx.spacing(4);
        int lineH = font.lineHeight;
        int rowGap = 2;
        // The placement returns the tooltip box, kept within the clamp bounds, and says whether a
        // connector line to the anchor is drawn.
        ChartTooltipPlacement.Placed placed = ChartTooltipPlacement.place(
                font,
                tooltip,
                anchor,
                clamp,
                options.tooltipOptions(),
                pad,
                lineH,
                rowGap
        );
        if (placed.drawConnector()) {
            // The connector runs from the placement's end point to the bottom centre of the
            // tooltip box, and is drawn before the plate so the plate covers its end.
            drawConnector(
                    g,
                    placed.connectorEndX(),
                    placed.connectorEndY(),
                    placed.x() + placed.width() / 2,
                    placed.y() + placed.height(),
                    style.hoverGuide()
            );
        }
        RoundRects.plate(g, placed.x(), placed.y(), placed.width(), placed.height(), ctx.theme().radiusSmall(),
                style.tooltipBackground(), style.tooltipBorder());
        int ty = placed.y() + pad;
        // The header takes a row only when it is non-empty. Each row advances lineH + rowGap,
        // which is 11 with a 9-pixel font.
        if (!tooltip.header().isEmpty()) {
            g.drawString(font, tooltip.header(), placed.x() + pad, ty, style.mutedText(), false);
            ty += lineH + rowGap;
        }
        for (ChartTooltipModel.Row row : tooltip.rows()) {
            // A swatch colour of 0 means the row has no swatch; swatches are inset 2 pixels from
            // the top and bottom of the line.
            if (row.swatchColor() != 0) {
                g.fill(placed.x() + pad, ty + 2, placed.x() + pad + ctx.spacing(6), ty + lineH - 2, row.swatchColor());
            }
            int textColor = row.emphasized() ? style.text() : style.mutedText();
            // The label is indented spacing(10) to clear the swatch, and the value is
            // right-aligned to the inner right edge.
            g.drawString(font, row.label(), placed.x() + pad + ctx.spacing(10), ty, textColor, false);
            String val = row.value();
            g.drawString(font, val, placed.x() + placed.width() - pad - font.width(val), ty, textColor, false);
            ty += lineH + rowGap;
        }
    }

    private static void drawConnector(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Steps equal the larger of the x and y distances, so each step moves at most one pixel
        // per axis. Example: (0,0) to (3,6) gives 6 steps with x values 0,0,1,1,2,2,3. Equal
        // endpoints draw a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0f : i / (float) steps;
            int x = (int) (x0 + (x1 - x0) * t);
            int y = (int) (y0 + (y1 - y0) * t);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void renderEmpty(GuiGraphics g, GuiContext ctx, ChartStyle style, Bounds plot) {
        String msg = "No data";
        net.minecraft.client.gui.Font font = ctx.font();
        int tw = font.width(msg);
        // The message is centred horizontally and vertically in the plot.
        g.drawString(font, msg, plot.x() + (plot.width() - tw) / 2, plot.y() + plot.height() / 2 - font.lineHeight / 2, style.mutedText(), false);
    }
}
