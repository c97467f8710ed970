/*
 * Builds an analytics screen from a panel descriptor. Its charts become chart cards and its
 * metrics become a dense admin block, and both are stacked in a column inside the analytics
 * dashboard shell. The column sits under a title label, with no tabs and padding 8.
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
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsPage {
    private AnalyticsPage() {
    }

    public static GuiComponent compose(
            RootGuiHost host,
            PanelDescriptor panel,
            ViewModel vm,
            DescriptorCatalog catalog) {
        List<GuiComponent> bodyParts = new ArrayList<>();
        if (!panel.charts().isEmpty()) {
            List<GuiComponent> charts = new ArrayList<>();
            int i = 0;
            for (ChartDescriptor c : panel.charts()) {
                // Only the first chart gets HERO size and the rest get SMALL, so three charts
                // yield HERO, SMALL, SMALL.
                ChartSize size = i == 0 ? ChartSize.HERO : ChartSize.SMALL;
                charts.add(ChartCardNode.of(c.id(), c.title(), DescriptorRenderer.chart(c, catalog), size));
                i++;
            }
            // A single chart is added as it is rather than placed in a one-cell grid, while two or
            // more go into the chart grid.
            if (charts.size() == 1) {
                bodyParts.add(charts.get(0));
            } else {
                bodyParts.add(DashboardGridLayout.charts(panel.id() + "_charts", charts));
            }
        }
        if (!panel.metrics().isEmpty()) {
            // Metrics reuse DenseAdminPage through a synthetic dense-admin descriptor with id
            // suffix _metrics. It carries only the panel title and metrics, with empty lists and
            // null for the other fields.
            bodyParts.add(DenseAdminPage.compose(host, PanelDescriptor.denseAdmin(
                    panel.id() + "_metrics", panel.title(), panel.metrics(), List.of(), null, List.of(), List.of()), vm, catalog));
        }
        // Charts come before metrics, 6 apart, and if the panel has neither, the body column is
        // empty.
        GuiComponent body = new ColumnLayout(panel.id() + "_analytics_body", 6, bodyParts);
        GuiComponent header = new LabelNode(panel.id() + "_title", panel.title(), false, false);
        return AnalyticsDashboardShell.compose(host, header, null, body, 8);
    }
}
