/*
 * A GuiComponent that shows a chart. layout sanitizes the caller's model, resolves it against the
 * context's chart preference into displayModel and displayOptions, then builds the legend,
 * regions, scale, polar layout and cached screen points from those. tick updates hover and
 * selection state and rebuilds the tooltip. renderSelf lays out again or refreshes stale points
 * when needed, then draws everything through ChartRenderer inside an error boundary. setModel and
 * setOptions change only the inputs, so the display fields catch up at the next layout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutPhase;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChartWidget extends GuiComponent {
    /**
     * The caller's raw data and options; all drawing and hit testing use the display fields
     * refreshed in layout.
     */
    private ChartModel model;
    private ChartOptions options;
    private ChartModel displayModel;
    private ChartOptions displayOptions;
    /**
     * Hover and selection state that lasts across layouts; it is cleared whenever the first
     * series' point count changes.
     */
    private final ChartInteractionState interaction = new ChartInteractionState();

    private ChartRegions regions = ChartRegions.empty(Bounds.EMPTY);
    /**
     * Starts from an empty model, which gives 0..1 ranges, so tick and render have a usable scale
     * before the first layout.
     */
    private ChartScale scale = ChartScale.fromModel(ChartModel.empty(Component.empty()));
    private ChartStyle style;
    private ChartLegendModel legend = new ChartLegendModel(List.of());
    private ChartTooltipModel tooltip = new ChartTooltipModel("", List.of());
    /**
     * One screen-coordinate array per series, filled only for non-empty Cartesian charts.
     */
    private float[][] screenPoints = new float[0][];
    private ChartPolarLayout polar = new ChartPolarLayout(0, 0, 0, 0, 0, List.of());
    private List<ChartLegendLayout.Hit> legendHits = List.of();
    /**
     * Starts at -1, which no real count matches, so the first layout always clears the interaction
     * state.
     */
    private int layoutPointCount = -1;

    /**
     * Null options become the defaults; the display fields point at the raw inputs until layout
     * resolves them.
     */
    public ChartWidget(String id, ChartModel model, ChartOptions options) {
        super(id);
        this.model = model;
        this.options = options == null ? ChartOptions.defaults() : options;
        this.displayModel = this.model;
        this.displayOptions = this.options;
    }

    public ChartModel model() {
        return model;
    }

    public ChartOptions options() {
        return options;
    }

    public Bounds plotBounds() {
        return regions == null ? Bounds.EMPTY : regions.plot();
    }

    public void setModel(ChartModel model) {
        this.model = model;
        markLayoutDirty();
    }

    public void setOptions(ChartOptions options) {
        this.options = options;
        markLayoutDirty();
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Without a preferred height, the height is the max height capped at spacing(120) and
        // raised to at least spacing(72). Assuming spacing returns its argument, a max of 200
        // gives 120 and a max of 50 gives 72. Width falls back to the max width, or to h for a
        // square.
        int h = lc.prefHeight() > 0 ? lc.prefHeight() : Math.max(ctx.spacing(72), Math.min(maxHeight > 0 ? maxHeight : ctx.spacing(120), ctx.spacing(120)));
        int w = lc.prefWidth() > 0 ? lc.prefWidth() : (maxWidth > 0 ? maxWidth : h);
        return Size.of(Math.max(1, w), h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        ChartPreferenceResolver.ResolvedChart resolved = ChartPreferenceResolver.resolve(
            ChartDataSanitizer.sanitize(model), options, ctx.chartPreferenceKind());
        displayModel = resolved.model();
        displayOptions = resolved.options();
        // When the point count changes, stored hover indices could point past the new data, so the
        // interaction state is reset.
        int pointCount = displayModel.series().isEmpty() ? 0 : displayModel.series().getFirst().points().size();
        if (layoutPointCount != pointCount) {
            interaction.clear();
            layoutPointCount = pointCount;
        }

        style = ChartStyle.from(ctx.theme());
        legend = ChartLayout.buildLegend(displayModel, displayOptions, style, ctx);
        // The legend is still built and then swapped for an empty one when it should be hidden.
        if (!ChartLayout.shouldShowLegend(displayModel, displayOptions)) {
            legend = new ChartLegendModel(List.of());
        }
        // Regions take the legend into account, so the legend must be built first; legendHits
        // needs regions.legend().
        regions = ChartLayout.compute(ctx, available, displayModel, displayOptions, legend);
        scale = ChartScale.fromModel(displayModel);
        // Polar charts with more than six legend items use the compact legend layout.
        boolean compactLegend = displayModel.isPolar() && legend.items().size() > 6;
        legendHits = ChartLegendLayout.layoutHits(ctx, legend, regions.legend(), compactLegend);

        // The polar layout reads only the first series and uses donut mode when the kind is DONUT
        // or the options ask for it.
        if (displayModel.isPolar() && !displayModel.isEmpty()) {
            polar = ChartPolarLayout.compute(
                ctx, regions.plot(), displayModel.series().get(0),
                displayModel.kind() == ChartKind.DONUT || displayOptions.donut());
        } else {
            polar = new ChartPolarLayout(0, 0, 0, 0, 0F, List.of());
        }

        // rebuildPoints reads scale and regions.plot(), so it must run after both are set.
        rebuildPoints();
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        // The interaction is updated before the tooltip is built, because buildTooltip reads that
        // state.
        ChartInteractionEngine.update(ctx, displayModel, displayOptions, regions, scale, interaction, screenPoints, polar, legendHits);
        tooltip = ChartInteractionEngine.buildTooltip(displayModel, displayOptions, style, ctx, interaction, scale);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // style can still be null if rendering happens before any layout.
        if (style == null) {
            style = ChartStyle.from(ctx.theme());
        }
        // Lays out again when not yet laid out, or when a non-empty polar chart has a zero sum.
        // Otherwise stale points get only a cheaper rebuild of the scale and points.
        if (!bounds().isEmpty() && (layoutPhase() != LayoutPhase.LAID_OUT
            || (displayModel.isPolar() && !displayModel.isEmpty() && polar.sum() <= 0F))) {
            layout(ctx, bounds());
        } else if (screenPointsStale()) {
            scale = ChartScale.fromModel(displayModel);
            rebuildPoints();
        }
        // Errors thrown while rendering go through GuiErrorBoundary, tagged with the chart system
        // and this screen's name.
        GuiErrorBoundary.runVoid(GuiSystem.CHART, screenName(), this, "chartRender", () ->
            ChartRenderer.render(
                graphics, ctx, displayModel, displayOptions, regions, scale, style, legend,
                interaction, screenPoints, polar, legendHits, tooltip));
    }

    /**
     * For Cartesian data the cache is stale unless it holds one array per series; for any other
     * chart it is stale if it holds any points.
     */
    private boolean screenPointsStale() {
        if (displayModel.isCartesian() && !displayModel.isEmpty()) {
            return screenPoints.length != displayModel.series().size();
        }
        return screenPoints.length > 0;
    }

    private void rebuildPoints() {
        if (displayModel.isCartesian() && !displayModel.isEmpty()) {
            screenPoints = LineSeriesRenderer.buildScreenPoints(displayModel, scale, regions.plot());
        } else {
            screenPoints = new float[0][];
        }
    }
}
