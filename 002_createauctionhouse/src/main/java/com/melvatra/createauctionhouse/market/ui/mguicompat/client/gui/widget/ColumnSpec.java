/*
 * Describes one table column: header text, a minimum width resolved against the usable table
 * width, a flex weight for sharing spare width, and the renderer that draws each cell.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;

import net.minecraft.network.chat.Component;

/**
 * Table column definition with header, minimum width, flex weight, and cell renderer.
 */
public record ColumnSpec(Component header, LayoutDim minWidth, double flex, CellRenderer renderer) {

    /**
     * Shortcut for a column with SM spacing as its minimum width and weight 1.
     */
    public static ColumnSpec flex(Component header, CellRenderer renderer) {
        return new ColumnSpec(header, LayoutDim.spacing(SpacingToken.SM), 1, renderer);
    }
}
