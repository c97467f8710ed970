package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Per-cell typed renderer hook. This primitive intentionally isolates
 * geometry from consumer semantics (items vs currency vs text).
 */
@FunctionalInterface
public interface CellRenderer {
    /**
     * row holds the whole row's values and col the column being drawn; zebraRow tells alternate
     * rows apart for striping.
     */
    void render(
            GuiGraphics graphics,
            LayoutContext ctx,
            Object[] row,
            int col,
            int x,
            int y,
            int w,
            int h,
            int rowIndex,
            boolean zebraRow);
}
