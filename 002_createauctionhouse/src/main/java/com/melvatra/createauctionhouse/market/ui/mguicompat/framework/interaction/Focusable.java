/*
 * A component that can take keyboard focus. The notification hooks are optional.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

public interface Focusable {
    boolean isFocusable();

    default void onFocusGained(GuiContext ctx) {}

    default void onFocusLost(GuiContext ctx) {}
}
