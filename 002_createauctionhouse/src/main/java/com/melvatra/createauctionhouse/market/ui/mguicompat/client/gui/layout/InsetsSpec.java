/*
 * Describes padding as one LayoutDim per side and turns it into pixel Insets on demand. resolve
 * passes the parent size and an edge tag to each side's resolveInset, so the four sides are
 * computed independently on every call. The factories cover uniform, token-based, symmetric, zero
 * and raw-pixel cases.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

/**
 * Per-容器 padding 規格。四側各自為 {@link LayoutDim};每次 {@link #resolve} 依
 * 邊調 {@link LayoutDim#resolveInset} 單側解。
 */
public final class InsetsSpec {

    private final LayoutDim top;
    private final LayoutDim right;
    private final LayoutDim bottom;
    private final LayoutDim left;

    public InsetsSpec(LayoutDim top, LayoutDim right, LayoutDim bottom, LayoutDim left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public static InsetsSpec uniform(LayoutDim dim) {
        return new InsetsSpec(dim, dim, dim, dim);
    }

    /**
     * {@link #uniform(LayoutDim) uniform(LayoutDim.fixedPixels(0))} 的語法糖。
     */
    public static InsetsSpec none() {
        // Zero fixed pixels on each side; DeclarativeUi.column and row use this when no padding is
        // given.
        return uniform(LayoutDim.fixedPixels(0));
    }

    public static InsetsSpec uniform(SpacingToken token) {
        // One LayoutDim serves all four sides; only the edge tag passed to resolveInset differs.
        LayoutDim d = LayoutDim.spacing(token);
        return new InsetsSpec(d, d, d, d);
    }

    public static InsetsSpec symmetric(LayoutDim horizontal, LayoutDim vertical) {
        // The constructor order is top, right, bottom, left, so vertical goes first and third.
        return new InsetsSpec(vertical, horizontal, vertical, horizontal);
    }

    /** 遷移便利。 */
    @Deprecated(since = "0.2.0")
    public static InsetsSpec legacyFixed(Insets insets) {
        // Each side's pixel count is wrapped in LayoutDim.fixedPixels.
        return new InsetsSpec(
                LayoutDim.fixedPixels(insets.top()),
                LayoutDim.fixedPixels(insets.right()),
                LayoutDim.fixedPixels(insets.bottom()),
                LayoutDim.fixedPixels(insets.left()));
    }

    public Insets resolve(LayoutContext ctx, int parentWidth, int parentHeight) {
        return new Insets(
                top.resolveInset(ctx, parentWidth, parentHeight, LayoutDim.InsetEdge.TOP),
                right.resolveInset(ctx, parentWidth, parentHeight, LayoutDim.InsetEdge.RIGHT),
                bottom.resolveInset(ctx, parentWidth, parentHeight, LayoutDim.InsetEdge.BOTTOM),
                left.resolveInset(ctx, parentWidth, parentHeight, LayoutDim.InsetEdge.LEFT));
    }
}
