/*
 * Something that performs an action when it is activated, and reports whether it acted.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

public interface Activatable {
    boolean activate(GuiContext ctx);
}
