/*
 * Deprecated wrapper that holds one CardContainer around the given child and passes measuring and
 * layout straight to it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.CardContainer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;

import java.util.List;

/** @deprecated {@link CardContainer} に置き換え。 */
@Deprecated
public final class PanelNode extends GuiComponent {

    private final CardContainer card;

    public PanelNode(String id, GuiComponent child, boolean elevated) {
        super(id);
        // The card's id is this id plus _inner; the card is parented to this node and returned as
        // its only child.
        this.card = new CardContainer(id + "_inner", child, elevated);
        this.card.setParent(this);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(card);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return card.measure(ctx, lc, maxWidth, maxHeight);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The card and the panel share the same bounds, so the wrapper adds no size of its own.
        card.layout(ctx, available);
        applyLayout(available);
    }
}
