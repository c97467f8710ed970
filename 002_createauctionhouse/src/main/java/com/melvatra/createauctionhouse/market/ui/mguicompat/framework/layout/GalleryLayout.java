/*
 * Builds a scrollable gallery of section components: a single column when maxColumns is 1 or less,
 * otherwise a ResponsiveGridLayout, wrapped in a ScrollLayout and then a PanelNode, both with grow
 * 1. The shorter overloads all feed the last one, resolving grid settings from an explicit
 * profile, then the context's preset, then the MS preset. Child ids are the given id with the
 * suffixes _col or _grid, _scroll and _panel.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.List;

/**
 * Responsive gallery grids backed by MGuiCompat layouts only.
 */
public final class GalleryLayout {
    @Deprecated
    public static final int DEFAULT_MIN_CELL_WIDTH = 160;

    @Deprecated
    public static final int DEFAULT_MAX_COLUMNS = 4;

    @Deprecated
    public static final int DEFAULT_MIN_COLUMNS = 1;

    private GalleryLayout() {
    }

    /**
     * With no profile and no context, the MS preset's profile is used.
     */
    public static GuiComponent scrollGallery(String id, int gap, List<GuiComponent> sections) {
        return scrollGallery(id, gap, null, sections);
    }

    public static GuiComponent scrollGallery(
            String id,
            int gap,
            GalleryGridProfile profile,
            List<GuiComponent> sections
    ) {
        return scrollGallery(id, gap, profile, null, sections);
    }

    public static GuiComponent scrollGallery(
            String id,
            int gap,
            GalleryGridProfile profile,
            GuiContext ctx,
            List<GuiComponent> sections
    ) {
        // An explicit profile wins even when a context is passed.
        GalleryGridProfile p = profile != null ? profile : (ctx != null
                ? GalleryGridProfile.defaults(ctx) : UiScalePreset.MS.galleryProfile());
        return scrollGallery(id, gap, p.minColumns(), p.maxColumns(), p.minCellWidth(), sections);
    }

    public static GuiComponent scrollGallery(
            String id,
            int gap,
            int minColumns,
            int maxColumns,
            int minCellWidth,
            List<GuiComponent> sections
    ) {
        // With maxColumns of 1 or less, minColumns and minCellWidth are not used.
        GuiComponent body = maxColumns <= 1
                ? new ColumnLayout(id + "_col", gap, sections)
                : new ResponsiveGridLayout(id + "_grid", gap, minColumns, maxColumns, minCellWidth, sections);
        ScrollLayout scroll = new ScrollLayout(id + "_scroll", body);
        // Grow 1 on the scroll view and on the panel lets both take leftover space in a flex
        // parent rather than their content height.
        scroll.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode(id + "_panel", scroll, false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }
}
