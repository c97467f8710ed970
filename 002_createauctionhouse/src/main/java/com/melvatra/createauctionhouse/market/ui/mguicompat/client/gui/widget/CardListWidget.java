/*
 * Turns CardModel entries into CardRowWidget rows inside a ScrollSlotList and forwards layout,
 * render, tick, hover and interaction collection to that list. In layout it only records its own
 * bounds before handing the same rectangle to the list.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Vertical card stack built atop {@link ScrollSlotList}. Individual cards are
 * prebuilt into standalone row widgets.
 */
public final class CardListWidget extends AbstractPlaceableWidget implements GuiInteraction {
    private final ScrollSlotList list;

    public record CardModel(Component title, List<Component> lines, int minHeight) {
        public static CardModel of(Component title, List<Component> lines) {
            // The default minimum height of 48 becomes the floor that
            // CardRowWidget.measurePrefHeight reports.
            return new CardModel(title, lines, 48);
        }
    }

    public CardListWidget(List<CardModel> cards) {
        // Rows are built once, in card order, when the widget is constructed.
        List<Widget> rows = new ArrayList<>();
        for (CardModel c : cards) {
            rows.add(new CardRowWidget(c));
        }
        this.list = ScrollSlotList.measured(rows, LayoutDim.scaledDesign(40));
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
        list.layout(x, y, w, h, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float pt) {
        list.render(graphics, ctx, mouseX, mouseY, pt);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        list.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        list.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        list.visitHover(ctx, sink);
    }
}
