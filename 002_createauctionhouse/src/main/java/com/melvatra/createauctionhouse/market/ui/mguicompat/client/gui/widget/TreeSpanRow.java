package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.client.gui.GuiGraphics;

/** Optional full-width row rendering for section headers in a {@link TreeOutlineList}. */
public interface TreeSpanRow {

	/**
	 * When true, the row is drawn by renderFullWidth across all columns.
	 */
	boolean spansFullWidth(TreeOutlineRowView row);

	void renderFullWidth(GuiGraphics graphics, LayoutContext ctx, TreeOutlineRowView row, int x, int y, int w, int h);
}
