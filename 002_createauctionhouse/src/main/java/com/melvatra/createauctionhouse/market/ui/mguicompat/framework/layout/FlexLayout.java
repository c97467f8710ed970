/*
 * Sizes and positions a host's children along one main axis, as a column (vertical) or a row
 * (horizontal). measureColumn and measureRow report the host's size from its children's measured
 * sizes plus gaps, capped by the positive maxima they are given. layout first takes each
 * participating child's main-axis size. It then hands the space left after fixed children and gaps
 * to grow children in proportion to their grow weights, trims overflow from the end, and places
 * children one after another with the gap and their cross-axis alignment. The host's constraints
 * supply the content inset, and host.applyLayout(available) is called on every exit path.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Flex / stretch distribution along one axis (stable measure vs layout partition).
 *
 * <p><b>Measure (parent constraints):</b> stretch axis uses bounded {@code maxWidth} / {@code maxHeight} when &gt; 0.</p>
 *
 * <p><b>Layout (column):</b> snapshot intrinsic main sizes with {@code (-1,-1)} for grow children and
 * {@code (innerW,-1)} for non-grow children, then distribute.</p>
 */
final class FlexLayout {
    private FlexLayout() {
    }

    /**
     * Returns the column host's size. A preferred height on the host wins first, then a grow host
     * with a bounded maxHeight takes the whole maximum, and otherwise the height is the sum of the
     * children's heights plus gaps.
     */
    static Size measureColumn(
            GuiContext ctx,
            LayoutConstraints lc,
            int maxWidth,
            int maxHeight,
            int gap,
            List<GuiComponent> children
    ) {
        // A set preferred height is returned as is; only the width still needs measuring, taken
        // from prefWidth when set or else from the widest participating child.
        if (lc.prefHeight() >= 0) {
            int crossMax = intrinsicColumnWidth(ctx, maxWidth, children);
            int w = lc.prefWidth() >= 0 ? lc.prefWidth() : crossMax;
            if (maxWidth > 0) {
                w = Math.min(maxWidth, w);
            }
            return Size.of(w, lc.prefHeight());
        }

        if (lc.grow() > 0 && ConstraintsResolver.isBounded(maxHeight)) {
            return Size.of(maxWidth, maxHeight);
        }

        int crossMax = intrinsicColumnWidth(ctx, maxWidth, children);
        int sum = 0;
        int visible = 0;
        // Children are measured at maxWidth when it is positive and otherwise at the widest
        // child's width, so each child's height is taken at the width the column gives it rather
        // than unbounded.
        int crossBound = maxWidth > 0 ? maxWidth : crossMax;
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            // Grow children are measured unbounded and then raised to at least their own
            // prefHeight or minHeight.
            Size sz = c.constraints().grow() > 0
                    ? measureGrowChildIntrinsic(ctx, lc, c, false)
                    : measureChildIntrinsic(ctx, lc, c, false, crossBound);
            sum += sz.height();
            visible++;
        }
        // Gaps only sit between visible children: three children with gap 4 add 8, and one child
        // adds none.
        if (visible > 1) {
            sum += (visible - 1) * gap;
        }
        int w = crossMax;
        if (maxWidth > 0) {
            w = Math.min(maxWidth, crossMax);
        }
        int h = sum;
        if (maxHeight > 0) {
            h = Math.min(maxHeight, sum);
        }
        return Size.of(w, h);
    }

    /**
     * Row counterpart of measureColumn with the axes swapped: a preferred width is kept, and a
     * grow host with a bounded maxWidth takes all of it. Otherwise the width is the sum of child
     * widths plus gaps and the height is the tallest child.
     */
    static Size measureRow(
            GuiContext ctx,
            LayoutConstraints lc,
            int maxWidth,
            int maxHeight,
            int gap,
            List<GuiComponent> children
    ) {
        if (lc.prefWidth() >= 0) {
            int h = intrinsicRowHeight(ctx, children);
            if (maxHeight > 0) {
                h = Math.min(maxHeight, h);
            }
            return Size.of(lc.prefWidth(), h);
        }

        if (lc.grow() > 0 && ConstraintsResolver.isBounded(maxWidth)) {
            int h = intrinsicRowHeight(ctx, children);
            if (ConstraintsResolver.isBounded(maxHeight)) {
                h = Math.min(maxHeight, h);
            }
            return Size.of(maxWidth, h);
        }

        int sum = 0;
        int visible = 0;
        int crossMax = 0;
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            // Row children are measured with no width limit (-1), since in a row the width is the
            // axis being summed.
            Size sz = c.constraints().grow() > 0
                    ? measureGrowChildIntrinsic(ctx, lc, c, true)
                    : measureChildIntrinsic(ctx, lc, c, true, -1);
            sum += sz.width();
            crossMax = Math.max(crossMax, sz.height());
            visible++;
        }
        if (visible > 1) {
            sum += (visible - 1) * gap;
        }
        int w = maxWidth > 0 ? Math.min(maxWidth, sum) : sum;
        int h = crossMax;
        if (maxHeight > 0) {
            h = Math.min(maxHeight, crossMax);
        }
        return Size.of(w, h);
    }

    /**
     * Measures a non-grow child: in a column the cross-axis bound becomes the width limit, in a
     * row the width is unbounded, and the height is unbounded in both cases.
     */
    private static Size measureChildIntrinsic(
            GuiContext ctx,
            LayoutConstraints parentLc,
            GuiComponent child,
            boolean horizontal,
            int crossBound
    ) {
        int maxW = horizontal ? -1 : crossBound;
        int maxH = -1;
        return child.measure(ctx, parentLc, maxW, maxH);
    }

    /**
     * Measures a grow child without limits, then lifts its main-axis size to at least its
     * prefWidth/minWidth (row) or prefHeight/minHeight (column). For example, a measured height of
     * 30 with prefHeight 50 and minHeight 40 gives 50, and the cross size is left as measured.
     */
    private static Size measureGrowChildIntrinsic(
            GuiContext ctx,
            LayoutConstraints parentLc,
            GuiComponent child,
            boolean horizontal
    ) {
        LayoutConstraints cc = child.constraints();
        Size sz = child.measure(ctx, parentLc, -1, -1);
        if (horizontal) {
            int w = sz.width();
            if (cc.prefWidth() >= 0) {
                w = Math.max(w, cc.prefWidth());
            }
            if (cc.minWidth() >= 0) {
                w = Math.max(w, cc.minWidth());
            }
            return Size.of(w, sz.height());
        }
        int h = sz.height();
        if (cc.prefHeight() >= 0) {
            h = Math.max(h, cc.prefHeight());
        }
        if (cc.minHeight() >= 0) {
            h = Math.max(h, cc.minHeight());
        }
        return Size.of(sz.width(), h);
    }

    /**
     * Widest participating child, measured with DEFAULT constraints and the given maxWidth; 0 when
     * no child participates.
     */
    private static int intrinsicColumnWidth(GuiContext ctx, int maxWidth, List<GuiComponent> children) {
        int max = 0;
        for (GuiComponent c : children) {
            if (c.participatesInLayout()) {
                max = Math.max(max, c.measure(ctx, LayoutConstraints.DEFAULT, maxWidth, -1).width());
            }
        }
        return max;
    }

    /**
     * Tallest participating child, measured fully unbounded; 0 when none participates.
     */
    private static int intrinsicRowHeight(GuiContext ctx, List<GuiComponent> children) {
        int max = 0;
        for (GuiComponent c : children) {
            if (c.participatesInLayout()) {
                max = Math.max(max, c.measure(ctx, LayoutConstraints.DEFAULT, -1, -1).height());
            }
        }
        return max;
    }

    /**
     * Lays out children inside the host's content bounds. An empty list, or a content main size of
     * zero or less, places no child and only applies the host's own bounds.
     */
    static void layout(
            boolean horizontal,
            GuiContext ctx,
            Bounds available,
            List<GuiComponent> children,
            int gap,
            GuiComponent host
    ) {
        if (children.isEmpty()) {
            host.applyLayout(available);
            return;
        }

        Bounds inner = ConstraintsResolver.contentBounds(available, host.constraints());
        int main = horizontal ? inner.width() : inner.height();
        int cross = horizontal ? inner.height() : inner.width();
        if (main <= 0) {
            host.applyLayout(available);
            return;
        }

        int fixed = 0;
        float growSum = 0f;
        // One entry per child, index-aligned with children: 0 for children outside layout, -1 for
        // grow children still waiting for their share, and the fixed size otherwise.
        List<Integer> mainSizes = new ArrayList<>();
        int crossBound = horizontal ? inner.height() : inner.width();

        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                mainSizes.add(0);
                continue;
            }
            LayoutConstraints lc = c.constraints();
            Size sz = lc.grow() > 0
                    ? measureGrowChildIntrinsic(ctx, host.constraints(), c, horizontal)
                    : measureChildIntrinsic(ctx, host.constraints(), c, horizontal, crossBound);
            int m = horizontal ? sz.width() : sz.height();

            if (lc.grow() > 0) {
                growSum += lc.grow();
                mainSizes.add(-1);
                continue;
            }

            // A fixed child's main size is its measured size clamped between 1 and the whole main
            // axis; for example, 130 in a 100 main axis becomes 100, and 0 becomes 1.
            int sized = Math.max(1, Math.min(m, main));
            if (lc.shrinkAllowed()) {
                sized = Math.min(sized, main);
            }
            mainSizes.add(sized);
            fixed += sized;
        }

        // Gaps count only participating children, matching the placement loop, which advances by
        // one gap after each of them.
        int gaps = Math.max(0, visibleCount(children) - 1) * gap;
        // Space left for grow children, never negative. For example, main 100 with one fixed child
        // of 20, two grow children and gap 4 gives gaps 8 and free 72.
        int free = Math.max(0, main - fixed - gaps);

        for (int i = 0; i < children.size(); i++) {
            if (mainSizes.get(i) == -1) {
                float g = children.get(i).constraints().grow();
                // Each grow child gets free times its share of the total weight, rounded and at
                // least 1. Continuing the example with weights 1 and 3, the shares are
                // round(72*0.25)=18 and round(72*0.75)=54, filling exactly 100.
                mainSizes.set(i, growSum > 0 ? Math.max(1, Math.round(free * (g / growSum))) : Math.max(1, free));
            }
        }

        // Rounding and the 1-pixel floors can push the total past main: free 5 split between two
        // weight-1 children gives round(2.5)=3 each, one pixel over.
        int totalMain = gaps;
        for (int size : mainSizes) {
            if (size > 0) {
                totalMain += size;
            }
        }
        if (totalMain > main) {
            int overflow = totalMain - main;
            // Overflow is taken back from the last child towards the first, only from children
            // with shrinkAllowed, each down to no less than its minWidth/minHeight or 1. Any
            // overflow those children cannot absorb is left as is.
            for (int i = children.size() - 1; i >= 0 && overflow > 0; i--) {
                if (mainSizes.get(i) <= 0) {
                    continue;
                }
                GuiComponent child = children.get(i);
                if (!child.constraints().shrinkAllowed()) {
                    continue;
                }
                int floor = 1;
                if (horizontal && child.constraints().minWidth() >= 0) {
                    floor = Math.max(floor, child.constraints().minWidth());
                } else if (!horizontal && child.constraints().minHeight() >= 0) {
                    floor = Math.max(floor, child.constraints().minHeight());
                }
                int shrink = Math.min(overflow, mainSizes.get(i) - floor);
                if (shrink > 0) {
                    mainSizes.set(i, mainSizes.get(i) - shrink);
                    overflow -= shrink;
                }
            }
        }

        int pos = horizontal ? inner.x() : inner.y();
        int crossStart = horizontal ? inner.y() : inner.x();

        for (int i = 0; i < children.size(); i++) {
            GuiComponent c = children.get(i);
            if (!c.participatesInLayout()) {
                continue;
            }
            // Each child is placed at the running position, which then advances by its size plus
            // one gap; the cross size comes from crossAxisSize and the cross offset from the
            // child's align value.
            int m = Math.max(1, mainSizes.get(i));
            int crossSize = crossAxisSize(ctx, host.constraints(), c, horizontal, cross, crossBound);
            int crossOff = LayoutUtil.alignOffset(c.constraints().align(), cross, crossSize);

            Bounds childBounds;
            if (horizontal) {
                childBounds = new Bounds(pos, crossStart + crossOff, m, crossSize);
                pos += m + gap;
            } else {
                childBounds = new Bounds(crossStart + crossOff, pos, crossSize, m);
                pos += m + gap;
            }
            c.layout(ctx, childBounds);
        }

        host.applyLayout(available);
    }

    /**
     * STRETCH children take the whole cross extent. Others use their measured cross size, at least
     * 1 and capped at cross; for example, a 40-wide child in a 30-wide column gets 30.
     */
    private static int crossAxisSize(
            GuiContext ctx,
            LayoutConstraints parentLc,
            GuiComponent child,
            boolean horizontal,
            int cross,
            int crossBound
    ) {
        if (child.constraints().align() == Align.STRETCH) {
            return cross;
        }
        Size sz = measureChildIntrinsic(ctx, parentLc, child, horizontal, crossBound);
        int intrinsic = horizontal ? sz.height() : sz.width();
        return Math.min(cross, Math.max(1, intrinsic));
    }

    /**
     * Counts children that take part in layout, used to size the gaps.
     */
    private static int visibleCount(List<GuiComponent> children) {
        int n = 0;
        for (GuiComponent c : children) {
            if (c.participatesInLayout()) {
                n++;
            }
        }
        return n;
    }
}
