/*
 * Wraps a single LayoutDim used as a container gap. resolve asks that dimension for a pixel gap,
 * given the parent's width and height, so the gap is recomputed on every layout call rather than
 * stored.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

/**
 * 容器間隔規格。
 */
public record GapSpec(LayoutDim dim) {

    public static GapSpec of(LayoutDim dim) {
        return new GapSpec(dim);
    }

    public static GapSpec spacing(SpacingToken token) {
        return new GapSpec(LayoutDim.spacing(token));
    }

    /** 遷移便利。 */
    @Deprecated(since = "0.2.0")
    public static GapSpec legacyFixed(int gapPixels) {
        return new GapSpec(LayoutDim.fixedPixels(gapPixels));
    }

    public int resolve(LayoutContext ctx, int parentWidth, int parentHeight) {
        return dim.resolveGap(ctx, parentWidth, parentHeight);
    }
}
