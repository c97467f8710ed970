/*
 * Turns a value array into flat x,y screen points inset 4 pixels inside the bounds, and reuses the
 * last result while the bounds and the value count stay the same. The values themselves are not
 * compared, so invalidate must be called when the data changes.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;

import java.util.Arrays;

/**
 * Caches line screen points while bounds and value count are unchanged; call {@link #invalidate()} on data change.
 */
public final class ChartGeometryCache {
	private Bounds lastBounds = Bounds.EMPTY;
	private float[] points = new float[0];

	public float[] linePoints(Bounds bounds, float[] values) {
		// A hit needs equal bounds and a matching length; changed values with the same count still
		// return the old points.
		if (bounds.equals(lastBounds) && points.length == values.length * 2) {
			FrameworkProfiler.recordChartCacheHit();
			return points;
		}
		rebuild(bounds, values);
		lastBounds = bounds;
		return points;
	}

	private void rebuild(Bounds b, float[] values) {
		if (values.length == 0) {
			points = new float[0];
			return;
		}
		points = new float[values.length * 2];
		float max = 0.001f;
		for (float v : values)
			max = Math.max(max, v);
		int innerH = Math.max(1, b.height() - 8);
		int innerW = Math.max(1, b.width() - 8);
		for (int i = 0; i < values.length; i++) {
			// Integer division spaces the points evenly; e.g. innerW 100 with 3 values gives x
			// offsets 0, 50 and 100, plus 4. A single value sits at the left inset.
			points[i * 2] = b.x() + 4 + (innerW * i) / Math.max(1, values.length - 1);
			// y scales by the largest value, floored at 0.001, so the largest value lands 4 pixels
			// below the top and zero lands 4 pixels above the bottom.
			points[i * 2 + 1] = b.y() + b.height() - 4 - (values[i] / max) * innerH;
		}
	}

	public void invalidate() {
		// Resetting lastBounds forces the next linePoints call to rebuild.
		lastBounds = Bounds.EMPTY;
		Arrays.fill(points, 0f);
	}
}
