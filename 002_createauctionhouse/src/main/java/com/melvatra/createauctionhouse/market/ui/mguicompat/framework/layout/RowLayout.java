/*
 * Lays children out in a horizontal row by handing both measuring and placement to FlexLayout. The
 * configured gap is scaled with ctx.hSpacing in both calls, so the measured size and the final
 * placement use the same spacing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

public final class RowLayout extends GuiComponent {
    private final List<GuiComponent> children;
    private final int gap;

    public RowLayout(String id, int gap, List<GuiComponent> children) {
        super(id);
        this.gap = gap;
        this.children = children;
        // Each child is given this row as its parent at construction.
        for (GuiComponent c : children) c.setParent(this);
    }

    @Override protected List<GuiComponent> children() { return children; }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The row's size is whatever FlexLayout.measureRow computes for these children and the
        // scaled gap.
        return FlexLayout.measureRow(ctx, lc, maxWidth, maxHeight, ctx.hSpacing(gap), children);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // Placement is delegated to FlexLayout.layout with this component passed along with the
        // children.
        FlexLayout.layout(true, ctx, available, children, ctx.hSpacing(gap), this);
    }
}
