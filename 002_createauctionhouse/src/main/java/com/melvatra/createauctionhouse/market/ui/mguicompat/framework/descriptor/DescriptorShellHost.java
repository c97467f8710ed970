/*
 * Builds a framed shell once: a title row on top, then a split with side navigation on one side
 * and a tab row plus a body slot on the other. When the selection changes, only the body slot is
 * replaced. Nav and tab buttons call selectNav or selectTab, which store the new index, re-render
 * the body through DescriptorRenderer.panel, and mark the host's layout dirty. selectNav also runs
 * the nav's onSelect first. The selected nav's page is shown if it has one, otherwise the selected
 * tab's content, otherwise a placeholder. The two index fields are the only mutable state, and
 * they are read by the button highlight suppliers, refreshBody and activePageId.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ChildSlot;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.ArrayList;
import java.util.List;

/**
 * App shell host: title bar, side navigation and top tabs around a swappable body.
 */
public final class DescriptorShellHost extends GuiComponent {
    private final GuiComponent root;
    private final RootGuiHost host;
    private final AppShellDescriptor shell;
    private final ViewModel vm;
    private final DescriptorCatalog catalog;
    private final ChildSlot bodySlot;
    /**
     * The buttons read these indices through suppliers each time they are queried, so the
     * highlight follows the selection without rebuilding the buttons.
     */
    private int selectedNav;
    private int selectedTab;

    public DescriptorShellHost(
            RootGuiHost host,
            AppShellDescriptor shell,
            ViewModel vm,
            DescriptorCatalog catalog) {
        super(shell.id());
        this.host = host;
        this.shell = shell;
        this.vm = vm;
        this.catalog = catalog;
        // The slot must exist before buildRoot embeds it, and both indices must be set before
        // refreshBody puts the first real body into it.
        this.bodySlot = new ChildSlot(shell.id() + "_body", placeholderBody());
        this.selectedNav = defaultNavIndex(shell);
        this.selectedTab = defaultTabIndex(shell);
        this.root = buildRoot();
        refreshBody();
    }

    private static int defaultNavIndex(AppShellDescriptor shell) {
        return shell.sideNav().isEmpty() ? 0 : 0;
    }

    /**
     * Returns the first tab marked defaultSelected, or 0 if none is marked. For example, tabs A,
     * B* and C* give 1.
     */
    private static int defaultTabIndex(AppShellDescriptor shell) {
        for (int i = 0; i < shell.topTabs().size(); i++) {
            if (shell.topTabs().get(i).defaultSelected()) {
                return i;
            }
        }
        return 0;
    }

    private GuiComponent buildRoot() {
        // toolbarTitle replaces title whenever it is non-null.
        net.minecraft.network.chat.Component title = shell.toolbarTitle() != null
                ? shell.toolbarTitle()
                : shell.title();
        GuiComponent top = new RowLayout(
                shell.id() + "_top",
                4,
                List.of(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                        shell.id() + "_title", title, false, true)));

        List<GuiComponent> navItems = new ArrayList<>();
        for (int i = 0; i < shell.sideNav().size(); i++) {
            NavDescriptor nav = shell.sideNav().get(i);
            // The index is copied into a final local so the lambdas below can capture it. The last
            // argument compares it with the current selection to highlight the button.
            final int idx = i;
            navItems.add(new ButtonNode(
                    nav.id(),
                    nav.title(),
                    () -> selectNav(idx),
                    ActionDescriptor.ActionStyle.GHOST,
                    () -> selectedNav == idx));
        }
        GuiComponent side = new PanelNode(
                shell.id() + "_nav",
                new ColumnLayout(shell.id() + "_nav_col", 2, navItems),
                false);

        List<GuiComponent> tabItems = new ArrayList<>();
        for (int i = 0; i < shell.topTabs().size(); i++) {
            TabDescriptor tab = shell.topTabs().get(i);
            final int idx = i;
            tabItems.add(new ButtonNode(
                    tab.id(),
                    tab.title(),
                    () -> selectTab(idx),
                    ActionDescriptor.ActionStyle.GHOST,
                    () -> selectedTab == idx));
        }
        GuiComponent main = new ColumnLayout(
                shell.id() + "_main",
                4,
                List.of(
                        new RowLayout(shell.id() + "_tabs", 2, tabItems),
                        bodySlot.withConstraints(LayoutConstraints.builder().grow(1f).build())));

        ColumnLayout col = new ColumnLayout(
                shell.id() + "_col",
                4,
                List.of(top, new SplitLayout(shell.id() + "_split", 0.17, side, main, true)));
        return new PanelNode(shell.id() + "_frame", col, false);
    }

    private GuiComponent placeholderBody() {
        return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                shell.id() + "_empty",
                net.minecraft.network.chat.Component.literal("—"),
                true,
                false);
    }

    /**
     * An index that is out of range or already selected is ignored, so clicking the current nav
     * again does not run onSelect a second time. onSelect runs before refreshBody, so any change
     * it makes is in place when the page is rendered.
     */
    public void selectNav(int index) {
        if (index < 0 || index >= shell.sideNav().size() || index == selectedNav) {
            return;
        }
        selectedNav = index;
        NavDescriptor nav = shell.sideNav().get(index);
        if (nav.onSelect() != null) {
            nav.onSelect().run();
        }
        refreshBody();
        host.markLayoutDirty();
    }

    /**
     * Uses the same guard as selectNav but has no callback. While the selected nav has a page,
     * changing the tab still re-renders, but the nav page stays in the body.
     */
    public void selectTab(int index) {
        if (index < 0 || index >= shell.topTabs().size() || index == selectedTab) {
            return;
        }
        selectedTab = index;
        refreshBody();
        host.markLayoutDirty();
    }

    private void refreshBody() {
        if (!shell.sideNav().isEmpty()) {
            // Math.min clamps the index to the last entry.
            NavDescriptor nav = shell.sideNav().get(Math.min(selectedNav, shell.sideNav().size() - 1));
            if (nav.page() != null) {
                bodySlot.setChild(DescriptorRenderer.panel(host, nav.page(), vm, catalog));
                return;
            }
        }
        if (shell.topTabs().isEmpty()) {
            bodySlot.setChild(placeholderBody());
            return;
        }
        TabDescriptor tab = shell.topTabs().get(Math.min(selectedTab, shell.topTabs().size() - 1));
        if (tab.content() != null) {
            bodySlot.setChild(DescriptorRenderer.panel(host, tab.content(), vm, catalog));
        } else {
            bodySlot.setChild(placeholderBody());
        }
    }

    /**
     * Follows the same choice as refreshBody, except that for a tab it returns the tab's own id,
     * not the id of its content panel. When there are no tabs and the nav has no page, it returns
     * an empty string.
     */
    public String activePageId() {
        if (!shell.sideNav().isEmpty()) {
            NavDescriptor nav = shell.sideNav().get(Math.min(selectedNav, shell.sideNav().size() - 1));
            if (nav.page() != null) {
                return nav.page().id();
            }
        }
        if (!shell.topTabs().isEmpty()) {
            return shell.topTabs().get(Math.min(selectedTab, shell.topTabs().size() - 1)).id();
        }
        return "";
    }

    /**
     * Only the frame is a direct child, and the body slot is reached through it.
     */
    @Override
    protected java.util.List<GuiComponent> children() {
        return List.of(root);
    }

    /**
     * The full available bounds go to the frame before the layout dirty flag is cleared.
     */
    @Override
    public void layout(com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext ctx, Bounds available) {
        setBounds(available);
        root.layout(ctx, available);
        clearLayoutDirty();
    }
}
