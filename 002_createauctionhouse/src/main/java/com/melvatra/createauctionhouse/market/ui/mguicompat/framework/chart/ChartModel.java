/*
 * Immutable description of one chart: its kind, series, x axis, left and right y axes, title and
 * optional OHLC bars. Static factories build each kind with the axis set it needs; pies hide all
 * three axes, and only dual-axis charts show the right one. isCartesian, isPolar and
 * showsHoverGuide group kinds so that layout and rendering can branch on families rather than on
 * single kinds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class ChartModel {

    private final Component title;
    private final ChartKind kind;
    private final List<ChartSeries> series;
    private final ChartAxis xAxis;
    private final ChartAxis leftYAxis;
    private final ChartAxis rightYAxis;
    private final List<OhlcBar> ohlcBars;

    public ChartModel(Component title, ChartKind kind, List<ChartSeries> series, ChartAxis xAxis, ChartAxis leftYAxis, ChartAxis rightYAxis) {
        this(title, kind, series, xAxis, leftYAxis, rightYAxis, List.of());
    }

    public ChartModel(Component title, ChartKind kind, List<ChartSeries> series, ChartAxis xAxis, ChartAxis leftYAxis, ChartAxis rightYAxis, List<OhlcBar> ohlcBars) {
        // Substituting an empty component lets title().getString() be called without a null check.
        this.title = title == null ? Component.empty() : title;
        this.kind = kind;
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or null elements. A null ohlcBars list, by contrast, becomes empty below.
        this.series = List.copyOf(series);
        this.xAxis = xAxis;
        this.leftYAxis = leftYAxis;
        this.rightYAxis = rightYAxis;
        this.ohlcBars = ohlcBars == null ? List.of() : List.copyOf(ohlcBars);
    }

    public List<OhlcBar> ohlcBars() {
        return ohlcBars;
    }

    public Component title() {
        return title;
    }

    public ChartKind kind() {
        return kind;
    }

    public List<ChartSeries> series() {
        return series;
    }

    public ChartAxis xAxis() {
        return xAxis;
    }

    public ChartAxis leftYAxis() {
        return leftYAxis;
    }

    public ChartAxis rightYAxis() {
        return rightYAxis;
    }

    /**
     * True for the EMPTY kind, for no series, or when every series has zero points; OHLC bars are
     * not consulted.
     */
    public boolean isEmpty() {
        if (kind == ChartKind.EMPTY) {
            return true;
        }
        if (series.isEmpty()) {
            return true;
        }
        for (ChartSeries s : series) {
            if (!s.points().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * EMPTY, PIE and DONUT are neither here nor in isPolar's set, so EMPTY falls into neither
     * family.
     */
    public boolean isCartesian() {
        return kind == ChartKind.LINE || kind == ChartKind.MULTI_LINE || kind == ChartKind.BAR
                || kind == ChartKind.DUAL_AXIS || kind == ChartKind.STOCK_LINE || kind == ChartKind.STOCK_CANDLE;
    }

    public boolean isPolar() {
        return kind == ChartKind.PIE || kind == ChartKind.DONUT;
    }

    /** Hover guide/tracker — line and multi-line variants. */
    public boolean showsHoverGuide() {
        // Same set as isCartesian except BAR.
        return kind == ChartKind.LINE || kind == ChartKind.MULTI_LINE || kind == ChartKind.DUAL_AXIS
                || kind == ChartKind.STOCK_LINE || kind == ChartKind.STOCK_CANDLE;
    }

    public static ChartModel empty(Component title) {
        return new ChartModel(title, ChartKind.EMPTY, List.of(), ChartAxis.hidden(),
                ChartAxis.hidden(), ChartAxis.hidden());
    }

    /** Index-only line. */
    public static ChartModel line(Component title, float[] values) {
        // The series name is empty here, unlike lineNamed.
        return new ChartModel(title, ChartKind.LINE,
                List.of(ChartSeries.indexed("", values)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    /** Named single line series. */
    public static ChartModel lineNamed(Component title, String seriesName, float[] values) {
        return new ChartModel(title, ChartKind.LINE,
                List.of(ChartSeries.indexed(seriesName, values)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    public static ChartModel multiLine(Component title, List<ChartSeries> series) {
        return new ChartModel(title, ChartKind.MULTI_LINE, series,
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    public static ChartModel bar(Component title, float[] values) {
        // Passing null labels makes every point index-only.
        return barLabeled(title, null, values);
    }

    public static ChartModel barLabeled(Component title, String[] categoryLabels, float[] values) {
        List<ChartPoint> pts = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            // Missing, null or empty labels fall back to an index point: labels {"A"} with values
            // {3, 5} give a labeled point 0 and a plain point 1.
            String lab = categoryLabels != null && i < categoryLabels.length ? categoryLabels[i] : null;
            pts.add(lab != null && !lab.isEmpty() ? ChartPoint.labeled(i, values[i], lab) : ChartPoint.index(i, values[i]));
        }
        return new ChartModel(title, ChartKind.BAR,
                List.of(new ChartSeries("", pts, ChartAxisSide.LEFT, -1)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    public static ChartModel pieLabeled(Component title, String[] labels, float[] values, boolean donut) {
        List<ChartPoint> pts = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            // Only indexes beyond the labels array get "Slice n"; null entries inside the array
            // are stored as given.
            String lab = labels != null && i < labels.length ? labels[i] : "Slice " + (i + 1);
            pts.add(ChartPoint.labeled(i, values[i], lab));
        }
        return new ChartModel(title, donut ? ChartKind.DONUT : ChartKind.PIE,
                List.of(new ChartSeries("", pts, ChartAxisSide.NONE, -1)),
                ChartAxis.hidden(), ChartAxis.hidden(), ChartAxis.hidden());
    }

    /**
     * The points carry no labels, so buildLegend falls back to "Slice n" names.
     */
    public static ChartModel pie(Component title, float[] slices, boolean donut) {
        List<ChartSeries> list = List.of(ChartSeries.indexed("", slices));
        return new ChartModel(title, donut ? ChartKind.DONUT : ChartKind.PIE, list,
                ChartAxis.hidden(), ChartAxis.hidden(), ChartAxis.hidden());
    }

    /**
     * The series order is fixed as left then right, and the right y axis is the only one visible
     * by default among the factories.
     */
    public static ChartModel dualAxis(Component title, ChartSeries left, ChartSeries right) {
        return new ChartModel(title, ChartKind.DUAL_AXIS, List.of(left, right),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.defaults(ChartAxisSide.RIGHT));
    }

    public static ChartModel stockLine(Component title, float[] closes) {
        return new ChartModel(title, ChartKind.STOCK_LINE,
                List.of(ChartSeries.indexed("Close", closes)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    /** Keeps the bars and a close series derived from them. */
    public static ChartModel stockCandles(Component title, List<OhlcBar> bars) {
        // The close series is derived from the bars, and the bars themselves are kept in the model
        // too.
        float[] closes = OhlcAggregator.closeSeries(bars);
        return new ChartModel(title, ChartKind.STOCK_CANDLE,
                List.of(ChartSeries.indexed("Close", closes)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden(),
                bars);
    }

    /**
     * Builds one single-value series per value, each passing its index i as the last argument.
     * labels must be non-null; extra labels are ignored, and values past the labels get "Slice n".
     */
    public static List<ChartSeries> namedSlices(String[] labels, float[] values) {
        List<ChartSeries> out = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            String name = i < labels.length ? labels[i] : "Slice " + (i + 1);
            out.add(ChartSeries.indexed(name, new float[]{values[i]}, ChartAxisSide.NONE, i));
        }
        return out;
    }
}
