/*
 * Static helper that builds a screen's top-level column by passing the rows to
 * FillColumnLayout.shell.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

public final class ScreenShell {
    private ScreenShell() {}

    public static GuiComponent column(String id, GuiComponent... rows) {
        return FillColumnLayout.shell(id, rows);
    }
}
