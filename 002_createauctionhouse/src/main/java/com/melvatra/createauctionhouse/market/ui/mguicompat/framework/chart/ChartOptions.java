/*
 * Immutable bundle of chart display flags, smoothing settings, tooltip options and the two label
 * formatters, built only through Builder. The presets start from the builder's defaults and switch
 * features off for pie or category-bar charts. toBuilder copies every field, so
 * withShowInternalTitle and similar changes keep all other settings. ChartLayout reads legend, the
 * axis flags, showInternalTitle and formatValue.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.function.DoubleFunction;

public final class ChartOptions {

    private final boolean legend;
    private final boolean xAxis;
    private final boolean yAxis;
    private final boolean rightYAxis;
    private final boolean horizontalGrid;
    private final boolean verticalGrid;
    private final boolean tooltip;
    private final boolean hoverHighlight;
    /** Hover guide line + endpoint tracker (line chart family). */
    private final boolean hoverGuide;
    /** Polyline smoothing between data samples. */
    private final boolean smoothLines;
    /**
     * Always at least 1, because the builder clamps it.
     */
    private final int smoothSegments;
    private final boolean donut;
    /**
     * Unlike tooltipOptions, a null formatter from the builder is stored as is, and formatValue
     * calls it directly.
     */
    private final DoubleFunction<String> valueFormatter;
    private final DoubleFunction<String> xLabelFormatter;
    private final ChartTooltipOptions tooltipOptions;
    private final boolean showInternalTitle;

    private ChartOptions(Builder b) {
        this.legend = b.legend;
        this.xAxis = b.xAxis;
        this.yAxis = b.yAxis;
        this.rightYAxis = b.rightYAxis;
        this.horizontalGrid = b.horizontalGrid;
        this.verticalGrid = b.verticalGrid;
        this.tooltip = b.tooltip;
        this.hoverHighlight = b.hoverHighlight;
        this.hoverGuide = b.hoverGuide;
        this.smoothLines = b.smoothLines;
        this.smoothSegments = b.smoothSegments;
        this.donut = b.donut;
        this.valueFormatter = b.valueFormatter;
        this.xLabelFormatter = b.xLabelFormatter;
        this.tooltipOptions = b.tooltipOptions;
        this.showInternalTitle = b.showInternalTitle;
    }

    public static ChartOptions defaults() {
        return builder().build();
    }

    /**
     * Keeps legend, tooltip and hover highlight on while removing axes, grids and the hover guide,
     * which have no meaning for pie charts.
     */
    public static ChartOptions polarDefaults(boolean donut) {
        return builder()
                .xAxis(false)
                .yAxis(false)
                .rightYAxis(false)
                .horizontalGrid(false)
                .verticalGrid(false)
                .hoverGuide(false)
                .donut(donut)
                .build();
    }

    /**
     * A null category array becomes empty, so every x label formats as "". The array is captured
     * by reference, so later edits to it change the labels. Values round to whole numbers: 2.5 →
     * "3".
     */
    public static ChartOptions categoryBarDefaults(String[] categories) {
        String[] labels = categories == null ? new String[0] : categories;
        return builder()
                .legend(false)
                .rightYAxis(false)
                .horizontalGrid(false)
                .verticalGrid(false)
                .hoverGuide(false)
                .valueFormatter(v -> Long.toString(Math.round(v)))
                .xLabelFormatter(x -> {
                    // x is rounded to the nearest category: 1.4 → labels[1], and -0.6 → -1, which
                    // falls out of range and gives "".
                    int i = (int) Math.round(x);
                    return i >= 0 && i < labels.length ? labels[i] : "";
                })
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean legend() { return legend; }
    public boolean xAxis() { return xAxis; }
    public boolean yAxis() { return yAxis; }
    public boolean rightYAxis() { return rightYAxis; }
    public boolean horizontalGrid() { return horizontalGrid; }
    public boolean verticalGrid() { return verticalGrid; }
    public boolean tooltip() { return tooltip; }
    public boolean hoverHighlight() { return hoverHighlight; }
    public boolean hoverGuide() { return hoverGuide; }
    public boolean smoothLines() { return smoothLines; }
    public int smoothSegments() { return smoothSegments; }
    public boolean donut() { return donut; }
    public DoubleFunction<String> valueFormatter() { return valueFormatter; }
    public DoubleFunction<String> xLabelFormatter() { return xLabelFormatter; }

    public String formatValue(double v) {
        return valueFormatter.apply(v);
    }

    public String formatX(double x) {
        return xLabelFormatter.apply(x);
    }

    public ChartTooltipOptions tooltipOptions() {
        return tooltipOptions;
    }

    public boolean showInternalTitle() {
        return showInternalTitle;
    }

    /**
     * Every field is copied here, so a new option must be added both here and in the constructor,
     * or with-methods would reset it to the builder default.
     */
    public Builder toBuilder() {
        return builder()
                .legend(legend)
                .xAxis(xAxis)
                .yAxis(yAxis)
                .rightYAxis(rightYAxis)
                .horizontalGrid(horizontalGrid)
                .verticalGrid(verticalGrid)
                .tooltip(tooltip)
                .hoverHighlight(hoverHighlight)
                .hoverGuide(hoverGuide)
                .smoothLines(smoothLines)
                .smoothSegments(smoothSegments)
                .donut(donut)
                .valueFormatter(valueFormatter)
                .xLabelFormatter(xLabelFormatter)
                .tooltipOptions(tooltipOptions)
                .showInternalTitle(showInternalTitle);
    }

    public ChartOptions withShowInternalTitle(boolean v) {
        return toBuilder().showInternalTitle(v).build();
    }

    /**
     * By default, legend, both axes, the right axis, the horizontal grid, tooltip, hover
     * highlight, hover guide, smoothing and the internal title are on; the vertical grid and donut
     * are off, with 8 smoothing segments.
     */
    public static final class Builder {
        private boolean legend = true;
        private boolean xAxis = true;
        private boolean yAxis = true;
        private boolean rightYAxis = true;
        private boolean horizontalGrid = true;
        private boolean verticalGrid = false;
        private boolean tooltip = true;
        private boolean hoverHighlight = true;
        private boolean hoverGuide = true;
        private boolean smoothLines = true;
        private int smoothSegments = 8;
        private boolean donut = false;
        private DoubleFunction<String> valueFormatter = ChartOptions::defaultFormat;
        private DoubleFunction<String> xLabelFormatter = ChartOptions::defaultXFormat;
        private ChartTooltipOptions tooltipOptions = ChartTooltipOptions.defaults();
        private boolean showInternalTitle = true;

        public Builder legend(boolean v) { legend = v; return this; }
        public Builder xAxis(boolean v) { xAxis = v; return this; }
        public Builder yAxis(boolean v) { yAxis = v; return this; }
        public Builder rightYAxis(boolean v) { rightYAxis = v; return this; }
        public Builder horizontalGrid(boolean v) { horizontalGrid = v; return this; }
        public Builder verticalGrid(boolean v) { verticalGrid = v; return this; }
        public Builder tooltip(boolean v) { tooltip = v; return this; }
        public Builder tooltipOptions(ChartTooltipOptions options) {
            // Null falls back to the defaults, so tooltipOptions is never null.
            this.tooltipOptions = options == null ? ChartTooltipOptions.defaults() : options;
            return this;
        }

        public Builder tooltipConnector(boolean enabled) {
            // Builds on the current tooltip options, so calling tooltipOptions(...) afterwards
            // discards this setting.
            this.tooltipOptions = tooltipOptions.withConnector(enabled);
            return this;
        }
        public Builder hoverHighlight(boolean v) { hoverHighlight = v; return this; }
        public Builder hoverGuide(boolean v) { hoverGuide = v; return this; }
        public Builder smoothLines(boolean v) { smoothLines = v; return this; }
        public Builder smoothSegments(int segmentsPerSpan) {
            // Values of zero or below become 1.
            smoothSegments = Math.max(1, segmentsPerSpan);
            return this;
        }
        public Builder donut(boolean v) { donut = v; return this; }
        public Builder valueFormatter(DoubleFunction<String> f) { valueFormatter = f; return this; }
        public Builder xLabelFormatter(DoubleFunction<String> f) { xLabelFormatter = f; return this; }
        public Builder showInternalTitle(boolean v) { showInternalTitle = v; return this; }
        public ChartOptions build() { return new ChartOptions(this); }
    }

    /**
     * Whole numbers print without decimals (3.0 → "3"); others print with one decimal (2.46 →
     * "2.5"). String.format uses the default locale, so the decimal separator may be a comma.
     */
    public static String defaultFormat(double v) {
        if (v == (long) v) {
            return Long.toString((long) v);
        }
        return String.format("%.1f", v);
    }

    /**
     * Non-whole x values round to no decimals, for example 2.5 → "3".
     */
    private static String defaultXFormat(double x) {
        if (x == (long) x) {
            return Long.toString((long) x);
        }
        return String.format("%.0f", x);
    }
}
