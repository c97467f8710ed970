/*
 * Draws one candle per OHLC bar across the plot width. Each bar gets an equal horizontal slot, and
 * its prices are mapped to pixel rows through the left-axis scale. A 1-pixel wick runs from high
 * to low, and a body spans open to close. Both are filled green when close is at or above open,
 * red otherwise.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws stock-style OHLC candles. One {@link OhlcBar} per column.
 *
 * <pre>
 *  cx = left edge + slot * (i + 0.5)
 *  wick: |  high  | ←→ low
 *  body: rect from open..close at x = cx ± bodyWidthPx / 2
 * </pre>
 *
 * <p><strong>Thread safety:</strong> render-thread only.
 */
final class StockCandleRenderer {

    private StockCandleRenderer() {}

    static void render(GuiGraphics g, GuiContext ctx, ChartModel model, ChartOptions options,
                       ChartStyle style, ChartRegions regions, ChartScale scale,
                       ChartInteractionState state) {
        List<OhlcBar> bars = model.ohlcBars();
        Bounds plot = regions.plot();
        if (bars.isEmpty() || plot.isEmpty()) return;

        int upColor = 0xFF55FF55;
        int downColor = 0xFFFF5555;

        int n = bars.size();
        // Equal slot per bar, e.g. plot width 200 with 8 bars gives slot 25.
        float slot = (float) plot.width() / Math.max(1, n);
        // Candle minimum body width in px.
        float minBody = 2f;
        // Body is 22.5% of the slot with a 2px floor, so slot 25 gives 5.625, drawn as 5px.
        float bodyW = Math.max(minBody, Math.min(slot * 0.225f, slot * 0.5f));

        for (int i = 0; i < n; i++) {
            OhlcBar bar = bars.get(i);
            float cx = plot.x() + slot * (i + 0.5f);
            int yHigh = scale.toY(plot, bar.high(), ChartAxisSide.LEFT);
            int yLow = scale.toY(plot, bar.low(), ChartAxisSide.LEFT);
            int yOpen = scale.toY(plot, bar.open(), ChartAxisSide.LEFT);
            int yClose = scale.toY(plot, bar.close(), ChartAxisSide.LEFT);
            // Screen Y grows downward, so the smaller row is the body's upper edge for rising and
            // falling bars alike.
            int top = Math.min(yOpen, yClose);
            int bottom = Math.max(yOpen, yClose);
            int color = bar.close() >= bar.open() ? upColor : downColor;
            // Wick (1px)
            g.fill((int) (cx - 0.5f), yHigh, (int) (cx + 0.5f), yLow, color);
            // Body
            int bw = Math.max(2, (int) bodyW);
            // The bottom is forced at least one row below the top so a bar with open equal to
            // close still shows a 1px body.
            g.fill((int) (cx - bw / 2f), top, (int) (cx + bw / 2f), Math.max(top + 1, bottom), color);
        }
    }
}
