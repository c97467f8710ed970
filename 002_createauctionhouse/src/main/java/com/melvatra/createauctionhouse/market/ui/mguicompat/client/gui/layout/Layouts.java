/*
 * Lays out a widget in the given rectangle, then also stores that rectangle as the bounds of any
 * placeable widget.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.AbstractPlaceableWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

/**
 * Central place to apply layout measurement/layout order for all container widgets.
 */
public final class Layouts {

	private Layouts() {
	}

	public static void apply(Widget widget, int x, int y, int w, int h, LayoutContext ctx) {
		widget.layout(x, y, w, h, ctx);
		// Bounds are set after layout, so they replace whatever bounds the widget set during its
		// own layout.
		if (widget instanceof AbstractPlaceableWidget placeable) {
			placeable.setBounds(x, y, w, h);
		}
	}
}
