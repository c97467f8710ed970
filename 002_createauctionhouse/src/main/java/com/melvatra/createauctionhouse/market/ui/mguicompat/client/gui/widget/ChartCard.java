/*
 * Stacks a title label, an optional legend row and a chart widget in one VBox with zero insets and
 * SM spacing between cells. Every Widget call (layout, render, interactions, tick, hover) goes
 * straight to that box. The card keeps no state besides the box, which the constructor builds
 * once, so the title, legend and chart can't be swapped later.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.GapSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.InsetsSpec;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.VBox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Card-only chart surface: title row + chart body (bring-your-own chart widget).
 */
public final class ChartCard implements Widget {

    /**
     * Built once in the constructor. Its cells are the title, then the legend if present, then the
     * chart.
     */
    private final VBox root;

    /**
     * Title plus one stretching child (e.g. a sparkline or your own chart widget).
     */
    public ChartCard(Component title, Widget chart, int titleColor) {
        // Passing the EmptyWidget singleton makes the four-argument constructor leave out the
        // legend row.
        this(title, chart, titleColor, EmptyWidget.INSTANCE);
    }

    /**
     * Title, optional compact caption/legend row, and one stretching chart body.
     */
    public ChartCard(Component title, Widget chart, int titleColor, Widget legendUnderTitle) {
        LabelWidget titleW = new LabelWidget(title, titleColor);
        List<LayoutCell> cells = new ArrayList<>();
        cells.add(LayoutCell.of(titleW, LayoutDim.scaledDesign(18)));
        // A null legend and the EmptyWidget singleton, compared by identity, both skip the legend
        // cell. That way no empty 20-unit row and no extra gap appear.
        if (legendUnderTitle != null && legendUnderTitle != EmptyWidget.INSTANCE) {
            cells.add(LayoutCell.of(legendUnderTitle, LayoutDim.scaledDesign(20)));
        }
        // The chart goes last, through LayoutCell.flex with weight 1 and SM spacing as its
        // LayoutDim. How leftover height reaches it is decided by VBox.
        cells.add(LayoutCell.flex(chart, LayoutDim.spacing(SpacingToken.SM), 1));
        this.root = new VBox(
                InsetsSpec.uniform(LayoutDim.fixedPixels(0)),
                GapSpec.spacing(SpacingToken.SM),
                cells);
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        root.layout(x, y, w, h, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        root.render(graphics, ctx, mouseX, mouseY, partialTick);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        root.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        root.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        root.visitHover(ctx, sink);
    }
}
