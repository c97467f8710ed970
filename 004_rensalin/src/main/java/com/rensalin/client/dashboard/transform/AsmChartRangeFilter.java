/*
 * Trims a time series whose x values are epoch milliseconds down to a half-open instant range. It
 * copies matching points and their labels into a new series model and keeps the title key. When
 * fewer than two points match, the original series is returned untouched.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AsmDashboardModels;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Client-side time-series trim for range presets. */
public final class AsmChartRangeFilter {

	private AsmChartRangeFilter() {
	}

	public static AsmDashboardModels.ChartSeriesModel filterByInstantRange(AsmDashboardModels.ChartSeriesModel series,
			Instant start, Instant end) {
		// A series that is empty or missing either array is returned as is, not replaced.
		if (series == null || series.isEmpty() || series.xs() == null || series.ys() == null) {
			return series;
		}
		final long startMs = start.toEpochMilli();
		final long endMs = end.toEpochMilli();
		final List<Double> xs = new ArrayList<>();
		final List<Double> ys = new ArrayList<>();
		final List<String> labels = new ArrayList<>();
		final String[] srcLabels = series.xLabels();
		for (int i = 0; i < series.xs().length && i < series.ys().length; i++) {
			// Each x value is cast to long milliseconds and kept when start <= x < end, so a point
			// exactly at end is left out.
			final long ms = (long) series.xs()[i];
			if (ms >= startMs && ms < endMs) {
				xs.add(series.xs()[i]);
				ys.add(series.ys()[i]);
				// A label is copied only when one exists for that index. If the source labels are
				// shorter, the result has fewer labels than points.
				if (srcLabels != null && i < srcLabels.length) {
					labels.add(srcLabels[i]);
				}
			}
		}
		// Fewer than two kept points cannot form a line, so the unfiltered series is shown instead
		// of an empty chart.
		if (xs.size() < 2) {
			return series;
		}
		return new AsmDashboardModels.ChartSeriesModel(toArray(xs), toArray(ys), labels.toArray(new String[0]), null,
				null, series.titleKey());
	}

	private static double[] toArray(List<Double> values) {
		final double[] out = new double[values.size()];
		for (int i = 0; i < values.size(); i++) {
			out[i] = values.get(i);
		}
		return out;
	}
}
