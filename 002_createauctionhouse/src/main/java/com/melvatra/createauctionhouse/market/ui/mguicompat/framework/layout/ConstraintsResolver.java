/*
 * Static helpers that treat negative constraint values, such as UNSPECIFIED, as unset. They
 * combine a component's own minimum, preferred and maximum sizes with the limits passed down from
 * its parent. forChild copies a child's constraints and caps only its maxima by the parent's
 * content size. constrainMeasured then clamps a measured size into the resulting range.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

/** Normalizes constraints and cascades parent max bounds to children. */
public final class ConstraintsResolver {
    public static final int UNSPECIFIED = -1;
    /** Maximums at or above this value count as unbounded. */
    private static final int BOUNDED_MAX = 1_000_000_000;

    private ConstraintsResolver() {}

    public static boolean isBounded(int max) {
        // Zero counts as unbounded as well, so both 0 and -1 return false.
        return max > 0 && max < BOUNDED_MAX;
    }

    public static int resolveMin(int value, int fallback) {
        return value >= 0 ? value : fallback;
    }

    public static int resolveMax(int value, int parentMax) {
        if (value >= 0) {
            // When both values are set, the smaller wins: 300 against a parentMax of 200 gives
            // 200. An unset value inherits parentMax, which may itself be unset.
            return parentMax >= 0 ? Math.min(value, parentMax) : value;
        }
        return parentMax;
    }

    public static int resolvePref(int pref, int measured, int min, int max) {
        // The max is applied after the min, so it wins on conflict. For example, pref -1, measured
        // 120, min 150 and max 140 go 120, then 150, then 140. The result never drops below 0.
        int base = pref >= 0 ? pref : measured;
        if (min >= 0) {
            base = Math.max(base, min);
        }
        if (max >= 0) {
            base = Math.min(base, max);
        }
        return Math.max(0, base);
    }

    public static LayoutConstraints forChild(LayoutConstraints parent, LayoutConstraints child, int contentW, int contentH) {
        // Only the maxima cascade from the parent; sizes, grow and shrink, margins, padding,
        // alignment, overflow and visibility are copied as they are.
        int maxW = resolveMax(child.maxWidth(), contentW);
        int maxH = resolveMax(child.maxHeight(), contentH);
        return new LayoutConstraints(
                child.minWidth(),
                child.minHeight(),
                child.prefWidth(),
                child.prefHeight(),
                maxW,
                maxH,
                child.grow(),
                child.shrink(),
                child.marginLeft(),
                child.marginTop(),
                child.marginRight(),
                child.marginBottom(),
                child.paddingLeft(),
                child.paddingTop(),
                child.paddingRight(),
                child.paddingBottom(),
                child.align(),
                child.overflow(),
                child.layoutVisible());
    }

    public static LayoutConstraints viewport(int width, int height) {
        return LayoutConstraints.builder().maxSize(width, height).build();
    }

    /** Clamp measured size to the constraints and caps; a negative cap keeps the measured value. */
    public static Size constrainMeasured(Size measured, LayoutConstraints lc, int maxW, int maxH) {
        int minW = lc.minWidth() >= 0 ? lc.minWidth() : 0;
        int minH = lc.minHeight() >= 0 ? lc.minHeight() : 0;
        // A negative cap means no limit, so the measured value becomes the cap. For example,
        // measured width 90, maxW -1 and lc.maxWidth 60 give capW 60.
        int capW = maxW >= 0 ? maxW : measured.width();
        int capH = maxH >= 0 ? maxH : measured.height();
        if (lc.maxWidth() >= 0) {
            capW = Math.min(capW, lc.maxWidth());
        }
        if (lc.maxHeight() >= 0) {
            capH = Math.min(capH, lc.maxHeight());
        }
        return measured.constrain(minW, minH, capW, capH);
    }

    public static Bounds contentBounds(Bounds outer, LayoutConstraints lc) {
        // Negative padding is read as zero, so the content area is never grown beyond the outer
        // bounds.
        return outer.inset(
                Math.max(0, lc.paddingLeft()),
                Math.max(0, lc.paddingTop()),
                Math.max(0, lc.paddingRight()),
                Math.max(0, lc.paddingBottom()));
    }
}
