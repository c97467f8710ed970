/*
 * Immutable bundle of the sizing, spacing, alignment and overflow settings a component reads
 * during measure and layout. Values are fixed once through the constructor or the Builder. Each
 * with-method copies every field into a new instance and replaces only the named group. DEFAULT
 * and a fresh Builder hold the same values, so build() with no setter calls equals DEFAULT field
 * for field.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

/**
 * Layout constraints for measure/layout passes (builder-friendly).
 */
public final class LayoutConstraints {
    /**
     * Shared instance with -1 in all six size slots, no growth, shrinking allowed, zero margins
     * and padding, STRETCH alignment, CLIP overflow and visible to layout. No field can change, so
     * one instance can be shared by any number of components.
     */
    public static final LayoutConstraints DEFAULT = new LayoutConstraints(
            -1, -1, -1, -1, -1, -1,
            0f, true,
            0, 0, 0, 0,
            0, 0, 0, 0,
            Align.STRETCH,
            OverflowMode.CLIP,
            true
    );

    /**
     * The six size fields keep whatever ints they are given. Nothing here clamps them or checks
     * that min <= pref <= max, so -1 passes through unchanged to whatever reads it.
     */
    private final int minWidth;
    private final int minHeight;
    private final int prefWidth;
    private final int prefHeight;
    private final int maxWidth;
    private final int maxHeight;
    private final float grow;
    private final boolean shrink;
    /**
     * Margins and padding are stored per side, matching the left, top, right, bottom parameter
     * order used by the constructor and the with-methods.
     */
    private final int marginLeft;
    private final int marginTop;
    private final int marginRight;
    private final int marginBottom;
    private final int paddingLeft;
    private final int paddingTop;
    private final int paddingRight;
    private final int paddingBottom;
    private final Align align;
    private final OverflowMode overflow;
    private final boolean layoutVisible;

