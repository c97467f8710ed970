/*
 * Queries a widget answers for layout: minimum and preferred sizes under given limits, grow and
 * shrink, overflow and clip modes, focus and z layer.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/**
 * Layout-facing widget contract.
 */
public interface LayoutContract {
    int minWidth(GuiContext ctx);

    int minHeight(GuiContext ctx);

    int preferredWidth(GuiContext ctx, int maxHeight);

    int preferredHeight(GuiContext ctx, int maxWidth, int maxHeight);

    float growWeight();

    boolean shrinkPolicy();

    OverflowMode overflowPolicy();

    OverflowMode clipPolicy();

    default int focusPolicy() {
        return 0;
    }

    /**
     * Derived from overflowPolicy, so it is true only for SCROLL.
     */
    default boolean scrollPolicy() {
        return overflowPolicy() == OverflowMode.SCROLL;
    }

    int zLayer();
}
