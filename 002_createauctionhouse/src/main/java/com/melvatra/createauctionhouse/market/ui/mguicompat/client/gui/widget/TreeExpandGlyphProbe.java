package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

/**
 * Optional pairing with {@link TreeColumn0Extras} when extras render before the
 * expand glyph; returns smallest x position occupied by custom chrome (inclusive).
 */
@FunctionalInterface
public interface TreeExpandGlyphProbe {

	/**
	 * @return smallest x (inclusive) where extras drew.
	 */
	int expandGlyphLeft(LayoutContext ctx, TreeOutlineRowView row);
}
