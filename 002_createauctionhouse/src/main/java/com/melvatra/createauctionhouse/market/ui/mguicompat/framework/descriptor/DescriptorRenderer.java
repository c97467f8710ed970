/*
 * Turns descriptor records into a tree of GUI components. screen picks one of four results: a
 * hidden label, a DescriptorShellHost for a shell, the first panel, or a plain title label. panel
 * sends each layoutKind either to a page template or to one of the two local builders.
 * standardPanel stacks a title, metrics, charts, a table and cards in a column. Chart series,
 * metric values, card actions and table sources are looked up in the DescriptorCatalog by
 * descriptor id, and tables bind to the ViewModel when one is given. Every method is static, and
 * the private constructor keeps the class from being instantiated.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.BarChartNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.LineChartNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.MetricCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.PieChartNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin.AdminCompositions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.AnalyticsPage;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.CatalogPage;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.DashboardShell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.DenseAdminPage;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.InspectorPanel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.MasterDetailLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders descriptor trees into native components via {@link DescriptorCatalog}.
 */
public final class DescriptorRenderer {
    private DescriptorRenderer() {}

    /**
     * The visible and permissionGate suppliers are read once, when this call builds the tree. A
     * shell takes priority over panels, and only the first entry of panels() is rendered. For
     * example, a screen with a shell and three panels renders only the shell. A screen with no
     * shell and no panels falls back to a label holding its title.
     */
    public static GuiComponent screen(
            RootGuiHost host,
            ScreenDescriptor screen,
            ViewModel vm,
            DescriptorCatalog catalog) {
        // A hidden or gated screen still returns a component, a label whose id carries a "_hidden"
        // suffix, so the return value is never null.
        if (!screen.visible().getAsBoolean() || !screen.permissionGate().getAsBoolean()) {
            return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                    screen.id() + "_hidden", net.minecraft.network.chat.Component.literal(""), true, false);
        }
        if (screen.shell() != null) {
            return new DescriptorShellHost(host, screen.shell(), vm, catalog);
        }
        if (!screen.panels().isEmpty()) {
            return panel(host, screen.panels().get(0), vm, catalog);
        }
        return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                screen.id(), screen.title(), false, false);
    }

    /**
     * The switch over layoutKind has no default branch, so adding a constant to that enum stops
     * compilation until a case for it is added here.
     */
    public static GuiComponent panel(
            RootGuiHost host,
            PanelDescriptor panel,
            ViewModel vm,
            DescriptorCatalog catalog) {
        if (!panel.visible().getAsBoolean()) {
            return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                    panel.id() + "_hidden", net.minecraft.network.chat.Component.empty(), true, false);
        }
        return switch (panel.layoutKind()) {
            case DENSE_ADMIN -> DenseAdminPage.compose(host, panel, vm, catalog);
            case CATALOG -> CatalogPage.compose(host, panel, vm, catalog);
            case DASHBOARD -> DashboardShell.compose(host, panel, vm, catalog);
            case ANALYTICS -> AnalyticsPage.compose(host, panel, vm, catalog);
            case MASTER_DETAIL -> masterDetail(host, panel, vm, catalog);
            case STANDARD -> standardPanel(host, panel, vm, catalog);
        };
    }

    /**
     * Without a table, the whole panel becomes an inspector of its cards under the panel's own id
     * and title. With a table, the table is the master and the cards go into an inspector with a
     * "_inspector" id and a fixed "Details" title.
     */
    private static GuiComponent masterDetail(
            RootGuiHost host, PanelDescriptor panel, ViewModel vm, DescriptorCatalog catalog) {
        if (panel.table() == null) {
            return InspectorPanel.create(panel.id(), panel.title(), panel.cards(), catalog);
        }
        VirtualTable<?> master = table(host, panel.table(), catalog, vm);
        // A grow weight of 1 lets the master table take the space the layout has left over.
        master.withConstraints(LayoutConstraints.builder().grow(1f).build());
        GuiComponent detail = InspectorPanel.create(
                panel.id() + "_inspector",
                net.minecraft.network.chat.Component.literal("Details"),
                panel.cards(),
                catalog);
        return MasterDetailLayout.create(panel.id(), master, detail, false);
    }

    private static GuiComponent standardPanel(
            RootGuiHost host, PanelDescriptor panel, ViewModel vm, DescriptorCatalog catalog) {
        // The denseAdminLayout flag overrides the normal stacking even though layoutKind is
        // STANDARD.
        if (panel.denseAdminLayout()) {
            return AdminCompositions.densePanel(host, panel, vm, catalog);
        }
        List<GuiComponent> parts = new ArrayList<>();
        // The title gets a grow weight of 0, so it keeps its natural size while the table grows.
        parts.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                panel.id() + "_title", panel.title(), false, false).withConstraints(
                LayoutConstraints.builder().grow(0f).build()));
        // A null list and an empty list are treated the same way, and no row is added for either.
        if (panel.metrics() != null && !panel.metrics().isEmpty()) {
            parts.add(metricRow(panel.metrics()));
        }
        if (panel.charts() != null && !panel.charts().isEmpty()) {
            parts.add(chartRow(panel.charts(), catalog));
        }
        if (panel.table() != null) {
            VirtualTable<?> table = table(host, panel.table(), catalog, vm);
            table.withConstraints(LayoutConstraints.builder().grow(1f).build());
            parts.add(table);
        }
        // The column order is title, metrics, charts, table, then cards, with a spacing of 4.
        if (panel.cards() != null) {
            for (CardDescriptor card : panel.cards()) {
                parts.add(card(card, catalog));
            }
        }
        ColumnLayout col = new ColumnLayout(panel.id() + "_col", 4, parts);
        return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode(
                panel.id(), col, false);
    }

    /**
     * Metrics whose visible supplier returns false are skipped. Each remaining card gets the same
     * grow weight of 1. For example, with four metrics and one hidden, three cards with equal
     * weights go into the row. If every metric is hidden, the row is still returned, but empty.
     */
    private static GuiComponent metricRow(List<MetricDescriptor> metrics) {
        List<GuiComponent> cards = new ArrayList<>();
        for (MetricDescriptor m : metrics) {
            if (!m.visible().getAsBoolean()) {
                continue;
            }
            cards.add(new MetricCardNode(m.id(), m.title(), m.value(), m.delta())
                    .withConstraints(LayoutConstraints.builder().grow(1f).build()));
        }
        return new RowLayout("metrics", 4, cards);
    }

    /**
     * A single chart is returned on its own, with no row around it and no grow constraint. Two or
     * more charts each get a grow weight of 1 inside a row with the id "charts".
     */
    private static GuiComponent chartRow(List<ChartDescriptor> charts, DescriptorCatalog catalog) {
        if (charts.size() == 1) {
            return chart(charts.get(0), catalog);
        }
        List<GuiComponent> nodes = new ArrayList<>();
        for (ChartDescriptor c : charts) {
            nodes.add(chart(c, catalog).withConstraints(LayoutConstraints.builder().grow(1f).build()));
        }
        return new RowLayout("charts", 4, nodes);
    }

    /**
     * The series is fetched by chart id before the switch, even for METRIC_CARD, which does not
     * use it. SMOOTH_LINE, STACKED_BAR and DONUT set the flag on the node of their family. AREA,
     * STACKED_AREA and SPARKLINE all become a line chart with the flag true. Bar and pie nodes
     * receive no title. A metric card takes its value and delta strings from the catalog.
     */
    public static GuiComponent chart(ChartDescriptor desc, DescriptorCatalog catalog) {
        float[] series = catalog.chartSeries(desc.id());
        return switch (desc.type()) {
            case LINE, SMOOTH_LINE -> new LineChartNode(
                    desc.id(), desc.title(), series, desc.type() == ChartDescriptor.ChartType.SMOOTH_LINE);
            case BAR, STACKED_BAR -> new BarChartNode(
                    desc.id(), series, desc.type() == ChartDescriptor.ChartType.STACKED_BAR);
            case PIE, DONUT -> new PieChartNode(desc.id(), series, desc.type() == ChartDescriptor.ChartType.DONUT);
            case AREA, STACKED_AREA, SPARKLINE -> new LineChartNode(desc.id(), desc.title(), series, true);
            case METRIC_CARD -> new MetricCardNode(
                    desc.id(),
                    desc.title(),
                    net.minecraft.network.chat.Component.literal(catalog.metricValue(desc.id())),
                    net.minecraft.network.chat.Component.literal(catalog.metricDelta(desc.id())));
        };
    }

    /**
     * The card's buttons come from catalog.cardActions(card.id()), not from the descriptor itself.
     * Unlike actionsRow, nothing filters them by visible or enabled. An action with a null onRun
     * gets a no-op runnable instead.
     */
    public static GuiComponent card(CardDescriptor card, DescriptorCatalog catalog) {
        List<GuiComponent> lines = new ArrayList<>();
        lines.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                card.id() + "_t", card.title(), false, false));
        if (card.subtitle() != null) {
            lines.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode(
                    card.id() + "_s", card.subtitle(), true, false));
        }
        for (ActionDescriptor action : catalog.cardActions(card.id())) {
            lines.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode(
                    action.id(), action.title(), action.onRun() != null ? action.onRun() : () -> {}, action.style()));
        }
        return new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode(
                card.id(), new ColumnLayout(card.id() + "_c", 2, lines), true);
    }

    /**
     * Passes a null ViewModel, so the table returned here is never bound.
     */
    public static <R> VirtualTable<R> table(
            RootGuiHost host,
            TableDescriptor desc,
            DescriptorCatalog catalog) {
        return table(host, desc, catalog, null);
    }

    /**
     * The cast is unchecked, so R is whatever the caller asks for. A mismatch with the catalog's
     * source does not fail at this cast.
     */
    @SuppressWarnings("unchecked")
    public static <R> VirtualTable<R> table(
            RootGuiHost host,
            TableDescriptor desc,
            DescriptorCatalog catalog,
            ViewModel vm) {
        TableDataSource<R> source = (TableDataSource<R>) catalog.table(desc.id());
        VirtualTable<R> table = VirtualTable.fromDescriptor(desc, source, null);
        // The view-model table state is looked up under the same id as the data source, so both
        // have to be registered under desc.id().
        if (vm != null) {
            table.bind(vm.table(desc.id()), host);
        }
        return table;
    }

    /**
     * An action is kept only when visible and enabled both return true, so a disabled action is
     * dropped rather than shown. A null onRun becomes a no-op runnable.
     */
    public static GuiComponent actionsRow(List<ActionDescriptor> actions) {
        List<GuiComponent> buttons = new ArrayList<>();
        for (ActionDescriptor a : actions) {
            if (!a.visible().getAsBoolean() || !a.enabled().getAsBoolean()) {
                continue;
            }
            buttons.add(new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode(
                    a.id(), a.title(), a.onRun() != null ? a.onRun() : () -> {}, a.style()));
        }
        return new RowLayout("actions", 4, buttons);
    }
}
