/*
 * Splits a chart's outer bounds into stacked regions: an optional title row, an optional legend
 * block, then a plot area inset by axis gutters, all returned as one ChartRegions. A running y
 * cursor moves down as each region claims height, so the title must be placed before the legend
 * and both before the plot. compute needs a legend model such as buildLegend returns, and measures
 * its wrapped height with measureLegendHeight. shouldShowLegend is a separate rule check that
 * compute itself does not call.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Computes structural regions: title, legend, axis gutters, plot.
 */
public final class ChartLayout {

    private ChartLayout() {
    }

    /**
     * Horizontal space is the bounds minus pad on both sides; vertical space is whatever the title
     * and legend leave. For example, with lineHeight 9 and gap 4, a title takes 13 pixels and the
     * cursor moves 13 down.
     */
    public static ChartRegions compute(GuiContext ctx, Bounds bounds, ChartModel model, ChartOptions options, ChartLegendModel legend) {
        // Empty bounds skip all measuring and return regions built from the bounds alone.
        if (bounds.isEmpty()) {
            return ChartRegions.empty(bounds);
        }

        Font font = ctx.font();
        int pad = ctx.spacing(6);
        int gap = ctx.spacing(4);
        int y = bounds.y() + pad;
        int innerW = bounds.width() - pad * 2;

        Bounds title = Bounds.EMPTY;
        // The title is never null, because ChartModel swaps a null title for an empty component;
        // an empty title string reserves no row.
        if (options.showInternalTitle() && !model.title().getString().isEmpty()) {
            int th = font.lineHeight + gap;
            title = new Bounds(bounds.x() + pad, y, innerW, th);
            y += th;
        }

        Bounds legendBounds = Bounds.EMPTY;
        if (options.legend() && !legend.isEmpty()) {
            // Only polar charts with more than LEGEND_COMPACT_THRESHOLD (6) entries use the
            // compact legend, so a seven-slice pie gets smaller swatches and gaps.
            boolean compact = model.isPolar() && legend.items().size() > LEGEND_COMPACT_THRESHOLD;
            int lh = measureLegendHeight(ctx, legend, innerW, gap, compact);
            legendBounds = new Bounds(bounds.x() + pad, y, innerW, lh);
            // The legend adds a trailing gap here, but the title does not, because the title
            // height th already includes one gap.
            y += lh + gap;
        }

        int leftGutter = 0;
        int rightGutter = 0;
        int bottomGutter = 0;
        // Polar charts get no gutters, so their plot spans the full inner width.
        if (model.isCartesian()) {
            if (options.yAxis()) {
                leftGutter = measureYAxisGutter(ctx, model, options, ChartAxisSide.LEFT);
            }
            // The right gutter needs both the DUAL_AXIS kind and the rightYAxis option, and is
            // measured against the right-side scale.
            if (model.kind() == ChartKind.DUAL_AXIS && options.rightYAxis()) {
                rightGutter = measureYAxisGutter(ctx, model, options, ChartAxisSide.RIGHT);
            }
            if (options.xAxis()) {
                bottomGutter = font.lineHeight + ctx.spacing(6);
            }
        }

        int plotX = bounds.x() + pad + leftGutter;
        // The plot starts one more pad below the cursor, so the legend or title is separated from
        // it by a gap plus a pad.
        int plotY = y + pad;
        // Both sizes are clamped to at least 1, so oversized gutters still give a 1-pixel plot:
        // width 40, pad 6, left gutter 40 gives 40 - 12 - 40 = -12, which becomes 1.
        int plotW = Math.max(1, bounds.width() - pad * 2 - leftGutter - rightGutter);
        int plotH = Math.max(1, bounds.bottom() - plotY - pad - bottomGutter);
        Bounds plot = new Bounds(plotX, plotY, plotW, plotH);

        return new ChartRegions(bounds, title, legendBounds, plot, bounds, leftGutter, rightGutter, bottomGutter);
    }

