/*
 * Places a master and a detail component in a SplitLayout with a fixed 0.62 ratio, passing the
 * vertical flag through unchanged.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;

public final class MasterDetailLayout {
    private MasterDetailLayout() {
    }

    public static GuiComponent create(String id, GuiComponent master, GuiComponent detail, boolean vertical) {
        return new SplitLayout(id, 0.62, master, detail, vertical);
    }
}
