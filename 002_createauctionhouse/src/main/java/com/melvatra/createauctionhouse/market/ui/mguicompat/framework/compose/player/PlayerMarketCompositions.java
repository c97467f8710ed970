/*
 * Builds player-facing market layouts. marketShell stacks a header panel above content supplied by
 * the caller, all inside a scroll layout within a panel. The header holds a title, an optional
 * subtitle, a metric strip from AdminCompositions and an action row. listingGrid turns ListingCard
 * records into small panels placed in a grid with the requested number of columns.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.player;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.admin.AdminCompositions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.DescriptorRenderer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.MetricDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.GridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Player market compositions: header shell and listing grid.
 */
public final class PlayerMarketCompositions {

    private PlayerMarketCompositions() {
    }

    /**
     * A null subtitle is skipped, and empty metric or action lists are skipped too, so the header
     * can shrink to the title alone. All ids here are fixed strings, so two shells in one
     * component tree share ids. mainContent is given grow 1 so it takes the height left below the
     * header.
     */
    public static GuiComponent marketShell(RootGuiHost host,
            Component title,
            Component subtitle,
            List<MetricDescriptor> headerMetrics,
            List<ActionDescriptor> headerActions,
            GuiComponent mainContent) {

        List<GuiComponent> header = new ArrayList<>();
        header.add(new LabelNode("market_title", title, false, false));
        if (subtitle != null) {
            header.add(new LabelNode("market_sub", subtitle, true, false));
        }
        if (!headerMetrics.isEmpty()) {
            header.add(AdminCompositions.metricStrip("market_metrics", headerMetrics));
        }
        if (!headerActions.isEmpty()) {
            header.add(DescriptorRenderer.actionsRow(headerActions));
        }

        ColumnLayout col = new ColumnLayout("market_col", 4, List.of(
                new PanelNode("market_header", new ColumnLayout("mh", 2, header), true),
                mainContent.withConstraints(
                        LayoutConstraints.builder().grow(1f).build())));
        return new PanelNode("market_shell", new ScrollLayout("market_scroll", col), false);
    }

    /**
     * Cells keep the order of the input list. The column count is passed to GridLayout without any
     * check here.
     */
    public static GuiComponent listingGrid(String id, List<ListingCard> cards, int columns) {
        List<GuiComponent> cells = new ArrayList<>();
        for (ListingCard card : cards) {
            cells.add(card.toComponent());
        }
        return new GridLayout(id + "_grid", columns, 3, cells);
    }

    /**
     * Holds plain display strings and a buy callback. onBuy may be null.
     */
    public record ListingCard(String item, String price, String seller, Runnable onBuy) {

        GuiComponent toComponent() {
            // Builds four children: the item, the price, the seller and a Buy button. A null onBuy
            // is replaced by an empty runnable, so the button always receives a non-null action.
            List<GuiComponent> lines = List.of(
                    new LabelNode("t", Component.literal(item), false, false),
                    new LabelNode("p", Component.literal(price), false, true),
                    new LabelNode("s", Component.literal(seller), true, false),
                    new ButtonNode("buy", Component.literal("Buy"),
                            onBuy != null ? onBuy : () -> {
                            }, ActionDescriptor.ActionStyle.PRIMARY));
            // The panel id comes from item.hashCode(), so cards with the same item text get the
            // same id, and a null item throws NullPointerException here. The inner ids t, p, s,
            // buy and cc repeat in every card.
            return new PanelNode("card_" + item.hashCode(), new ColumnLayout("cc", 2, lines), true);
        }
    }
}
