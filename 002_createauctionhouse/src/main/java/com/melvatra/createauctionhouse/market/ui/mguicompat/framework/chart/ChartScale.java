/*
 * Computes the mapping between chart data values and screen pixels. fromModel scans every series
 * point, plus OHLC bars for candle charts, to find the x range and the y range of each axis,
 * splitting y between left and right only on DUAL_AXIS charts. It then widens empty or zero-width
 * ranges and pads or rounds the left range by chart kind. toX and toY map values linearly into a
 * plot Bounds, and nearestPointIndex reverses the x mapping to find the point under a mouse
 * position. Instances are immutable, so one scale can be shared by layout, hit testing and
 * rendering.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

import java.util.List;

public final class ChartScale {
    private final double xMin;
    private final double xMax;
    private final double yMin;
    private final double yMax;
    private final double yRightMin;
    private final double yRightMax;
    private final boolean dualY;

    public ChartScale(double xMin, double xMax, double yMin, double yMax, double yRightMin, double yRightMax, boolean dualY) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.yRightMin = yRightMin;
        this.yRightMax = yRightMax;
        this.dualY = dualY;
    }

    /**
     * Each extreme starts at an infinity so the first value replaces it; a bound that stays
     * infinite means no data reached that axis.
     */
    public static ChartScale fromModel(ChartModel model) {
        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yLeftMin = Double.POSITIVE_INFINITY;
        double yLeftMax = Double.NEGATIVE_INFINITY;
        double yRightMin = Double.POSITIVE_INFINITY;
        double yRightMax = Double.NEGATIVE_INFINITY;
        boolean dual = model.kind() == ChartKind.DUAL_AXIS;
        for (ChartSeries s : model.series()) {
            // A series marked RIGHT feeds the right range only on DUAL_AXIS charts; on any other
            // kind its values go into the left range.
            boolean right = dual && s.axisSide() == ChartAxisSide.RIGHT;
            for (ChartPoint p : s.points()) {
                xMin = Math.min(xMin, p.x());
                xMax = Math.max(xMax, p.x());
                if (right) {
                    yRightMin = Math.min(yRightMin, p.y());
                    yRightMax = Math.max(yRightMax, p.y());
                } else {
                    yLeftMin = Math.min(yLeftMin, p.y());
                    yLeftMax = Math.max(yLeftMax, p.y());
                }
            }
        }
        // For candles the x range covers the bar positions 0..size-1, so 5 bars give at least
        // 0..4, while y spans every bar's low and high.
        if (model.kind() == ChartKind.STOCK_CANDLE) {
            for (OhlcBar bar : model.ohlcBars()) {
                xMin = Math.min(xMin, 0);
                xMax = Math.max(xMax, Math.max(0, model.ohlcBars().size() - 1));
                yLeftMin = Math.min(yLeftMin, bar.low());
                yLeftMax = Math.max(yLeftMax, bar.high());
            }
        }
        // With no data, x falls back to 0..1; if every x is equal, say 3, the range becomes 3..4,
        // so toX never divides by zero.
        if (!Double.isFinite(xMin)) {
            xMin = 0;
            xMax = 1;
        }
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (!Double.isFinite(yLeftMin)) {
            yLeftMin = 0;
            yLeftMax = 1;
        }
        if (yLeftMax <= yLeftMin) {
            yLeftMax = yLeftMin + 1;
        }
        if (model.isCartesian() || model.kind() == ChartKind.STOCK_CANDLE
            || model.kind() == ChartKind.STOCK_LINE) {
            // Pads each end by 8% of the span, so a range of 10..20 becomes 9.2..20.8.
            double span = yLeftMax - yLeftMin;
            double pad = Math.max(span * 0.08, span > 0 ? span * 0.02 : 0.01);
            yLeftMin -= pad;
            yLeftMax += pad;
        }
        // Bar charts start at zero and end at the current max rounded up to a whole number, for
        // example 20.8 becomes 21. This replaces any padding.
        if (model.kind() == ChartKind.BAR) {
            yLeftMin = 0;
            yLeftMax = niceCountAxisMax(model, yLeftMax);
        }
        // A right axis with no data copies the final left range, so both axes line up.
        if (!Double.isFinite(yRightMin)) {
            yRightMin = yLeftMin;
            yRightMax = yLeftMax;
        }
        if (yRightMax <= yRightMin) {
            yRightMax = yRightMin + 1;
        }
        return new ChartScale(xMin, xMax, yLeftMin, yLeftMax, yRightMin, yRightMax, dual);
    }

    public double xMin() {
        return xMin;
    }

    public double xMax() {
        return xMax;
    }

    /**
     * The right range is returned only when the scale is dual; otherwise every side gets the left
     * range.
     */
    public double yMin(ChartAxisSide side) {
        return side == ChartAxisSide.RIGHT && dualY ? yRightMin : yMin;
    }

    public double yMax(ChartAxisSide side) {
        return side == ChartAxisSide.RIGHT && dualY ? yRightMax : yMax;
    }

    /**
     * t is 0 at xMin and 1 at xMax. With range 0..10, plot x 100 and width 200, x = 5 maps to 200.
     * Values outside the range land outside the plot.
     */
    public int toX(Bounds plot, double x) {
        double t = (x - xMin) / (xMax - xMin);
        return plot.x() + (int) Math.round(t * plot.width());
    }

    /**
     * Subtracts from the bottom so larger values sit higher. With range 0..10, bottom 300 and
     * height 100, y = 10 maps to 200.
     */
    public int toY(Bounds plot, double y, ChartAxisSide side) {
        double min = yMin(side);
        double max = yMax(side);
        double t = (y - min) / (max - min);
        return plot.bottom() - (int) Math.round(t * plot.height());
    }

    /** Nearest point by screen X on a series; binary search when data is sorted by X. */
    public int nearestPointIndex(ChartSeries series, int mouseX, Bounds plot) {
        // An empty series returns -1, so callers must check before indexing.
        List<ChartPoint> pts = series.points();
        if (pts.isEmpty()) {
            return -1;
        }
        // The sortedness check is itself a linear pass, made on every call.
        if (isSortedX(pts)) {
            return nearestSorted(pts, mouseX, plot);
        }
        // Unsorted fallback: compares every point's pixel x. Strict < keeps the earliest index on
        // ties.
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < pts.size(); i++) {
            int px = toX(plot, pts.get(i).x());
            int d = Math.abs(px - mouseX);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** Nearest point index on the first series (shared X mode). */
    public int nearestSharedXIndex(ChartModel model, int mouseX, Bounds plot) {
        if (model.series().isEmpty()) {
            return -1;
        }
        return nearestPointIndex(model.series().get(0), mouseX, plot);
    }

    private int nearestSorted(List<ChartPoint> pts, int mouseX, Bounds plot) {
        // Inverts toX to get the data x under the mouse. Math.max(1, width) avoids a division by
        // zero on a zero-width plot.
        double targetX = xMin + (mouseX - plot.x()) / (double) Math.max(1, plot.width()) * (xMax - xMin);
        int lo = 0;
        int hi = pts.size() - 1;
        // Lower-bound search: lo ends at the first index whose x is at least targetX, or at the
        // last index if none is.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (pts.get(mid).x() < targetX) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Checks the left neighbour in screen pixels as well, since the target can be closer to
        // it. On equal distance the earlier point wins.
        if (lo > 0) {
            int pxLo = toX(plot, pts.get(lo - 1).x());
            int pxHi = toX(plot, pts.get(lo).x());
            if (Math.abs(pxLo - mouseX) <= Math.abs(pxHi - mouseX)) {
                return lo - 1;
            }
        }
        return Math.min(lo, pts.size() - 1);
    }

    /**
     * Rounds the max up to a whole number, so 0.3 gives 1. A max of zero or below gives 4.
     */
    private static double niceCountAxisMax(ChartModel model, double dataMax) {
        long ceil = (long) Math.ceil(Math.max(0, dataMax));
        if (ceil == 0) {
            return 4;
        }
        return ceil;
    }

    /**
     * Non-decreasing order counts as sorted, so repeated x values are allowed.
     */
    private static boolean isSortedX(List<ChartPoint> pts) {
        for (int i = 1; i < pts.size(); i++) {
            if (pts.get(i).x() < pts.get(i - 1).x()) {
                return false;
            }
        }
        return true;
    }
}
