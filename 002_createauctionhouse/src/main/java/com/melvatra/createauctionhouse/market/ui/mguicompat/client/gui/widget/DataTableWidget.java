/*
 * Presents String[] rows as a DataGridWidget with one equal-weight text column per header and a
 * fixed row height. Layout, render, ticks, hover and interaction collection are all handed to that
 * grid, which then registers itself for clicks and scrolling. The table keeps no state besides the
 * grid, so sorting by header click reorders the rows the grid holds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * String-backed table built on {@link DataGridWidget}.
 */
public final class DataTableWidget extends AbstractPlaceableWidget implements GuiInteraction {

    private final DataGridWidget grid;

    public DataTableWidget(List<Component> headers, List<String[]> rows, int rowHeight) {
        List<Object[]> obs = new ArrayList<>();
        for (String[] r : rows) {
            // A String[] is an Object[], so each row goes in unchanged and the grid holds the
            // caller's arrays.
            obs.add(r);
        }
        List<ColumnSpec> cols = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // Copied into a local so that each column's text renderer is bound to its own index.
            int ci = i;
            cols.add(new ColumnSpec(
                    headers.get(i),
                    LayoutDim.spacing(SpacingToken.SM),
                    1,
                    CellRenderers.textColumn(ci, false)));
        }
        this.grid = new DataGridWidget(cols, obs, LayoutDim.fixedPixels(rowHeight));
    }

    public List<String[]> rowsView() {
        List<String[]> out = new ArrayList<>();
        // The cast holds because the private grid only ever holds the String arrays passed in,
        // possibly reordered. The result follows the current sort order.
        for (Object[] o : grid.rowsMutable()) {
            out.add((String[]) o);
        }
        return List.copyOf(out);
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        // Sets its own bounds too, so both widgets report the same rectangle.
        setBounds(x, y, w, h);
        grid.layout(x, y, w, h, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        grid.render(graphics, ctx, mouseX, mouseY, partialTick);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        grid.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        grid.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        grid.visitHover(ctx, sink);
    }
}
