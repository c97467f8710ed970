/*
 * Picks a chart component's height: a positive preferred height wins outright.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/** Shared measure helpers for chart-family components. */
final class ChartMeasure {

    private ChartMeasure() {
    }

    static int height(GuiComponent node, GuiContext ctx, int maxHeight) {
        if (node.constraints().prefHeight() > 0) {
            return node.constraints().prefHeight();
        }
        // Otherwise maxHeight is capped at spacing(120) and then raised to spacing(72), so the
        // lower bound wins even when maxHeight is smaller.
        return Math.max(ctx.spacing(72), Math.min(maxHeight, ctx.spacing(120)));
    }
}
