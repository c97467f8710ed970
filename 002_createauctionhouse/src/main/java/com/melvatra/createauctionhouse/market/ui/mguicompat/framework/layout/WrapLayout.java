/*
 * Adds no behaviour of its own: the constructor forwards its id, gap and children unchanged to
 * FlowWrapLayout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

import java.util.List;

/** Alias of {@link FlowWrapLayout}. */
public final class WrapLayout extends FlowWrapLayout {
    public WrapLayout(String id, int gap, List<GuiComponent> children) {
        super(id, gap, children);
    }
}
