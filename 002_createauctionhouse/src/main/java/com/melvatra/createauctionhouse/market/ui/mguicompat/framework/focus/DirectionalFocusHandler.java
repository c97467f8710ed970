/*
 * Single-method contract that takes a GuiContext and a FocusDirection and returns a boolean
 * outcome.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.focus;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

public interface DirectionalFocusHandler {
    boolean moveFocus(GuiContext context, FocusDirection direction);
}
