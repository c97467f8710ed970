/*
 * Supplies preset body heights for gallery sections, each picking a base value by ctx.isCompact()
 * and passing it through ctx.spacing; lists and trees reuse the table height.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/**
 * Shared {@link LayoutConstraints#prefHeight()} presets for gallery section bodies.
 */
public final class GalleryBodyHeights {
    private GalleryBodyHeights() {
    }

    public static int chart(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 96 : 112);
    }

    public static int table(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 160 : 184);
    }

    public static int list(GuiContext ctx) {
        return table(ctx);
    }

    public static int tree(GuiContext ctx) {
        return list(ctx);
    }

    public static int split(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 88 : 100);
    }

    /**
     * The form-control height is the same in compact and regular modes.
     */
    public static int formControl(GuiContext ctx) {
        return ctx.spacing(22);
    }

    public static int search(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 100 : 120);
    }

    public static int toggles(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 76 : 88);
    }

    public static int row(GuiContext ctx) {
        return ctx.spacing(ctx.isCompact() ? 32 : 36);
    }

    /** Flex-grow carrier: no fixed height. */
    public static int unspecified() {
        // GallerySectionCard treats this negative value as a request to grow instead of a fixed
        // height.
        return -1;
    }
}
