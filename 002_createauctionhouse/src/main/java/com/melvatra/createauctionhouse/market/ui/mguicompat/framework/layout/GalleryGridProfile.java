/*
 * Bundles a gallery grid's column range and minimum cell width. defaults takes the profile from
 * the context's UI scale preset, and uses the MS preset when no context is given.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;

/**
 * Grid column counts / cell minima for gallery layouts (vanilla px).
 */
public record GalleryGridProfile(int minColumns, int maxColumns, int minCellWidth) {
    /**
     * Minimum cell width, also used by MEDIUM.
     */
    public static final int DEFAULT_MIN_CELL_WIDTH = 160;

    @Deprecated
    public static final GalleryGridProfile DENSE = new GalleryGridProfile(1, 4, 140);

    @Deprecated
    public static final GalleryGridProfile MEDIUM = new GalleryGridProfile(1, 3, DEFAULT_MIN_CELL_WIDTH);

    @Deprecated
    public static final GalleryGridProfile LOW = new GalleryGridProfile(1, 2, 180);

    /** Session default from {@link UiScalePreset}. */
    public static GalleryGridProfile defaults(GuiContext ctx) {
        if (ctx == null) {
            return UiScalePreset.MS.galleryProfile();
        }
        return ctx.uiScalePreset().galleryProfile();
    }
}
