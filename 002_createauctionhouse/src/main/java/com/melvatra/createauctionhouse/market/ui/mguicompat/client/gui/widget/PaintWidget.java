/*
 * Single-method drawing callback that PaintBox invokes with a pose translated to its origin.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface PaintWidget {
    void paint(GuiGraphics graphics, LayoutContext ctx);
}
