/*
 * Builds a dashboard panel by stacking up to three sections in order, with gap 4: metrics, a chart
 * grid, then a table with fixed constraints. Any section whose descriptor part is empty or null is
 * left out. The column goes into the analytics dashboard shell under a title label with padding 8,
 * and the result is wrapped in a PanelNode whose id is the panel id.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSize;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ChartDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.PanelDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.DashboardGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class DashboardShell {
    private DashboardShell() {
    }

    public static GuiComponent compose(
            RootGuiHost host,
            PanelDescriptor panel,
            ViewModel vm,
            DescriptorCatalog catalog) {
        List<GuiComponent> bodyParts = new ArrayList<>();
        if (!panel.metrics().isEmpty()) {
            // Metrics reuse DenseAdminPage through a synthetic dense-admin descriptor with id
            // suffix _m and an empty title, and only the metrics are filled in.
            bodyParts.add(DenseAdminPage.compose(host, PanelDescriptor.denseAdmin(
                    panel.id() + "_m", Component.empty(),
                    panel.metrics(), List.of(), null, List.of(), List.of()), vm, catalog));
        }
        if (!panel.charts().isEmpty()) {
            List<GuiComponent> charts = new ArrayList<>();
            for (ChartDescriptor c : panel.charts()) {
                // Every chart is MEDIUM, and all of them go into the grid even when there is only
                // one, unlike AnalyticsPage.
                charts.add(ChartCardNode.of(c.id(), c.title(),
                        DescriptorRenderer.chart(c, catalog), ChartSize.MEDIUM));
            }
            bodyParts.add(DashboardGridLayout.charts(panel.id() + "_charts", charts));
        }
        if (panel.table() != null) {
            VirtualTable<?> table = DescriptorRenderer.table(host, panel.table(), catalog, vm);
            // The table gets zero grow and a preferred size of (-1, 200) before it is added,
            // whereas CatalogPage gives its table grow 1.
            table.withConstraints(LayoutConstraints.builder().grow(0f).prefSize(-1, 200).build());
            bodyParts.add(table);
        }
        GuiComponent body = new ColumnLayout(panel.id() + "_dash_body", 4, bodyParts);
        GuiComponent header = new LabelNode(panel.id() + "_title", panel.title(), false, false);
        GuiComponent shell = AnalyticsDashboardShell.compose(host, header, null, body, 8);
        // The outer component carries the panel's own id, while the shell parts use suffixed ids.
        return new PanelNode(panel.id(), shell, false);
    }
}
