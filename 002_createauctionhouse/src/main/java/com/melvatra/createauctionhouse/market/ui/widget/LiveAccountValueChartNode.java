/*
 * Draws a line chart of daily account value in which every point but the last comes from a cached
 * copy of the state's daily history, and the last point follows the current balance. The state tag
 * is read on every tick and layout. The cached prefix is rebuilt only when the history's labels or
 * length change, and a new model reaches the lazily created chart widget only when a combined hash
 * of values and labels changes. While the reveal gate reports active, the prefix captured at that
 * moment is kept instead of refreshed.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.domain.SpurDisplayFormat;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.compose.GamblingRevealGate;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxis;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxisSide;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPoint;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSeries;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Account history chart that follows live total balance.
 * <p>
 * The completed daily history (all buckets except LIVE) is cached, while the LIVE point
 * is updated from the current state.
 */
public final class LiveAccountValueChartNode extends GuiComponent {
    /**
     * Read again on every refresh; a null supplier is replaced by one that returns a fresh empty
     * tag.
     */
    private final Supplier<CompoundTag> rawState;
    private final ChartOptions options;
    private ChartWidget chart;
    /**
     * Hash of the series last pushed to the chart; 0 marks that the empty model was applied, so
     * the starting value lets the first empty history still clear the chart once.
     */
    private long lastSeriesSig = Long.MIN_VALUE;
    /** Daily series without the LIVE bucket — only refreshed when the history changes. */
    private long[] frozenPrefixMills = new long[0];
    /**
     * Labels signature the prefix was built from; every real signature starts with a count and
     * '|', so the empty string never matches and forces a rebuild.
     */
    private String frozenLabelsSig = "";
    private long lastAppliedLiveMills = Long.MIN_VALUE;
    /** Set while the gambling reveal gate is active, so the cached prefix is kept as is. */
    private boolean gateHoldingSeries;

    public LiveAccountValueChartNode(String id, Supplier<CompoundTag> rawState, ChartOptions options) {
        super(id);
        this.rawState = rawState == null ? CompoundTag::new : rawState;
        // Any formatter in the caller's options is replaced, so axis values always go through
        // formatSpurAxis; without options a default with the hover guide is used.
        ChartOptions base = options == null
                ? ChartOptions.builder().hoverGuide(true).build()
                : options;
        this.options = base.toBuilder()
                .valueFormatter(LiveAccountValueChartNode::formatSpurAxis)
                .build();
    }

    @Override
    protected List<GuiComponent> children() {
        // Children, measurement and layout can run before any tick, so each creates the widget on
        // demand.
        ensureChart();
        return List.of(chart);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        refreshChartIfNeeded();
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        ensureChart();
        return chart.measure(ctx, lc, maxWidth, maxHeight);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        ensureChart();
        // Refreshing before layout makes the widget lay out the current model rather than last
        // tick's.
        refreshChartIfNeeded();
        chart.layout(ctx, available);
        applyLayout(available);
    }

    private void ensureChart() {
        if (chart == null) {
            // Starts with no data; refreshChartIfNeeded supplies the real model.
            chart = Chart.line("live_history_balance_chart", Component.literal("Daily account value"), new float[0]);
            chart.setOptions(options);
            chart.setParent(this);
        }
    }

