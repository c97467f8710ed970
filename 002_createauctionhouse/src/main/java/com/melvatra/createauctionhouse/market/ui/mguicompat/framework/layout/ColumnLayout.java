/*
 * Stacks its children vertically by delegating both measuring and placement to FlexLayout's column
 * routines. The gap token is converted through the context's vertical spacing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

public final class ColumnLayout extends GuiComponent {
    private final List<GuiComponent> children;
    private final int gap;

    public ColumnLayout(String id, int gap, List<GuiComponent> children) {
        super(id);
        this.gap = gap;
        // The list is stored as given, and each child in it is given this component as parent.
        this.children = children;
        for (GuiComponent c : children) {
            c.setParent(this);
        }
    }

    @Override
    protected List<GuiComponent> children() {
        return children;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return FlexLayout.measureColumn(ctx, lc, maxWidth, maxHeight, ctx.vSpacing(gap), children);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // Uses the same vSpacing gap as measureSelf, so the measured and laid-out column heights
        // agree.
        FlexLayout.layout(false, ctx, available, children, ctx.vSpacing(gap), this);
    }
}
