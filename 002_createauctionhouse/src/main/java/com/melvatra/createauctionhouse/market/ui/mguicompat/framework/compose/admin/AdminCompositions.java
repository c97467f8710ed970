/*
 * Builds dense admin screens from descriptor records. densePanel stacks a title label and then, in
 * a fixed order, an optional toolbar, metric strip, chart split, card row and table. The stack
 * goes into a column, the column into a scroll layout, and the scroll layout into a panel.
 * metricStrip and chartSplit can also be called on their own. denseTablePage packs a table and
 * toolbar into a PanelDescriptor and sends it through densePanel with a new view model. Every
 * child id is the panel id plus a suffix, so ids are distinct only when panel ids are.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.MetricCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.CardDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ChartDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.MetricDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.PanelDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.TableDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.SimpleViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Higher-level admin compositions (table page, metric strip, chart split) built from framework primitives.
 */
public final class AdminCompositions {

    private AdminCompositions() {
    }

    /**
     * A section is added only when its list is non-empty or, for the table, when the table is
     * non-null, so an empty descriptor gives just the title inside the scroll. The view model is
     * passed only to the table renderer.
     */
    public static GuiComponent densePanel(RootGuiHost host, PanelDescriptor panel, ViewModel vm, DescriptorCatalog catalog) {
        List<GuiComponent> stack = new ArrayList<>();
        // Grow 0 keeps the title from taking extra vertical space, which goes to the children
        // given grow 1, such as the table.
        stack.add(new LabelNode(panel.id() + "_title", panel.title(), false, false).withConstraints(
                LayoutConstraints.builder().grow(0f).build()));

        if (!panel.toolbarActions().isEmpty()) {
            stack.add(DenseToolbar.build(panel.id() + "_toolbar", panel.toolbarActions()));
        }
        if (!panel.metrics().isEmpty()) {
            stack.add(metricStrip(panel.id(), panel.metrics()));
        }
        if (!panel.charts().isEmpty()) {
            stack.add(chartSplit(panel.id(), panel.charts(), catalog));
        }
        if (!panel.cards().isEmpty()) {
            List<GuiComponent> cards = new ArrayList<>();
            // Each card descriptor is rendered separately through DescriptorRenderer, in list
            // order, before the row is built.
            for (CardDescriptor card : panel.cards()) {
                cards.add(DescriptorRenderer.card(card, catalog));
            }
            stack.add(new RowLayout(panel.id() + "_cards", 4, cards));
        }
        if (panel.table() != null) {
            VirtualTable<?> table = DescriptorRenderer.table(host, panel.table(), catalog, vm);
            // The table size depends on the host's compact flag: compact gives a preferred height
            // of 180 and a minimum of 140, otherwise 220 and 180. The preferred width is passed as
            // -1. Grow 1 lets the table take the remaining height.
            table.withConstraints(LayoutConstraints.builder()
                    .grow(1f)
                    .prefSize(-1, host.isCompactLayout() ? 180 : 220)
                    .minSize(0, host.isCompactLayout() ? 140 : 180)
                    .build());
            stack.add(new PanelNode(panel.id() + "_table_wrap", table, false));
        }

        // Grow 1 is set at each level (column, scroll, outer panel) so the whole body expands with
        // its parent rather than stopping at its content size.
        ColumnLayout body = new ColumnLayout(panel.id() + "_dense_col", 3, stack);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        ScrollLayout scroll = new ScrollLayout(panel.id() + "_dense_scroll", body);
        scroll.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode(panel.id() + "_dense", scroll, false).withConstraints(
                LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Visibility is read once, by calling each metric's supplier at build time, so a metric that
     * later becomes visible needs a rebuild to appear. If every metric is hidden, the result is an
     * empty RowLayout, not null. Each card gets grow 1.
     */
    public static GuiComponent metricStrip(String id, List<MetricDescriptor> metrics) {
        List<GuiComponent> cards = new ArrayList<>();
        for (MetricDescriptor m : metrics) {
            if (!m.visible().getAsBoolean()) {
                continue;
            }
            cards.add(new MetricCardNode(m.id(), m.title(), m.value(), m.delta())
                    .withConstraints(LayoutConstraints.builder().grow(1f).build()));
        }
        return new RowLayout(id + "_metrics", 3, cards);
    }

    /**
     * With no charts, returns a muted dash label; densePanel never reaches this branch because it
     * checks for emptiness first. With one chart, returns that chart with a preferred height of
     * 120. With two or more, only the first two are placed in a split at 0.55. For example, three
     * charts show charts 0 and 1, and chart 2 is not rendered.
     */
    public static GuiComponent chartSplit(String id, List<ChartDescriptor> charts, DescriptorCatalog catalog) {
        if (charts.isEmpty()) {
            return new LabelNode(id + "_nocharts", Component.literal("—"), true, false);
        }
        if (charts.size() == 1) {
            return DescriptorRenderer.chart(charts.get(0), catalog).withConstraints(
                    LayoutConstraints.builder().prefSize(-1, 120).build());
        }
        GuiComponent left = DescriptorRenderer.chart(charts.get(0), catalog);
        GuiComponent right = DescriptorRenderer.chart(charts.get(1), catalog);
        return new SplitLayout(id + "_chart_split", 0.55, left, right, true);
    }

    public static GuiComponent denseTablePage(String id,
            Component title,
            TableDescriptor table,
            List<ActionDescriptor> toolbar,
            RootGuiHost host,
            DescriptorCatalog catalog) {
        // The three List.of() arguments leave the other sections empty, so densePanel renders only
        // the title, toolbar and table.
        var panel = PanelDescriptor.denseAdmin(id, title, List.of(), List.of(), table, toolbar, List.of());
        // The view model is built fresh on every call with host::markLayoutDirty as its callback,
        // so no state is shared between pages.
        return densePanel(host, panel, new SimpleViewModel(
                host::markLayoutDirty), catalog);
    }
}
