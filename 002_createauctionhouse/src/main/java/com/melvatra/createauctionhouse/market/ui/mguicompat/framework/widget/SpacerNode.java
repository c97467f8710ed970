/*
 * Fills leftover space in a flex layout: it reports no size of its own and carries a grow factor,
 * so the layout gives it the space that remains.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

/** Flex spacer with zero natural size that grows to take up remaining layout space. */
public final class SpacerNode extends GuiComponent {
    public SpacerNode(String id) {
        super(id);
        // A grow weight of 1 is what lets it receive space; the zero measured size alone would
        // collapse it.
        withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return Size.ZERO;
    }
}
