/*
 * Wraps one child and reserves padding on each side, both when measuring and when placing it. The
 * constructor registers this container as the child's parent, so the child must be non-null.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

/** Adds padding around a single child. */
public final class PaddingContainer extends GuiComponent {
    private final GuiComponent child;

    public PaddingContainer(String id, GuiComponent child) {
        super(id);
        this.child = child;
        child.setParent(this);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(child);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int padW = lc.paddingLeft() + lc.paddingRight();
        int padH = lc.paddingTop() + lc.paddingBottom();
        // Inner space is clamped at zero. A maxWidth of 100 with left 4 and right 6 leaves 90, and
        // a child reporting 80 makes the container report 90. A maxWidth of 8 leaves 0.
        int innerW = Math.max(0, maxWidth - padW);
        int innerH = Math.max(0, maxHeight - padH);
        Size inner = child.measure(ctx, lc, innerW, innerH);
        return Size.of(inner.width() + padW, inner.height() + padH);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        LayoutConstraints lc = constraints();
        Bounds inner = available.inset(
                lc.paddingLeft(), lc.paddingTop(), lc.paddingRight(), lc.paddingBottom());
        // The child is placed in the inset area first, and then the container applies the full
        // available bounds to itself.
        child.layout(ctx, inner);
        applyLayout(available);
    }
}
