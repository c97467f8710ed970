/*
 * Builds a responsive grid for chart cards. The column count and minimum cell width come from the
 * active UI scale preset's gallery profile, and the MS preset is used when no context is supplied.
 * The column count is capped at two.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;

import java.util.List;

/** Dashboard chart cards in a {@link ResponsiveGridLayout} of at most two columns. */
public final class DashboardGridLayout {
    private DashboardGridLayout() {}

    public static ResponsiveGridLayout charts(String id, List<GuiComponent> children) {
        // A null context makes the overload below fall back to the MS preset.
        return charts(id, children, null);
    }

    public static ResponsiveGridLayout charts(String id, List<GuiComponent> children, GuiContext ctx) {
        GalleryGridProfile profile = ctx != null
                ? ctx.uiScalePreset().galleryProfile()
                : UiScalePreset.MS.galleryProfile();
        int maxCols = Math.min(2, profile.maxColumns());
        return new ResponsiveGridLayout(id, 8, 1, maxCols, profile.minCellWidth(), children);
    }
}