    /**
     * Argument order matters because most parameters are ints. Sizes come as width/height pairs,
     * then grow and shrink, then margins and padding, each in left, top, right, bottom order.
     * Swapping two ints still compiles but silently changes the layout.
     */
    public LayoutConstraints(
            int minWidth, int minHeight,
            int prefWidth, int prefHeight,
            int maxWidth, int maxHeight,
            float grow, boolean shrink,
            int marginLeft, int marginTop, int marginRight, int marginBottom,
            int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
            Align align, OverflowMode overflow, boolean layoutVisible) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.prefWidth = prefWidth;
        this.prefHeight = prefHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.grow = grow;
        this.shrink = shrink;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.align = align;
        this.overflow = overflow;
        this.layoutVisible = layoutVisible;
    }

    public int minWidth() {
        return minWidth;
    }

    public int minHeight() {
        return minHeight;
    }

    public int prefWidth() {
        return prefWidth;
    }

    public int prefHeight() {
        return prefHeight;
    }

    public int maxWidth() {
        return maxWidth;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public float grow() {
        return grow;
    }

    /**
     * Returns the same field as grow(); the two names are interchangeable.
     */
    public float growWeight() {
        return grow;
    }

    public boolean shrink() {
        return shrink;
    }

    /**
     * Returns the same field as shrink().
     */
    public boolean shrinkAllowed() {
        return shrink;
    }

    public int marginLeft() {
        return marginLeft;
    }

    public int marginTop() {
        return marginTop;
    }

    public int marginRight() {
        return marginRight;
    }

    public int marginBottom() {
        return marginBottom;
    }

    public int paddingLeft() {
        return paddingLeft;
    }

    public int paddingTop() {
        return paddingTop;
    }

    public int paddingRight() {
        return paddingRight;
    }

    public int paddingBottom() {
        return paddingBottom;
    }

    public Align align() {
        return align;
    }

    public OverflowMode overflow() {
        return overflow;
    }

    public boolean layoutVisible() {
        return layoutVisible;
    }

    /**
     * Returns a copy with only the grow weight replaced. The receiver is unchanged, so the caller
     * must keep the returned instance.
     */
    public LayoutConstraints withGrow(float g) {
        return new LayoutConstraints(minWidth, minHeight, prefWidth, prefHeight, maxWidth, maxHeight,
                g, shrink, marginLeft, marginTop, marginRight, marginBottom,
                paddingLeft, paddingTop, paddingRight, paddingBottom, align, overflow, layoutVisible);
    }

    /**
     * Returns a copy with all four margins replaced, given in left, top, right, bottom order.
     */
    public LayoutConstraints withMargins(int l, int t, int r, int b) {
        return new LayoutConstraints(minWidth, minHeight, prefWidth, prefHeight, maxWidth, maxHeight,
                grow, shrink, l, t, r, b,
                paddingLeft, paddingTop, paddingRight, paddingBottom, align, overflow, layoutVisible);
    }

    public LayoutConstraints withPadding(int l, int t, int r, int b) {
        return new LayoutConstraints(minWidth, minHeight, prefWidth, prefHeight, maxWidth, maxHeight,
                grow, shrink, marginLeft, marginTop, marginRight, marginBottom,
                l, t, r, b, align, overflow, layoutVisible);
    }

    /**
     * Returns a copy with only the overflow mode replaced. Under a mode other than CLIP,
     * LayoutPass no longer reports children that extend past this component's bounds.
     */
    public LayoutConstraints withOverflow(OverflowMode mode) {
        return new LayoutConstraints(minWidth, minHeight, prefWidth, prefHeight, maxWidth, maxHeight,
                grow, shrink, marginLeft, marginTop, marginRight, marginBottom,
                paddingLeft, paddingTop, paddingRight, paddingBottom, align, mode, layoutVisible);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector whose starting values mirror DEFAULT. Each setter returns this for
     * chaining. build() may be called repeatedly, and each call makes a new instance from the
     * current field values.
     */
    public static final class Builder {
        private int minW = -1;
        private int minH = -1;
        private int prefW = -1;
        private int prefH = -1;
        private int maxW = -1;
        private int maxH = -1;
        private float grow = 0f;
        private boolean shrink = true;
        private int ml;
        private int mt;
        private int mr;
        private int mb;
        private int pl;
        private int pt;
        private int pr;
        private int pb;
        private Align align = Align.STRETCH;
        private OverflowMode overflow = OverflowMode.CLIP;
        private boolean layoutVisible = true;

        /**
         * Sets both minimum dimensions together, since there is no single-axis setter. Passing -1
         * for one axis keeps that axis at its starting value.
         */
        public Builder minSize(int w, int h) {
            minW = w;
            minH = h;
            return this;
        }

        public Builder prefSize(int w, int h) {
            prefW = w;
            prefH = h;
            return this;
        }

        public Builder maxSize(int w, int h) {
            maxW = w;
            maxH = h;
            return this;
        }

        public Builder grow(float g) {
            grow = g;
            return this;
        }

        public Builder shrinkAllowed(boolean allowed) {
            shrink = allowed;
            return this;
        }

        /**
         * Applies one value to all four margins. The Builder has no per-side margin setter, so
         * uneven margins need withMargins on the built instance.
         */
        public Builder margin(int all) {
            ml = mt = mr = mb = all;
            return this;
        }

        public Builder padding(int all) {
            pl = pt = pr = pb = all;
            return this;
        }

        /**
         * Sets each side separately. Whichever of padding(all) and paddingInsets is called last
         * wins.
         */
        public Builder paddingInsets(int left, int top, int right, int bottom) {
            pl = left;
            pt = top;
            pr = right;
            pb = bottom;
            return this;
        }

        public Builder align(Align a) {
            align = a;
            return this;
        }

        public Builder overflow(OverflowMode mode) {
            overflow = mode;
            return this;
        }

        public Builder layoutVisible(boolean visible) {
            layoutVisible = visible;
            return this;
        }

        public LayoutConstraints build() {
            return new LayoutConstraints(minW, minH, prefW, prefH, maxW, maxH, grow, shrink,
                    ml, mt, mr, mb, pl, pt, pr, pb, align, overflow, layoutVisible);
        }
    }
}
