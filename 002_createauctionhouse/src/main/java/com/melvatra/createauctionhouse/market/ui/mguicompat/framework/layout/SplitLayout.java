/*
 * Divides its area between two child components along one axis, giving the first a share of the
 * size set by ratio and the second the rest. The boolean puts the panes side by side when true and
 * stacks them when false. Measuring sizes each pane against its share and reports the full offered
 * width. Layout clips the content bounds, places the first pane at the origin and puts the second
 * directly after it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

/**
 * Two panes split by ratio along one axis.
 */
public final class SplitLayout extends GuiComponent {
    /**
     * Fraction of the main axis given to the first pane; it is not clamped here, and the pixel
     * clamps below keep each pane at least 1 wide or high.
     */
    private final double ratio;
    private final GuiComponent first;
    private final GuiComponent second;
    private final boolean horizontal;

    public SplitLayout(String id, double ratio, GuiComponent first, GuiComponent second, boolean horizontal) {
        super(id);
        this.ratio = ratio;
        this.first = first;
        this.second = second;
        this.horizontal = horizontal;
        first.setParent(this);
        second.setParent(this);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(first, second);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Width is floored at 1 and is always reported as the full offered width, whatever the
        // panes ask for. Example: maxWidth 200 and ratio 0.3 measure the panes at 60 and 140.
        int safeW = Math.max(1, maxWidth);
        if (horizontal) {
            int firstW = Math.max(1, (int) (safeW * ratio));
            int secondW = Math.max(1, safeW - firstW);
            Size firstSize = first.measure(ctx, lc, firstW, maxHeight);
            Size secondSize = second.measure(ctx, lc, secondW, maxHeight);
            int measuredH = Math.max(firstSize.height(), secondSize.height());
            // Height is the offered height when bounded, otherwise the taller pane's measured
            // height.
            int safeH = ConstraintsResolver.isBounded(maxHeight) ? maxHeight : measuredH;
            return Size.of(safeW, Math.max(1, safeH));
        }
        // Stacked panes are measured against the full width with -1 as their height limit,
        // ignoring ratio; their natural height is the sum of both.
        Size firstSize = first.measure(ctx, lc, maxWidth, -1);
        Size secondSize = second.measure(ctx, lc, maxWidth, -1);
        int measuredH = firstSize.height() + secondSize.height();
        int safeH = ConstraintsResolver.isBounded(maxHeight) ? maxHeight : measuredH;
        return Size.of(safeW, Math.max(1, safeH));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        if (horizontal) {
            // Capping at width minus 1 leaves the second pane at least 1 pixel even at ratio 1.
            // Example: inner width 100 with ratio 0.25 gives 25 and 75, and with ratio 1.0 gives
            // 99 and 1.
            int w1 = Math.max(1, Math.min(inner.width() - 1, (int) (inner.width() * ratio)));
            int w2 = Math.max(1, inner.width() - w1);
            first.layout(ctx, new Bounds(inner.x(), inner.y(), w1, inner.height()));
            second.layout(ctx, new Bounds(inner.x() + w1, inner.y(), w2, inner.height()));
        } else {
            // Same split on the vertical axis; the second pane starts h1 below the top of the
            // content area.
            int h1 = Math.max(1, Math.min(inner.height() - 1, (int) (inner.height() * ratio)));
            int h2 = Math.max(1, inner.height() - h1);
            first.layout(ctx, new Bounds(inner.x(), inner.y(), inner.width(), h1));
            second.layout(ctx, new Bounds(inner.x(), inner.y() + h1, inner.width(), h2));
        }
        // Called only after both panes are placed, and with the outer bounds rather than the inset
        // ones.
        applyLayout(available);
    }
}
