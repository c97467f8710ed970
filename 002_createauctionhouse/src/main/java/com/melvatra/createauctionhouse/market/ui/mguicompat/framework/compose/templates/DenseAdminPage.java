/*
 * Renders a panel descriptor as a dense admin panel by delegating entirely to
 * AdminCompositions.densePanel, forwarding the host, view model and catalog unchanged.
 * AnalyticsPage and DashboardShell use it for their metrics sections by passing synthetic
 * dense-admin descriptors.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin.AdminCompositions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.PanelDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

public final class DenseAdminPage {
    private DenseAdminPage() {
    }

    public static GuiComponent compose(RootGuiHost host, PanelDescriptor panel, ViewModel vm, DescriptorCatalog catalog) {
        return AdminCompositions.densePanel(host, panel, vm, catalog);
    }
}
