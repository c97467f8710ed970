/*
 * Rebuilds a chart model with non-finite y values dropped, each series capped at MAX_POINTS kept
 * points, and emptied series removed; title, kind, axes and OHLC bars pass through unchanged.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Removes invalid points and caps series length for safe rendering.
 */
public final class ChartDataSanitizer {
	public static final int MAX_POINTS = 16_384;

	private ChartDataSanitizer() {}

	public static ChartModel sanitize(ChartModel model) {
		// A null model or one of kind EMPTY yields an empty model titled "No data".
		if (model == null || model.kind() == ChartKind.EMPTY) {
			return ChartModel.empty(Component.literal("No data"));
		}
		List<ChartSeries> series = new ArrayList<>();
		for (ChartSeries s : model.series()) {
			List<ChartPoint> pts = new ArrayList<>();
			for (ChartPoint p : s.points()) {
				double v = p.y();
				if (!Double.isFinite(v))
					continue;
				pts.add(p);
				// The cap counts kept points only, so skipped non-finite entries don't use up the
				// limit.
				if (pts.size() >= MAX_POINTS)
					break;
			}
			if (!pts.isEmpty()) {
				series.add(new ChartSeries(s.name(), pts, s.axisSide(), s.colorIndex()));
			}
		}
		// If every series emptied, the result is empty but keeps the original title.
		if (series.isEmpty()) {
			return ChartModel.empty(model.title());
		}
		return new ChartModel(model.title(), model.kind(), series, model.xAxis(), model.leftYAxis(), model.rightYAxis(), model.ohlcBars());
	}
}
