/*
 * Draws a donut chart by handing every argument to the pie renderer unchanged.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import net.minecraft.client.gui.GuiGraphics;

public final class DonutSeriesRenderer {

    private DonutSeriesRenderer() {
    }

    public static void render(
            GuiGraphics g,
            GuiContext ctx,
            ChartModel model,
            ChartStyle style,
            Bounds plot,
            ChartInteractionState state,
            ChartOptions options,
            ChartPolarLayout polar
    ) {
        // The only difference from a plain pie call is the trailing true argument.
        PieSeriesRenderer.render(g, ctx, model, style, plot, state, options, polar, true);
    }
}
