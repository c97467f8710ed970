/*
 * Builds a legacy GuiContext for a single call from the modern context's font, theme and partial
 * tick plus the viewport size, mouse position and tooltip host the caller supplies; every other
 * setting is fixed.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.GuiScaleManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.CellTooltipHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.GuiDensityProfile;
import com.melvatra.moderngui.core.UiContext;

/** Builds a legacy {@link GuiContext} from a {@link UiContext} for component adapters. */
public final class LegacyGuiContextBridge {

    private LegacyGuiContextBridge() {}

    public static GuiContext create(
            UiContext ctx,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY,
            CellTooltipHost tooltipHost) {
        // A new scale manager sized to the viewport is made on every call, so nothing carries over
        // between contexts.
        GuiScaleManager scaleManager = new GuiScaleManager(viewportWidth, viewportHeight);
        // Density, the density profile levels and the chart preference are constants here and do
        // not vary with the modern context; the final argument is passed as null.
        return GuiContext.create(
                ctx.font(),
                ThemeTokenBridge.fromModern(ctx.theme()),
                scaleManager,
                viewportWidth,
                viewportHeight,
                mouseX,
                mouseY,
                ctx.partialTick(),
                Density.COMFORTABLE,
                GuiDensityProfile.ofLevels(3, 3, 3),
                ChartPreferenceKind.AUTO,
                tooltipHost,
                null);
    }
}
