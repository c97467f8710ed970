/*
 * A component with a scrollable viewport over larger content. Vertical scrolling is required.
 * Horizontal scrolling is optional and turned off by default.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

public interface Scrollable {
    boolean canScroll(double delta);

    boolean scrollBy(double delta, GuiContext ctx);

    int scrollY();

    int maxScrollY();

    /** 是否支持横向滚轮（默认 false）。 */
    default boolean supportsHorizontalScroll() {
        return false;
    }

    /**
     * The horizontal defaults report zero offset and refuse every scroll. An implementation that
     * turns on supportsHorizontalScroll should also override these methods.
     */
    default boolean canScrollHorizontal(double delta) {
        return false;
    }

    default boolean scrollByHorizontal(double delta, GuiContext ctx) {
        return false;
    }

    default int scrollX() {
        return 0;
    }

    default int maxScrollX() {
        return 0;
    }

    Bounds viewportBounds();

    Bounds contentBounds();
}
