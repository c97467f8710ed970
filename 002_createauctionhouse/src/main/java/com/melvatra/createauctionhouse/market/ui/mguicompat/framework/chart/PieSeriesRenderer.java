package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Renders the slice fills for a pie ({@code donut=false}) or donut ({@code donut=true}) chart
 * via {@link AnnularSectorRenderer}.
 *
 * <p>Slice geometry comes from the {@link ChartPolarLayout}; this renderer only reads the slice
 * list, fills colours, and draws hover overlays.
 *
 * <p><strong>Thread safety:</strong> render-thread only.
 */
public final class PieSeriesRenderer {

    private PieSeriesRenderer() {}

    public static void render(GuiGraphics g,
                              GuiContext ctx,
                              ChartModel model,
                              ChartStyle style,
                              Bounds plot,
                              ChartInteractionState state,
                              ChartOptions options,
                              ChartPolarLayout polar,
                              boolean donut) {
        // A zero or negative total would give undefined slice angles, so nothing is drawn.
        if (model.series().isEmpty() || polar.sum() <= 0f) return;

        int n = polar.slices().size();
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            // Colours are indexed by slice position, so the overlay below must use the same index
            // for a slice to match its fill.
            colors[i] = style.seriesColor(ctx.theme(), i);
        }

        AnnularSectorRenderer.render(g, polar, colors);

        // Hover: tint the hovered slice with its own colour, veil the others.
        if (!options.hoverHighlight() || !state.hovering() || state.hoveredDatumIndex() < 0) return;
        int hovered = state.hoveredDatumIndex();
        for (int i = 0; i < n; i++) {
            if (i == hovered) {
                int base = style.seriesColor(ctx.theme(), i);
                int overlay = ThemeTokens.withAlpha(base, 0.35f);
                AnnularSectorRenderer.renderSliceOverlay(g, polar, i, overlay);
            } else if (n > 1) {
                AnnularSectorRenderer.renderSliceOverlay(g, polar, i, style.inactiveBarVeil());
            }
        }
    }
}