    private void refreshChartIfNeeded() {
        ensureChart();
        CompoundTag raw = rawState.get();
        long[] serverMills = MarketUiRowCodec.historyDailyValues(raw);
        if (serverMills.length == 0) {
            // Guarded so repeated empty ticks do not reset the model or dirty layout again.
            if (lastSeriesSig != 0L) {
                lastSeriesSig = 0L;
                frozenPrefixMills = new long[0];
                frozenLabelsSig = "";
                chart.setModel(ChartModel.line(Component.literal("Daily account value"), new float[0]));
                markLayoutDirty();
            }
            return;
        }
        String[] labels = MarketUiRowCodec.historyDailyLabels(raw);
        String labelsSig = labelsSignature(labels, serverMills.length);

        // Prefer the total-balance snapshot for the LIVE tail; fall back to the last daily value.
        long liveMills = raw.contains("player_total_balance_mills")
                ? raw.getLong("player_total_balance_mills")
                : serverMills[serverMills.length - 1];
        // Let the reveal gate decide which balance is shown.
        liveMills = GamblingRevealGate.displayTrackedMills(liveMills);

        boolean gambleActive = GamblingRevealGate.isActive();
        // While the gate is active the prefix is captured only once, when none is cached. For
        // example, five daily values give a prefix of the first four, and a single value gives an
        // empty prefix.
        if (gambleActive) {
            lastAppliedLiveMills = liveMills;
            gateHoldingSeries = true;
            if (frozenPrefixMills.length == 0 && serverMills.length > 0) {
                frozenLabelsSig = labelsSig;
                frozenPrefixMills = serverMills.length == 1
                        ? new long[0]
                        : Arrays.copyOf(serverMills, serverMills.length - 1);
            }
        } else {
            lastAppliedLiveMills = liveMills;
            // Clearing the signature when the gate ends makes the check below rebuild the prefix
            // from the current history.
            if (gateHoldingSeries) {
                gateHoldingSeries = false;
                frozenLabelsSig = "";
            }
        }

        // Rebuilds when labels changed or the day count moved. For example, a prefix of 2 against
        // a history of 4 values copies the first 3.
        if (!gateHoldingSeries && (!labelsSig.equals(frozenLabelsSig)
                || frozenPrefixMills.length != Math.max(0, serverMills.length - 1))) {
            frozenLabelsSig = labelsSig;
            if (serverMills.length == 1) {
                frozenPrefixMills = new long[0];
            } else {
                frozenPrefixMills = Arrays.copyOf(serverMills, serverMills.length - 1);
            }
        }

        // Prefix plus one live point: a prefix [a, b, c] and live L give four points.
        long[] displayMills = new long[frozenPrefixMills.length + 1];
        System.arraycopy(frozenPrefixMills, 0, displayMills, 0, frozenPrefixMills.length);
        displayMills[displayMills.length - 1] = liveMills;

        // Uses the frozen labels while held, so label changes during the gate do not by themselves
        // trigger a redraw.
        long sig = 31L * Arrays.hashCode(displayMills) + (gateHoldingSeries ? frozenLabelsSig : labelsSig).hashCode();
        if (sig == lastSeriesSig) {
            return;
        }
        lastSeriesSig = sig;
        chart.setModel(buildModel(displayMills, labels));
        markLayoutDirty();
    }

    private static ChartModel buildModel(long[] mills, String[] labels) {
        // A lone value is drawn at x 0 and 1 so the line has two points and shows as a flat
        // segment.
        int n = mills.length == 1 ? 2 : mills.length;
        List<ChartPoint> pts = new ArrayList<>(n);
        if (mills.length == 1) {
            double v = SpurMoney.toSpur(mills[0]);
            String lab = labelAt(labels, 0);
            pts.add(new ChartPoint(0.0, v, lab));
            pts.add(new ChartPoint(1.0, v, lab));
        } else {
            // X is the day index; labels are matched by the same index.
            for (int i = 0; i < mills.length; i++) {
                pts.add(new ChartPoint(i, SpurMoney.toSpur(mills[i]), labelAt(labels, i)));
            }
        }
        // A single "Balance" series bound to the left axis.
        return new ChartModel(
                Component.literal("Daily account value"),
                ChartKind.LINE,
                List.of(new ChartSeries("Balance", pts, ChartAxisSide.LEFT, 0)),
                ChartAxis.defaults(ChartAxisSide.NONE),
                ChartAxis.defaults(ChartAxisSide.LEFT),
                ChartAxis.hidden());
    }

    private static String labelAt(String[] labels, int i) {
        // Falls back to the index as text, e.g. labels of length 2 and i = 3 give "3"; null or
        // blank labels do the same.
        if (labels == null || i < 0 || i >= labels.length || labels[i] == null || labels[i].isBlank()) {
            return Integer.toString(i);
        }
        return labels[i];
    }

    /**
     * Builds "count|label;label;…" using at most count labels, e.g. ["Mon","Tue"] with count 3
     * gives "3|Mon;Tue;". Null labels add nothing but their separator.
     */
    private static String labelsSignature(String[] labels, int valueCount) {
        StringBuilder sb = new StringBuilder(32 + valueCount * 8);
        sb.append(valueCount).append('|');
        if (labels != null) {
            for (int i = 0; i < Math.min(labels.length, valueCount); i++) {
                sb.append(labels[i] == null ? "" : labels[i]).append(';');
            }
        }
        return sb.toString();
    }

    private static String formatSpurAxis(double spur) {
        // Scales the axis value by one million and rounds to get mills, then formats that amount
        // with a " Spur" suffix.
        long mills = Math.round(spur * 1E06);
        return SpurDisplayFormat.formatAmount(mills, false, true) + " Spur";
    }
}
