/*
 * Displays a stock price chart: raw OHLC bars are regrouped into the selected timeframe's buckets,
 * a window of those buckets is sliced out, and that window is handed to an embedded chart widget
 * as a candle or line model. A toolbar row sits above the plot in a column layout and holds a mode
 * dropdown, a timeframe dropdown, a moving-average checkbox and a jump-to-live button. Mouse
 * handlers on the plot pan by moving the window's end index and zoom by changing how many bars it
 * holds. Each state change ends in refreshChart, which rebuilds the model from bucketedBars.
 * Timeframe and mode changes are reported to a preference listener.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stock chart composite: candle/line mode, selectable timeframe buckets, MA(close), scroll zoom, drag pan.
 */
public final class StockChartPanel extends GuiComponent {

    /**
     * Limits on how many bars are shown. Scroll zoom clamps visibleCount to 12..480 and then to
     * the bucketed bar count. resetViewport starts at 96, or at the bar count if that is smaller.
     */
    private static final int MIN_VISIBLE = 12;
    private static final int DEFAULT_VISIBLE = 96;
    private static final int MAX_VISIBLE = 480;

    private final ChartWidget chart;
    private final ColumnLayout root;
    private final SelectDropdownNode modeDropdown;
    private final SelectDropdownNode timeframeDropdown;
    private final CheckboxNode maCheckbox;

    private StockChartDisplayMode displayMode = StockChartDisplayMode.CANDLE;
    private StockChartTimeframe timeframe = StockChartTimeframe.H1;
    private boolean showMovingAverage = true;

    /**
     * sourceBars is an immutable copy of the caller's list. bucketedBars is rebuilt from it by
     * rebucket, and every viewport index refers to bucketedBars.
     */
    private List<OhlcBar> sourceBars = List.of();
    private List<OhlcBar> bucketedBars = List.of();
    /**
     * Inclusive index of the last shown bucket. The value -1 is turned into the newest index on
     * every read by resolvedViewEnd, so the view keeps following the end of the data.
     */
    private int viewEndIndex = -1; // -1 => latest (live)
    private int visibleCount = DEFAULT_VISIBLE;
    /**
     * Pan state captured at press time. Each drag step measures its shift from panStartX and
     * panStartViewEnd instead of adding up small moves.
     */
    private boolean panning;
    private double panStartX;
    private int panStartViewEnd;

    private BiConsumer<StockChartTimeframe, StockChartDisplayMode> preferenceListener = (tf, mode) -> {};
    private DoubleFunction<String> valueFormatter = ChartOptions::defaultFormat;

    public StockChartPanel(String id, List<OhlcBar> bars) {
        this(id, bars, StockChartTimeframe.H1, StockChartDisplayMode.CANDLE, (tf, mode) -> {});
    }

    public StockChartPanel(
        String id,
        List<OhlcBar> bars,
        StockChartTimeframe initialTimeframe,
        StockChartDisplayMode initialMode,
        BiConsumer<StockChartTimeframe, StockChartDisplayMode> preferenceListener
    ) {
        super(id);
        // Null arguments fall back to H1, CANDLE and a no-op listener, so later code never checks
        // for null.
        this.preferenceListener = preferenceListener == null ? (tf, mode) -> {} : preferenceListener;
        this.displayMode = initialMode == null ? StockChartDisplayMode.CANDLE : initialMode;
        this.timeframe = initialTimeframe == null ? StockChartTimeframe.H1 : initialTimeframe;

        // The anonymous subclass marks the plot as interactive and forwards all four mouse
        // callbacks to this panel. All pan and zoom state therefore lives here rather than in the
        // widget.
        this.chart = new ChartWidget(id + "_plot", ChartModel.empty(Component.empty()), ChartOptions.defaults()) {
            @Override
            protected boolean isInteractive() {
                return true;
            }

            @Override
            public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
                return handlePlotClick(ctx, mouseX, mouseY, button);
            }

            @Override
            public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
                return handlePlotRelease(ctx, mouseX, mouseY, button);
            }

