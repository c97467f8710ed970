/*
 * Computes the geometry of a pie or donut chart: a circle centred in the plot and sized to its
 * shorter side, an inner radius for donuts, and one angular slice per point whose sweep is
 * proportional to the point's y value. Slices are laid out in series order, starting at the top of
 * the circle. Each slice is narrowed by a gap that is split evenly across both of its edges.
 * anchorX and anchorY turn a slice index into a screen point on that slice's mid-angle.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;

public record ChartPolarLayout(
        int cx,
        int cy,
        int outerRadius,
        int innerRadius,
        float sum,
        List<Slice> slices
) {
    public record Slice(int index, float startRad, float sweepRad, float midRad) {
        public float endRad() {
            return startRad + sweepRad;
        }
    }

    public static ChartPolarLayout compute(GuiContext ctx, Bounds plot, ChartSeries series, boolean donut) {
        float sum = 0f;
        for (ChartPoint p : series.points()) {
            sum += p.y();
        }

        int size = Math.min(plot.width(), plot.height());
        // Example: for a 100x80 plot where ctx.spacing(4) is 4, size is 80 and the outer radius is
        // max(8, 40 - 4) = 36.
        int outerR = Math.max(8, size / 2 - ctx.spacing(4));
        float innerRatio = donut ? 0.55f : 0f;
        // The donut hole is 55% of the outer radius, and never less than 4; for an outer radius of
        // 36 that is round(19.8) = 20.
        int innerR = donut ? Math.max(4, Math.round(outerR * innerRatio)) : 0;
        int cx = plot.x() + plot.width() / 2;
        int cy = plot.y() + plot.height() / 2;

        List<Slice> slices = new ArrayList<>();
        // A zero or negative total leaves the slice list empty and sum 0, so the anchor methods
        // fall back to the centre.
        if (sum <= 0f) {
            return new ChartPolarLayout(cx, cy, outerR, innerR, 0f, slices);
        }

        float gap = PolarAngle.gapRadians(series.points().size(), outerR);
        float start = -((float) Math.PI / 2f);

        for (int i = 0; i < series.points().size(); i++) {
            // Example: y values 1 and 3 give a sum of 4 and sweeps of π/2 and 3π/2.
            float sweep = (float) (series.points().get(i).y() / sum * ((float) Math.PI * 2f));
            float usable = Math.max(0f, sweep - gap);
            // The slice starts half a gap into its share and loses a whole gap of sweep, clamped
            // at 0. start still advances by the full sweep, so the gaps sit centred on the slice
            // boundaries.
            float s0 = start + gap * 0.5f;
            float mid = s0 + usable * 0.5f;
            slices.add(new Slice(i, s0, usable, mid));
            start += sweep;
        }

        return new ChartPolarLayout(cx, cy, outerR, innerR, sum, slices);
    }

    public int anchorX(int sliceIndex) {
        if (sliceIndex < 0 || sliceIndex >= slices.size()) {
            return cx;
        }
        // The anchor lies 35% of the ring thickness in from the outer edge. For outer 36 and inner
        // 20 that is 36 - 16*0.35 = 30.4, and for a pie it is 0.65 of the outer radius.
        float r = outerRadius - (outerRadius - innerRadius) * 0.35f;
        return cx + (int) (Math.cos(slices.get(sliceIndex).midRad()) * r);
    }

    public int anchorY(int sliceIndex) {
        if (sliceIndex < 0 || sliceIndex >= slices.size()) {
            return cy;
        }
        float r = outerRadius - (outerRadius - innerRadius) * 0.35f;
        return cy + (int) (Math.sin(slices.get(sliceIndex).midRad()) * r);
    }
}
