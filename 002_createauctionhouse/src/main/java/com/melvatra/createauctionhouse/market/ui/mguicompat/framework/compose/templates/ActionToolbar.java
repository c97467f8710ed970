/*
 * Builds an action toolbar component by handing the id and action list straight to
 * DenseToolbar.build, adding no layout of its own.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin.DenseToolbar;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;

import java.util.List;

public final class ActionToolbar {
    private ActionToolbar() {
    }

    public static GuiComponent create(String id, List<ActionDescriptor> actions) {
        return DenseToolbar.build(id, actions);
    }
}
