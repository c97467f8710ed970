package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

/**
 * Custom column-0 behaviour (buttons, badges) for {@link TreeOutlineList}.
 */
public interface TreeColumn0Extras {

	/**
	 * Returns {@code true} if a left click inside column 0 (within {@code col0Width}) was consumed.
	 */
	default boolean consumeBodyLeftClick(
			TreeOutlineRowView row, LayoutContext ctx, int localX, int localY, int col0Width, int rowH) {
		// By default column-0 clicks are not consumed, leaving the list's default click handling
		// in place.
		return false;
	}

	/**
	 * Extra pixels excluded from column-0 label paint on the right edge (e.g. nested action button).
	 */
	default int extraLabelRightReserve(TreeOutlineRowView row, LayoutContext ctx) {
		// By default the label keeps the full column width.
		return 0;
	}
}
