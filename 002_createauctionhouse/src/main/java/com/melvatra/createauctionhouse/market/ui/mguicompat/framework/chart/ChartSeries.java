/*
 * Holds one immutable chart series: a name, a list of points, the axis side it is plotted against
 * and a colour index. The constructor turns a null name into an empty string and copies the point
 * list. The factories build a series from a float array, one point per array position, or from
 * varargs points; the shorter forms use the left axis and colour index -1.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

public final class ChartSeries {
    private final String name;
    private final List<ChartPoint> points;
    private final ChartAxisSide axisSide;
    private final int colorIndex;

    public ChartSeries(String name, List<ChartPoint> points, ChartAxisSide axisSide, int colorIndex) {
        this.name = name == null ? "" : name;
        // List.copyOf throws on a null list or null elements, and later changes to the caller's
        // list do not affect this series.
        this.points = List.copyOf(points);
        this.axisSide = axisSide;
        this.colorIndex = colorIndex;
    }

    public String name() {
        return name;
    }

    public List<ChartPoint> points() {
        return points;
    }

    public ChartAxisSide axisSide() {
        return axisSide;
    }

    public int colorIndex() {
        return colorIndex;
    }

    /**
     * Returns false for both null and empty names, since a null name is stored as an empty string.
     */
    public boolean hasName() {
        return !name.isEmpty();
    }

    public static ChartSeries indexed(String name, float[] values) {
        return indexed(name, values, ChartAxisSide.LEFT, -1);
    }

    /**
     * Each value is passed to ChartPoint.index along with its array position.
     */
    public static ChartSeries indexed(String name, float[] values, ChartAxisSide side, int colorIndex) {
        List<ChartPoint> pts = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            pts.add(ChartPoint.index(i, values[i]));
        }
        return new ChartSeries(name, pts, side, colorIndex);
    }

    public static ChartSeries of(String name, ChartPoint... points) {
        return new ChartSeries(name, List.of(points), ChartAxisSide.LEFT, -1);
    }
}