            @Override
            public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
                return handlePlotDrag(ctx, mouseX, mouseY, button);
            }

            @Override
            public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
                return handlePlotScroll(ctx, mouseX, mouseY, delta);
            }
        };
        chart.withConstraints(LayoutConstraints.builder().grow(1f).build());

        // The selected index is turned into an enum through values()[idx], so labels() must list
        // entries in ordinal order. A mode change keeps the current viewport and only rebuilds the
        // model.
        this.modeDropdown = new SelectDropdownNode(id + "_mode", StockChartDisplayMode.labels(), displayMode.ordinal(), idx -> {
            this.displayMode = StockChartDisplayMode.values()[idx];
            refreshChart();
            notifyPreferences();
        });
        // The viewport is reset because old indices point into the previous bucket list. rebucket
        // must run first, since resetViewport sizes the window from bucketedBars.
        this.timeframeDropdown = new SelectDropdownNode(id + "_tf", StockChartTimeframe.labels(), timeframe.ordinal(), idx -> {
            this.timeframe = StockChartTimeframe.values()[idx];
            rebucket();
            resetViewport();
            refreshChart();
            notifyPreferences();
        });
        // Toggling the moving average only redraws; it is not passed to the preference listener.
        this.maCheckbox = new CheckboxNode(id + "_ma", Component.literal("MA (close)"), showMovingAverage, v -> {
            this.showMovingAverage = v;
            refreshChart();
        });
        // Returns the view to the newest bar without changing the zoom level.
        ButtonNode jumpLive = new ButtonNode(id + "_live", Component.literal("\u2192"), this::jumpToLive, ActionDescriptor.ActionStyle.SECONDARY);
        jumpLive.withConstraints(LayoutConstraints.builder().grow(0f).minSize(28, 22).build());

        RowLayout toolbar = new RowLayout(id + "_toolbar", 6, List.of(modeDropdown, timeframeDropdown, maCheckbox, jumpLive));
        toolbar.withConstraints(LayoutConstraints.builder().grow(0f).build());

        this.root = new ColumnLayout(id + "_col", 4, List.of(toolbar, chart));
        this.root.withConstraints(LayoutConstraints.builder().grow(1f).build());
        this.root.setParent(this);

        // Runs last because refreshChart calls chart.setModel, which needs the chart field to be
        // assigned.
        setBars(bars);
    }

    public void setBars(List<OhlcBar> bars) {
        // The bars are copied so later changes to the caller's list cannot shift indices under the
        // viewport.
        this.sourceBars = bars == null ? List.of() : List.copyOf(bars);
        rebucket();
        resetViewport();
        refreshChart();
    }

    public void setValueFormatter(DoubleFunction<String> formatter) {
        this.valueFormatter = formatter == null ? ChartOptions::defaultFormat : formatter;
        refreshChart();
    }

    @Override
    protected java.util.List<GuiComponent> children() {
        return List.of(root);
    }

    public ChartWidget chartWidget() {
        return chart;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return root.measure(ctx, lc, maxWidth, maxHeight);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        root.layout(ctx, available);
        applyLayout(available);
    }

    private boolean handlePlotClick(GuiContext ctx, double mouseX, double mouseY, int button) {
        // A pan starts only on the left button, only when there is data, and only inside the plot
        // area.
        if (button != 0 || bucketedBars.isEmpty()) {
            return false;
        }
        Bounds plot = chart.plotBounds();
        if (plot.isEmpty() || !plot.contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        panning = true;
        panStartX = mouseX;
        // Turns live mode (-1) into a concrete index, so a drag that starts in live mode still has
        // a numeric start point.
        panStartViewEnd = resolvedViewEnd();
        return true;
    }

    private boolean handlePlotRelease(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (button != 0 || !panning) {
            return false;
        }
        panning = false;
        return true;
    }

    private boolean handlePlotDrag(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!panning || button != 0 || bucketedBars.isEmpty()) {
            return false;
        }
        Bounds plot = chart.plotBounds();
        if (plot.width() <= 0) {
            return false;
        }
        double dx = mouseX - panStartX;
        // Pixels per bar are the plot width divided by the window size, never less than 1.
        // Example: a 480 px plot with 96 bars gives 5 px per bar; dragging 50 px right gives shift
        // = round(-50/5) = -10, moving the view 10 bars back in time.
        int shift = (int) Math.round(-dx / Math.max(1.0, (double) plot.width() / visibleWindow()));
        // After any drag viewEndIndex holds a real index, so the view no longer follows new data
        // until jumpToLive runs.
        viewEndIndex = clampViewEnd(panStartViewEnd + shift);
        refreshChart();
        return true;
    }

    private boolean handlePlotScroll(GuiContext ctx, double mouseX, double mouseY, double delta) {
        if (bucketedBars.isEmpty()) {
            return false;
        }
        Bounds plot = chart.plotBounds();
        if (plot.isEmpty() || !plot.contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        // Positive delta zooms in by 6 bars and negative delta zooms out by 6; for example 96
        // becomes 90 or 102. With fewer than 12 buckets the second clamp can go below MIN_VISIBLE,
        // and visibleWindow then raises it back to 12.
        int next = visibleCount + (delta > 0 ? -6 : 6);
        visibleCount = Math.max(MIN_VISIBLE, Math.min(MAX_VISIBLE, next));
        visibleCount = Math.min(visibleCount, bucketedBars.size());
        refreshChart();
        return true;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // Draws the moving average over the widget's own output. The chart's current model and
        // options are used to recompute its layout regions and scale, so the overlay points line
        // up with the plotted prices.
        super.renderSelf(graphics, ctx);
        if (!showMovingAverage || bucketedBars.isEmpty()) {
            return;
        }
        List<OhlcBar> window = visibleBars();
        if (window.isEmpty()) {
            return;
        }
        float[] ma = StockChartMovingAverage.simpleCloseMa(window, StockChartMovingAverage.DEFAULT_PERIOD);
        ChartModel model = chart.model();
        if (model == null || model.isEmpty()) {
            return;
        }
        ChartOptions options = chart.options();
        ChartStyle style = ChartStyle.from(ctx.theme());
        ChartRegions regions = ChartLayout.compute(ctx, chart.bounds(), model, options, ChartLayout.buildLegend(model, options, style, ctx));
        // The scale is taken from the displayed model, not from the overlay, so the MA line shares
        // the price series' vertical range.
        ChartScale scale = ChartScale.fromModel(model);
        List<ChartSeries> overlay = List.of(maSeries(window, ma));
        ChartModel overlayModel = new ChartModel(Component.empty(), ChartKind.LINE, overlay, model.xAxis(), model.leftYAxis(), model.rightYAxis());
        float[][] pts = LineSeriesRenderer.buildScreenPoints(overlayModel, scale, regions.plot());
        // A new ChartInteractionState is passed instead of the widget's own.
        LineSeriesRenderer.render(graphics, ctx, overlayModel, options, style, regions, new ChartInteractionState(), pts);
    }

    private void rebucket() {
        if (sourceBars.isEmpty()) {
            bucketedBars = List.of();
            return;
        }
        // If the chosen bucket is no wider than the smallest gap between source bars, aggregating
        // would merge nothing, so the source is used as is. Example: bars 1 h apart under H1 are
        // copied, while a wider timeframe goes through OhlcAggregator. With fewer than two bars
        // the finest gap is Long.MAX_VALUE, so the source is always copied.
        long finest = finestBucketMs(sourceBars);
        if (timeframe.bucketMs() <= finest) {
            bucketedBars = List.copyOf(sourceBars);
        } else {
            bucketedBars = OhlcAggregator.rebucket(sourceBars, timeframe.bucketMs());
        }
        // Falls back to the raw bars if aggregation returns nothing, so a non-empty source never
        // leaves the chart empty.
        if (bucketedBars.isEmpty()) {
            bucketedBars = List.copyOf(sourceBars);
        }
    }

    /**
     * Returns the smallest positive gap between neighbouring timestamps. Math.abs tolerates
     * descending order and duplicate timestamps are skipped; if every gap is zero the result is
     * Long.MAX_VALUE.
     */
    private static long finestBucketMs(List<OhlcBar> bars) {
        if (bars.size() < 2) {
            return Long.MAX_VALUE;
        }
        long min = Long.MAX_VALUE;
        for (int i = 1; i < bars.size(); i++) {
            long gap = Math.abs(bars.get(i).timestamp() - bars.get(i - 1).timestamp());
            if (gap > 0L) {
                min = Math.min(min, gap);
            }
        }
        return min == Long.MAX_VALUE ? Long.MAX_VALUE : min;
    }

    private void resetViewport() {
        viewEndIndex = -1;
        // Examples: 40 buckets give 40, 5 buckets give 12 (visibleBars then clamps the start to
        // 0), and 1000 buckets give 96.
        visibleCount = Math.min(DEFAULT_VISIBLE, Math.max(MIN_VISIBLE, bucketedBars.size()));
    }

    private void jumpToLive() {
        viewEndIndex = -1;
        refreshChart();
        markLayoutDirty();
    }

    private void notifyPreferences() {
        preferenceListener.accept(timeframe, displayMode);
    }

    /**
     * Returns 0 for an empty list. Callers check for emptiness first, so that value is never used
     * as a real index.
     */
    private int resolvedViewEnd() {
        if (bucketedBars.isEmpty()) {
            return 0;
        }
        if (viewEndIndex < 0) {
            return bucketedBars.size() - 1;
        }
        return clampViewEnd(viewEndIndex);
    }

    private int clampViewEnd(int end) {
        int max = Math.max(0, bucketedBars.size() - 1);
        return Math.max(0, Math.min(max, end));
    }

    /**
     * Never returns less than 12, even when there are fewer buckets; the start clamp in
     * visibleBars keeps the slice in range.
     */
    private int visibleWindow() {
        return Math.max(MIN_VISIBLE, Math.min(visibleCount, bucketedBars.size()));
    }

    private List<OhlcBar> visibleBars() {
        if (bucketedBars.isEmpty()) {
            return List.of();
        }
        int end = resolvedViewEnd();
        int count = visibleWindow();
        // Example: 200 buckets, end 199 and count 96 give start 104, so subList covers indices
        // 104..199. The result is a view backed by bucketedBars.
        int start = Math.max(0, end - count + 1);
        return bucketedBars.subList(start, end + 1);
    }

    private void refreshChart() {
        List<OhlcBar> window = visibleBars();
        if (window.isEmpty()) {
            chart.setModel(ChartModel.empty(Component.literal("No price history")));
            return;
        }
        // The x-label formatter captures this window and rounds each x value to a bar index within
        // it.
        ChartOptions options = ChartOptions.builder()
            .showInternalTitle(false)
            .smoothLines(true)
            .smoothSegments(12)
            .valueFormatter(valueFormatter)
            .xLabelFormatter(x -> formatTimeLabel(window, (int) Math.round(x)))
            .build();
        // The candle model carries the raw window bars plus a close series. Line mode builds the
        // close series and, when enabled, a moving-average series.
        if (displayMode == StockChartDisplayMode.CANDLE) {
            chart.setModel(candleModel(window));
        } else {
            List<ChartSeries> series = new ArrayList<>();
            series.add(closeSeries(window));
            if (showMovingAverage) {
                series.add(maSeries(window, StockChartMovingAverage.simpleCloseMa(window, StockChartMovingAverage.DEFAULT_PERIOD)));
            }
            chart.setModel(new ChartModel(
                Component.empty(),
                ChartKind.STOCK_LINE,
                series,
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden()
            ));
        }
        chart.setOptions(options);
    }

    private static ChartModel candleModel(List<OhlcBar> window) {
        return new ChartModel(
            Component.empty(),
            ChartKind.STOCK_CANDLE,
            List.of(closeSeries(window)),
            ChartAxis.defaults(ChartAxisSide.NONE),
            ChartAxis.defaults(ChartAxisSide.LEFT),
            ChartAxis.hidden(),
            window
        );
    }

    private static ChartSeries closeSeries(List<OhlcBar> window) {
        List<ChartPoint> points = new ArrayList<>(window.size());
        for (int i = 0; i < window.size(); i++) {
            OhlcBar bar = window.get(i);
            points.add(ChartPoint.labeled(i, bar.closeOrOpen(), formatTimeLabel(window, i)));
        }
        return new ChartSeries("Close", points, ChartAxisSide.LEFT, 0);
    }

    private static ChartSeries maSeries(List<OhlcBar> window, float[] ma) {
        List<ChartPoint> points = new ArrayList<>(window.size());
        for (int i = 0; i < window.size(); i++) {
            // Where the average has no value (NaN or beyond the array), the point uses the bar's
            // close-or-open value, so the line has no gaps.
            float v = i < ma.length ? ma[i] : Float.NaN;
            float y = !Float.isNaN(v) ? v : window.get(i).closeOrOpen();
            points.add(new ChartPoint(i, y, null));
        }
        return new ChartSeries("MA", points, ChartAxisSide.LEFT, 2);
    }

    private static String formatTimeLabel(List<OhlcBar> window, int index) {
        if (index < 0 || index >= window.size()) {
            return "";
        }
        long ts = resolveBarTimestamp(window, index);
        ZonedDateTime zdt = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault());
        // Labels show only hour and minute in the system time zone, so bars on different days can
        // share a label.
        return String.format(Locale.ROOT, "%02d:%02d", zdt.getHour(), zdt.getMinute());
    }

    private static long resolveBarTimestamp(List<OhlcBar> window, int index) {
        OhlcBar bar = window.get(index);
        // A timestamp of zero or less counts as missing and is computed from the window's step and
        // anchor instead.
        if (bar.timestamp() > 0L) {
            return bar.timestamp();
        }
        long step = inferBarStepMs(window);
        long anchor = findAnchorTimestamp(window);
        // Example: with a step of 3,600,000 ms and anchor T, index 3 gets T plus 3 hours.
        return anchor + (long) index * step;
    }

    private static long inferBarStepMs(List<OhlcBar> window) {
        for (int i = 1; i < window.size(); i++) {
            long prev = window.get(i - 1).timestamp();
            long next = window.get(i).timestamp();
            // Uses the first adjacent pair whose timestamps are positive and increasing. If no
            // such pair exists, the step defaults to one hour.
            if (prev > 0L && next > prev) {
                return next - prev;
            }
        }
        return 3_600_000L;
    }

    private static long findAnchorTimestamp(List<OhlcBar> window) {
        long step = inferBarStepMs(window);
        for (int i = 0; i < window.size(); i++) {
            if (window.get(i).timestamp() > 0L) {
                // The anchor is the timestamp index 0 would have had. Example: the first valid bar
                // at index 2 with time T and step S gives T − 2S.
                return window.get(i).timestamp() - (long) i * step;
            }
        }
        // With no usable timestamps, the last bar is placed at the current time and earlier bars
        // step back from it.
        return System.currentTimeMillis() - (long) (window.size() - 1) * step;
    }

}
