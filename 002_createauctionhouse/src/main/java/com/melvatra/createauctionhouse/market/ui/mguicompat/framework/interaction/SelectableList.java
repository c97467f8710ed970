package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

/**
 * A list with one highlighted item that the keyboard can move, jump to either end, and accept.
 */
public interface SelectableList {
    int itemCount();

    int highlightedIndex();

    void setHighlightedIndex(int index);

    default void moveHighlight(int delta) {
        if (itemCount() == 0) {
            return;
        }
        // Wraps around rather than clamping. With 5 items, 0 - 1 gives 4, and 4 + 1 gives 0. Any
        // result past either end snaps to the opposite end, so 4 + 3 also gives 0.
        int next = highlightedIndex() + delta;
        if (next < 0) {
            next = itemCount() - 1;
        } else if (next >= itemCount()) {
            next = 0;
        }
        setHighlightedIndex(next);
    }

    void highlightFirst();

    void highlightLast();

    boolean acceptHighlighted(GuiContext ctx);
}
