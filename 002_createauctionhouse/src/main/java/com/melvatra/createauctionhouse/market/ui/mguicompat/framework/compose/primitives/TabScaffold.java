/*
 * Builds one ghost-style button per tab in a row. Clicking a button passes that tab's index to
 * onSelect, and each button's badge follows the tab's hasNotification value.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.TabDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/** Small tab scaffolding helper for app shells. */
public final class TabScaffold {
    private TabScaffold() {
    }

    public static GuiComponent tabRow(String id, List<TabDescriptor> tabs, IntConsumer onSelect, int selected) {
        List<GuiComponent> tabButtons = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) {
            TabDescriptor tab = tabs.get(i);
            // i is copied into idx because a lambda can capture only an effectively final
            // variable; each button reports its own position.
            int idx = i;
            ButtonNode button = new ButtonNode(
                    tab.id(),
                    tab.title(),
                    () -> onSelect.accept(idx),
                    ActionDescriptor.ActionStyle.GHOST,
                    () -> selected == idx);
            // The notification flag is read once here, so a later change needs a rebuild to show.
            button.setNotifyBadge(tab.hasNotification());
            tabButtons.add(button);
        }
        return new RowLayout(id + "_tabs", 4, tabButtons);
    }
}
