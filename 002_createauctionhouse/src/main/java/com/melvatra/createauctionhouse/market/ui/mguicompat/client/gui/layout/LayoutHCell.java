package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

/**
 * {@link HBox} cell: child widget plus width policy along the horizontal axis.
 *
 * @param widget child layout widget
 * @param minWidth minimum width hint
 * @param flex fraction weight for extra width (0 = fixed at minWidth)
 */
public record LayoutHCell(Widget widget, LayoutDim minWidth, double flex) {

	/**
	 * Flex 0 keeps the cell at its minimum width.
	 */
	public static LayoutHCell of(Widget widget, LayoutDim minWidth) {
		return new LayoutHCell(widget, minWidth, 0);
	}

	/**
	 * Only positive weights are accepted; use of() for a fixed cell.
	 */
	public static LayoutHCell flex(Widget widget, LayoutDim minWidth, double flex) {
		if (flex <= 0) {
			throw new IllegalArgumentException("flex must be positive");
		}

		return new LayoutHCell(widget, minWidth, flex);
	}

	/** @deprecated use {@link #of(Widget, LayoutDim)} with spacing or design-px dims */
	@Deprecated(since = "0.2.0")
	public static LayoutHCell of(Widget widget, int minWidthPixels) {
		// Legacy overload: the int is wrapped as unscaled fixed pixels, so it ignores UI scale.
		return new LayoutHCell(widget, LayoutDim.fixedPixels(minWidthPixels), 0);
	}

	/** @deprecated use {@link #flex(Widget, LayoutDim, double)} with spacing or design-px dims */
	@Deprecated(since = "0.2.0")
	public static LayoutHCell flex(Widget widget, int minWidthPixels, double flex) {
		// Negative pixel counts are rejected by FixedPixelsDim after this check.
		if (flex <= 0) {
			throw new IllegalArgumentException("flex must be positive");
		}

		return new LayoutHCell(widget, LayoutDim.fixedPixels(minWidthPixels), flex);
	}
}
