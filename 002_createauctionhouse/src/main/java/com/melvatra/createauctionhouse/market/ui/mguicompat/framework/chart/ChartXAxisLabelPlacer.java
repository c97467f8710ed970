/*
 * Chooses which x-axis labels to draw under the plot and where to centre them, using the first
 * series' points only. place checks that the axis is on and that one text line fits below the plot
 * inside the clip, then tries each formatter stage in order. For each stage, tryPlace widens the
 * stride between labelled points until placeIndices finds a row that fits. A row fits when every
 * label lies inside the clip, every centre lies inside the plot, and neighbours are at least the
 * pad apart. The first non-empty row wins, and an empty list means no labels.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.Font;

/**
 * Picks which X-axis labels to draw and where, with stride/formatter fallback and collision checks.
 */
public final class ChartXAxisLabelPlacer {

    private ChartXAxisLabelPlacer() {
    }

    /**
     * One label to draw: the point index it belongs to, its text, the pixel x of its centre and
     * its text width in pixels.
     */
    public record PlacedLabel(int index, String text, int centerX, int width) {
    }

    public static List<PlacedLabel> place(
            GuiContext ctx,
            ChartModel model,
            ChartOptions options,
            ChartScale scale,
            Bounds plot,
            Bounds clip
    ) {
        if (!options.xAxis() || model.isEmpty() || model.series().isEmpty()) {
            return List.of();
        }
        List<ChartPoint> points = model.series().get(0).points();
        int n = points.size();
        if (n == 0) {
            return List.of();
        }
        Font font = ctx.font();
        int pad = ctx.spacing(4);
        int labelTop = plot.bottom() + ctx.spacing(2);
        int labelH = font.lineHeight;
        // labelTop is used only for this fit test; if a full text line does not fit below the plot
        // inside the clip, no stage could succeed.
        if (labelTop + labelH > clip.bottom()) {
            return List.of();
        }

        // Stages go from most to least detailed text: the full formatter, then two compact date
        // forms, then short numbers, and last the full formatter on the endpoints alone.
        for (FormatterStage stage : formatterStages(options)) {
            List<PlacedLabel> placed = tryPlace(font, points, scale, plot, clip, pad, stage);
            if (!placed.isEmpty()) {
                return placed;
            }
        }
        return List.of();
    }

    private static List<PlacedLabel> tryPlace(
            Font font,
            List<ChartPoint> points,
            ChartScale scale,
            Bounds plot,
            Bounds clip,
            int pad,
            FormatterStage stage
    ) {
        int n = points.size();
        if (stage.onlyEndpoints()) {
            return placeIndices(font, points, scale, plot, clip, pad, stage.formatter(), List.of(0, n - 1));
        }

        // Stride 1 labels every point, and each larger stride keeps 0, stride, 2*stride and so on
        // plus the last index. For n = 10 and stride 4 the row is 0, 4, 8, 9, and at stride n it
        // is just the first and last point.
        for (int stride = 1; stride <= n; stride++) {
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < n; i += stride) {
                indices.add(i);
            }
            if (indices.get(indices.size() - 1) != n - 1) {
                indices.add(n - 1);
            }
            List<PlacedLabel> placed = placeIndices(font, points, scale, plot, clip, pad, stage.formatter(), indices);
            if (!placed.isEmpty()) {
                return placed;
            }
        }
        return List.of();
    }

    private static List<PlacedLabel> placeIndices(
            Font font,
            List<ChartPoint> points,
            ChartScale scale,
            Bounds plot,
            Bounds clip,
            int pad,
            DoubleFunction<String> formatter,
            List<Integer> indices
    ) {
        List<PlacedLabel> out = new ArrayList<>();
        // Starting at Integer.MIN_VALUE lets the first label pass the gap test for a non-negative
        // pad.
        int prevRight = Integer.MIN_VALUE;
        for (int index : indices) {
            if (index < 0 || index >= points.size()) {
                continue;
            }
            ChartPoint pt = points.get(index);
            String text = formatPointLabel(pt, formatter);
            int cx = scale.toX(plot, pt.x());
            int w = font.width(text);
            // Integer halving loses a pixel on odd widths, so w = 15 at cx = 100 gives left 93 and
            // right 107.
            int left = cx - w / 2;
            int right = cx + w / 2;
            // One label out of bounds or too close rejects the whole row rather than dropping that
            // label, so the caller moves on to a wider stride or the next stage.
            if (left < clip.x() || right > clip.right() || cx < plot.x() || cx > plot.right()) {
                return List.of();
            }
            if (left < prevRight + pad) {
                return List.of();
            }
            out.add(new PlacedLabel(index, text, cx, w));
            prevRight = right;
        }
        return out;
    }

    private static String formatPointLabel(ChartPoint pt, DoubleFunction<String> fallback) {
        // A non-blank category label wins over every stage's formatter, so the compact stages only
        // shorten points that lack one.
        if (pt.categoryLabel() != null && !pt.categoryLabel().isBlank()) {
            return pt.categoryLabel();
        }
        return fallback.apply(pt.x());
    }

    private record FormatterStage(DoubleFunction<String> formatter, boolean onlyEndpoints) {
    }

    private static FormatterStage[] formatterStages(ChartOptions options) {
        DoubleFunction<String> full = options.xLabelFormatter();
        return new FormatterStage[] {
                new FormatterStage(full, false),
                new FormatterStage(x -> compactDate(x, false), false),
                new FormatterStage(x -> compactDate(x, true), false),
                new FormatterStage(ChartXAxisLabelPlacer::shortCompact, false),
                new FormatterStage(full, true)
        };
    }

    /**
     * Truncates x to a whole number. The hour form takes it modulo 24 with floorMod, so 50 gives
     * "02:00" and -1 gives "23:00". The other form prints the hundreds pair and the last two
     * digits, so 10507 gives "5/7".
     */
    private static String compactDate(double x, boolean hourOnly) {
        long v = (long) x;
        if (hourOnly) {
            return String.format("%02d:00", Math.floorMod(v, 24));
        }
        return String.format("%d/%d", (v / 100) % 100, v % 100);
    }

    /**
     * Truncates, then divides down with integer division, so 2,500,000 gives "2M" and 1,999 gives
     * "1k"; values below 1,000, negatives included, print as plain integers.
     */
    private static String shortCompact(double x) {
        long v = (long) x;
        if (v >= 1_000_000L) {
            return (v / 1_000_000L) + "M";
        }
        if (v >= 1_000L) {
            return (v / 1_000L) + "k";
        }
        return Long.toString(v);
    }
}
