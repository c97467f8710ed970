/*
 * Fills pie and donut wedges pixel row by pixel row with GuiGraphics.fill. Both render methods
 * scan the square of side 2·outerRadius+1 centred on the layout's centre. They keep only pixels
 * whose squared distance from the centre lies between the inner and outer squared radii, and test
 * each pixel's PolarAngle.atan2 angle against a slice's start and sweep. render paints every slice
 * in one pass, merging adjacent same-colour pixels into one fill per run; renderSliceOverlay
 * repeats the scan for a single slice and is meant to be drawn after it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Renders annular-sector pie and donut wedges via scanline {@link GuiGraphics#fill}.
 */
final class AnnularSectorRenderer {
	private AnnularSectorRenderer() {
	}

	/**
	 * With no slices or a non-positive total there is nothing to apportion, so nothing is drawn.
	 */
	static void render(GuiGraphics g, ChartPolarLayout polar, int[] sliceColors) {
		if (polar.slices().isEmpty() || polar.sum() <= 0f)
			return;
		int cx = polar.cx();
		int cy = polar.cy();
		int outerR = polar.outerRadius();
		int innerR = polar.innerRadius();
		int outerSq = outerR * outerR;
		int innerSq = innerR * innerR;
		int left = cx - outerR;
		int top = cy - outerR;
		// The scan box spans the full diameter inclusive, e.g. outerR 3 gives size 7, covering
		// columns cx-3 to cx+3.
		int size = outerR * 2 + 1;

		for (int row = 0; row < size; row++) {
			int y = top + row;
			int dy = y - cy;
			int dySq = dy * dy;
			int spanColor = 0;
			int spanStart = -1;
			for (int col = 0; col < size; col++) {
				int x = left + col;
				int dx = x - cx;
				int rSq = dx * dx + dySq;
				int color = 0;
				if (rSq >= innerSq && rSq <= outerSq) {
					float angle = PolarAngle.atan2(dx, dy);
					color = colorForAngle(polar, sliceColors, angle);
				}
				// A run ends when the colour changes, so a row costs one fill per colour change
				// rather than one per pixel; colour 0 means "outside every wedge" and starts no
				// run.
				if (color != spanColor) {
					flushSpan(g, left, spanStart, col, y, spanColor);
					spanStart = color != 0 ? col : -1;
					spanColor = color;
				}
			}
			// Closes the run still open at the row's end, using size as the exclusive end column.
			flushSpan(g, left, spanStart, size, y, spanColor);
		}
	}

	/** Fills a single wedge with an overlay colour, drawn on top of the base pass. */
	static void renderSliceOverlay(GuiGraphics g, ChartPolarLayout polar, int sliceIndex, int overlayArgb) {
		// sliceIndex is a position in the slices list, not the slice's own index field.
		if (sliceIndex < 0 || sliceIndex >= polar.slices().size())
			return;
		ChartPolarLayout.Slice sl = polar.slices().get(sliceIndex);
		int cx = polar.cx();
		int cy = polar.cy();
		int outerR = polar.outerRadius();
		int innerR = polar.innerRadius();
		int outerSq = outerR * outerR;
		int innerSq = innerR * innerR;
		int left = cx - outerR;
		int top = cy - outerR;
		int size = outerR * 2 + 1;
		for (int row = 0; row < size; row++) {
			int y = top + row;
			int dy = y - cy;
			int dySq = dy * dy;
			int spanStart = -1;
			for (int col = 0; col < size; col++) {
				int x = left + col;
				int dx = x - cx;
				int rSq = dx * dx + dySq;
				boolean hit = rSq >= innerSq && rSq <= outerSq
					&& PolarAngle.inSlice(
						PolarAngle.atan2(dx, dy),
						sl.startRad(),
						sl.sweepRad()
					);
				if (hit) {
					if (spanStart < 0)
						spanStart = col;
				} else if (spanStart >= 0) {
					g.fill(left + spanStart, y, left + col, y + 1, overlayArgb);
					spanStart = -1;
				}
			}
			if (spanStart >= 0)
				g.fill(left + spanStart, y, left + size, y + 1, overlayArgb);
		}
	}

	/**
	 * The first slice whose arc contains the angle wins. A slice index outside sliceColors, or no
	 * match, yields 0, which leaves the pixel unpainted, as does a slice colour that is itself 0.
	 */
	private static int colorForAngle(
		ChartPolarLayout polar,
		int[] sliceColors,
		float angle
	) {
		for (ChartPolarLayout.Slice sl : polar.slices()) {
			if (PolarAngle.inSlice(angle, sl.startRad(), sl.sweepRad())) {
				int idx = sl.index();
				return idx >= 0 && idx < sliceColors.length ? sliceColors[idx] : 0;
			}
		}
		return 0;
	}

	private static void flushSpan(
		GuiGraphics g,
		int left,
		int spanStart,
		int colEnd,
		int y,
		int color
	) {
		// The fill's right edge is exclusive, so a run from column 2 to column 5 paints three
		// pixels; empty runs are skipped.
		if (spanStart < 0 || color == 0)
			return;
		int x0 = left + spanStart;
		int x1 = left + colEnd;
		if (x1 > x0)
			g.fill(x0, y, x1, y + 1, color);
	}
}
