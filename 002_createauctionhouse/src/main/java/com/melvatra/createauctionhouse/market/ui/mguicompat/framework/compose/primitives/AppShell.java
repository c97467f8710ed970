/*
 * Turns an AppShellDescriptor into a component by constructing a DescriptorShellHost from the
 * host, descriptor, view model and catalog. No layout is built in this class itself.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.AppShellDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorShellHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

/**
 * App shell/root primitive.
 * <p>
 * Composes from {@link AppShellDescriptor} via {@link DescriptorShellHost}.
 */
public final class AppShell {
    private AppShell() {
    }

    /**
     * Builds a new host object on every call; nothing is cached between calls.
     */
    public static GuiComponent compose(RootGuiHost host, AppShellDescriptor shell, ViewModel vm, DescriptorCatalog catalog) {
        return new DescriptorShellHost(host, shell, vm, catalog);
    }
}