    /**
     * Returns an empty legend when the option is off. Polar charts list one entry per point of the
     * first series only. Other kinds list one entry per series, with colours taken from the
     * entry's index.
     */
    public static ChartLegendModel buildLegend(ChartModel model, ChartOptions options, ChartStyle style, GuiContext ctx) {
        if (!options.legend()) {
            return new ChartLegendModel(List.of());
        }
        List<ChartLegendModel.Item> items = new ArrayList<>();
        if (model.isPolar() && !model.series().isEmpty()) {
            ChartSeries s = model.series().get(0);
            for (int i = 0; i < s.points().size(); i++) {
                ChartPoint p = s.points().get(i);
                String label = p.categoryLabel() != null && !p.categoryLabel().isEmpty() ? p.categoryLabel()
                        : (s.hasName() && s.points().size() == 1 ? s.name() : "Slice " + (i + 1));
                items.add(new ChartLegendModel.Item(label, style.seriesColor(ctx.theme(), i), i));
            }
        } else {
            boolean multi = model.series().size() > 1;
            for (int i = 0; i < model.series().size(); i++) {
                ChartSeries s = model.series().get(i);
                // A lone unnamed series gets no entry, which leaves the legend empty, so compute
                // reserves no legend space for it.
                if (multi || s.hasName()) {
                    String label = s.hasName() ? s.name() : "Series " + (i + 1);
                    if (model.kind() == ChartKind.DUAL_AXIS) {
                        label += s.axisSide() == ChartAxisSide.RIGHT ? " (R)" : " (L)";
                    }
                    items.add(new ChartLegendModel.Item(label, style.seriesColor(ctx.theme(), i), i));
                }
            }
        }
        return new ChartLegendModel(items);
    }

    /**
     * MULTI_LINE and DUAL_AXIS always show a legend when the option is on, even with no series.
     * Polar charts need more than one slice. Other kinds need several series or one named series.
     */
    public static boolean shouldShowLegend(ChartModel model, ChartOptions options) {
        if (!options.legend()) {
            return false;
        }
        if (model.kind() == ChartKind.MULTI_LINE || model.kind() == ChartKind.DUAL_AXIS) {
            return true;
        }
        if (model.isPolar()) {
            return !model.series().isEmpty() && model.series().get(0).points().size() > 1;
        }
        if (model.series().size() > 1) {
            return true;
        }
        return model.series().size() == 1 && model.series().get(0).hasName();
    }

    private static final int LEGEND_COMPACT_THRESHOLD = 6;

    /**
     * Samples six evenly spaced values across the side's y range (t = 0, 0.2 … 1), formats each,
     * and keeps the widest label plus spacing(8). For a range of 0 to 50 it measures "0", "10", …
     * "50". The width of "0" is the minimum, and the scale is rebuilt from the model on every
     * call.
     */
    private static int measureYAxisGutter(GuiContext ctx, ChartModel model, ChartOptions options, ChartAxisSide side) {
        Font font = ctx.font();
        ChartScale scale = ChartScale.fromModel(model);
        int maxW = font.width("0");
        int ticks = 5;
        for (int i = 0; i <= ticks; i++) {
            double t = (double) i / ticks;
            double v = scale.yMin(side) + (scale.yMax(side) - scale.yMin(side)) * t;
            maxW = Math.max(maxW, font.width(options.formatValue(v)));
        }
        return maxW + ctx.spacing(8);
    }

    /**
     * Greedy row wrapping: an item opens a new row when the row already holds something and the
     * item plus one gap would pass maxWidth, so an item wider than maxWidth still sits alone on
     * its own row. Height is rows × rowH plus the gaps between rows: two rows with rowH 9 and gap
     * 4 give 22. Compact mode replaces the caller's gap with spacing(4).
     */
    private static int measureLegendHeight(GuiContext ctx, ChartLegendModel legend, int maxWidth, int gap, boolean compact) {
        Font font = ctx.font();
        int swatch = compact ? ctx.spacing(6) : ctx.spacing(8);
        gap = compact ? ctx.spacing(4) : gap;
        int rowH = Math.max(swatch, font.lineHeight);
        int x = 0;
        // Starts at one row, so even an empty legend measures one row height.
        int rows = 1;
        for (ChartLegendModel.Item item : legend.items()) {
            int w = swatch + ctx.spacing(4) + font.width(item.label());
            if (x > 0 && x + gap + w > maxWidth) {
                rows++;
                x = 0;
            }
            x += (x == 0 ? 0 : gap) + w;
        }
        return rows * rowH + Math.max(0, rows - 1) * gap;
    }
}
