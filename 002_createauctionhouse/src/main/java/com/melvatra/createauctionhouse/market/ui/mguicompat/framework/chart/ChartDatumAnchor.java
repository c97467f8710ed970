/*
 * Gives the screen position of the active data point for line, bar and polar charts; line lookups
 * with an invalid series or datum return (0, 0).
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

/**
 * Screen-space anchor for the active datum.
 */
public record ChartDatumAnchor(int x, int y) {
	public static ChartDatumAnchor linePoint(float[][] screenPoints, int seriesId, int datumIndex) {
		if (seriesId < 0 || seriesId >= screenPoints.length)
			return new ChartDatumAnchor(0, 0);
		float[] pts = screenPoints[seriesId];
		// Points are flat x,y pairs: datum 3 reads entries 6 and 7, so the array needs at least 8
		// entries.
		if (datumIndex < 0 || datumIndex * 2 + 1 >= pts.length)
			return new ChartDatumAnchor(0, 0);
		return new ChartDatumAnchor((int) pts[datumIndex * 2], (int) pts[datumIndex * 2 + 1]);
	}

	/**
	 * Recomputes bar geometry with BarSeriesRenderer's width and height formula but a fixed
	 * 2-pixel gap, and returns the top middle of the bar at index.
	 */
	public static ChartDatumAnchor barTopCenter(Bounds plot, int index, int count, float value, float max) {
		int gap = 2;
		int barW = Math.max(2, (plot.width() - gap * (count + 1)) / count);
		int x = plot.x() + gap + index * (barW + gap);
		// max is floored at 0.001 before dividing, so zero or negative maxima don't divide by
		// zero.
		int h = (int) ((value / Math.max(0.001f, max)) * (plot.height() - 4));
		int y = plot.bottom() - 2 - h;
		return new ChartDatumAnchor(x + barW / 2, y);
	}

	public static ChartDatumAnchor polar(ChartPolarLayout polar, int sliceIndex) {
		return new ChartDatumAnchor(polar.anchorX(sliceIndex), polar.anchorY(sliceIndex));
	}
}
