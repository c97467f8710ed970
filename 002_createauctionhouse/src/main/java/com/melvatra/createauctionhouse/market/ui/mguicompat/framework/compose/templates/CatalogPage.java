/*
 * Builds a market catalog page. Descriptor cards become featured listing cards in a grid, which is
 * split beside the panel's table, or beside its toolbar action row when there is no table.
 * Everything is wrapped in the player market shell with the panel title, subtitle, metrics and
 * toolbar actions.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.player.PlayerMarketCompositions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.CardDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorCatalog;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.PanelDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;

import java.util.ArrayList;
import java.util.List;

public final class CatalogPage {
    private CatalogPage() {
    }

    public static GuiComponent compose(
            RootGuiHost host,
            PanelDescriptor panel,
            ViewModel vm,
            DescriptorCatalog catalog) {
        List<PlayerMarketCompositions.ListingCard> featured = new ArrayList<>();
        for (CardDescriptor card : panel.cards()) {
            featured.add(new PlayerMarketCompositions.ListingCard(
                    card.title().getString(),
                    card.subtitle() != null ? card.subtitle().getString() : "",
                    card.id(),
                    () -> {}));
        }
        // With a table, the table grows to fill its area. Without one, the toolbar actions are
        // rendered as a row here, and they are also passed to the shell below.
        GuiComponent table = panel.table() != null
                ? DescriptorRenderer.table(host, panel.table(), catalog, vm)
                        .withConstraints(LayoutConstraints.builder().grow(1f).build())
                : DescriptorRenderer.actionsRow(panel.toolbarActions());
        GuiComponent body;
        // With no cards the split is skipped, and the table or action row is the whole body.
        if (featured.isEmpty()) {
            body = table;
        } else {
            // Compact layout uses 2 grid columns and a 0.35 split ratio, otherwise 4 columns and
            // 0.42.
            int cols = host.isCompactLayout() ? 2 : 4;
            GuiComponent grid = PlayerMarketCompositions.listingGrid(panel.id() + "_featured", featured, cols);
            body = new SplitLayout(panel.id() + "_split",
                    host.isCompactLayout() ? 0.35 : 0.42, grid, table, false);
        }
        return PlayerMarketCompositions.marketShell(
                host,
                panel.title(),
                panel.subtitle().getString().isEmpty() ? null : panel.subtitle(),
                panel.metrics(),
                panel.toolbarActions(),
                body);
    }
}
