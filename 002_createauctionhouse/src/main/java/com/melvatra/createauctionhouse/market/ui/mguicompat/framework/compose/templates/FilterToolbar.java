/*
 * Builds a filter toolbar row of a hint label followed by the rendered action buttons, and offers
 * a helper that sets a table view model's filter text.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class FilterToolbar {
    private FilterToolbar() {
    }

    public static GuiComponent create(
            String id,
            Component filterHint,
            TableViewModel tableVm,
            List<ActionDescriptor> actions) {
        List<GuiComponent> row = new ArrayList<>();
        row.add(new LabelNode(id + "_hint", filterHint, true, false));
        // With no actions the row holds only the hint label. Otherwise the actions sit in one
        // nested row component after it, with gap 4 between the two.
        if (!actions.isEmpty()) {
            row.add(DescriptorRenderer.actionsRow(actions));
        }
        return new RowLayout(id, 4, row);
    }

    public static void applyFilter(TableViewModel vm, String query) {
        // The query is handed to the view model as it is.
        vm.setFilter(query);
    }
}
