/*
 * Wraps the row of action buttons built by DescriptorRenderer.actionsRow in a PanelNode under the
 * given id. AdminCompositions.densePanel uses it for a panel's toolbar actions.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.List;

/** Dense admin toolbar: DescriptorRenderer.actionsRow wrapped in a panel. */
public final class DenseToolbar {

    private DenseToolbar() {
    }

    public static GuiComponent build(String id, List<ActionDescriptor> actions) {
        return new PanelNode(id, DescriptorRenderer.actionsRow(actions), false);
    }
}
