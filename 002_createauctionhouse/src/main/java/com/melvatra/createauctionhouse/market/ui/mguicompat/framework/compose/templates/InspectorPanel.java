/*
 * Builds an inspector side panel from a title label followed by one rendered card per detail
 * descriptor. These are stacked in a column with gap 3 and framed in a PanelNode.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.CardDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class InspectorPanel {
    private InspectorPanel() {
    }

    public static GuiComponent create(String id, Component title, List<CardDescriptor> detailCards, DescriptorCatalog catalog) {
        List<GuiComponent> parts = new ArrayList<>();
        parts.add(new LabelNode(id + "_title", title, false, false));
        for (CardDescriptor card : detailCards) {
            // Cards keep grow 0 and follow the given list order, and an empty list leaves only the
            // title.
            parts.add(DescriptorRenderer.card(card, catalog).withConstraints(LayoutConstraints.builder().grow(0f).build()));
        }
        ColumnLayout col = new ColumnLayout(id + "_col", 3, parts);
        // The panel itself gets zero grow and a minimum size of (160, -1). PanelNode is built with
        // true here, whereas DashboardShell passes false.
        return new PanelNode(id, col, true).withConstraints(LayoutConstraints.builder().grow(0f).minSize(160, -1).build());
    }
}
