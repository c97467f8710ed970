/*
 * Turns dashboard data models into chart widgets: line charts for time series, bar and donut
 * charts for per-dimension values, histograms, and a bar chart of day-1 to day-7 return rates.
 * Each public builder returns an empty chart under the same id when its input is null or too
 * small, and otherwise converts values to points or float arrays and chooses options.
 * dailyLineChart feeds into playersOnlineChart, and both histogram builders feed into
 * categoryBarsChart, which gets its label thinning from barOptions. Dimension ids are shortened
 * with AsmMetricFormatter.shortDim, and no state is kept between calls.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AsmDashboardModels;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxis;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxisSide;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPoint;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSeries;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartTooltipOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Single place to build {@link ChartModel} / {@link ChartOptions} for ASM panels.
 */
public final class AsmChartModelFactory {

	private AsmChartModelFactory() {
	}

	public static ChartWidget playersOnlineChart(String id, AsmDashboardModels.ChartSeriesModel series) {
		if (series == null || series.isEmpty()) {
			return Chart.empty(id, "");
		}
		final double[] xs = series.xs();
		final double[] ys = series.ys();
		// The trailing average is drawn as a second line over the raw samples. Its window grows
		// with the sample count, so long series get a smoother line.
		final double[] intensiveMa = trailingMovingAverage(ys, movingAverageWindow(ys.length));
		// The raw samples use colour index 0 and the average uses index 1, so the two lines stay
		// apart.
		final List<ChartSeries> lines = List.of(
				pointsSeries(Component.translatable("gui.advanced_server_metrics.series_online_sample").getString(), xs,
						ys, 0),
				pointsSeries(Component.translatable("gui.advanced_server_metrics.series_online_ma").getString(), xs,
						intensiveMa, 1));
		final ChartModel model = new ChartModel(Component.empty(), ChartKind.MULTI_LINE, lines,
				ChartAxis.defaults(ChartAxisSide.NONE), ChartAxis.defaults(ChartAxisSide.LEFT), ChartAxis.hidden());
		// The x formatter captures labels and xs, so each axis position shows the label of the
		// sample whose x is nearest to it.
		final String[] labels = series.xLabels();
		final ChartOptions options = ChartOptions.builder()
				.smoothLines(false)
				.xLabelFormatter(x -> labelAt(labels, xs, x))
				.tooltipOptions(ChartTooltipOptions.defaults())
				.showInternalTitle(false)
				.build();
		return Chart.widget(id, model, options);
	}

	public static ChartWidget dimensionUtilizationChart(String id, AsmDashboardModels.ChartSeriesModel series) {
		// At least two x values are needed. Each row of seriesYs must hold at least as many values
		// as xs, because the inner loop reads ys[s][i] for every x index.
		if (series == null || series.xs() == null || series.xs().length < 2 || series.seriesYs() == null) {
			return Chart.empty(id, "");
		}
		final int n = series.xs().length;
		final double[][] ys = series.seriesYs();
		final String[] names = series.seriesNames();
		final List<ChartSeries> list = new ArrayList<>();
		// Builds one line per row of seriesYs. Points are placed by index rather than by x value,
		// so the x axis counts samples.
		for (int s = 0; s < ys.length; s++) {
			final List<ChartPoint> pts = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				pts.add(ChartPoint.index(i, (float) ys[s][i]));
			}
			// A row without a matching name is labelled "S" plus its row number, so row 4 with
			// only three names becomes "S4".
			list.add(new ChartSeries(names != null && s < names.length ? names[s] : ("S" + s), pts, ChartAxisSide.LEFT, s));
		}
		final ChartModel model = new ChartModel(Component.empty(), ChartKind.MULTI_LINE, list,
				ChartAxis.defaults(ChartAxisSide.NONE), ChartAxis.defaults(ChartAxisSide.LEFT), ChartAxis.hidden());
		final String[] xLabs = series.xLabels();
		final ChartOptions options = ChartOptions.builder()
				.legend(list.size() <= 3)
				.smoothLines(false)
				.xLabelFormatter(x -> labelAtIndex(xLabs, (int) x))
				.hoverGuide(true)
				.showInternalTitle(false)
				.build();
		return Chart.widget(id, model, options);
	}

	public static ChartWidget categoryBarsChart(String id, String[] categories, double[] values, int labelStride) {
		final float[] vals = toFloat(values);
		// Null categories become an array of nulls with one entry per value. barOptions then shows
		// these as empty labels.
		final String[] cats = categories == null ? new String[vals.length] : categories;
		final ChartOptions options = barOptions(cats, labelStride).withShowInternalTitle(false);
		return Chart.bar(id, Component.empty(), cats, vals, options);
	}

	public static ChartWidget avgPlayersPieChart(String id, List<AsmDashboardModels.DimensionAvgModel> slices) {
		var data = dimensionAvgValues(slices);
		if (data == null) {
			return Chart.empty(id, "");
		}
		return Chart.donut(id, Component.empty(), data.labels(), data.values());
	}

	public static ChartWidget avgPlayersBarChart(String id, List<AsmDashboardModels.DimensionAvgModel> slices) {
		var data = dimensionAvgValues(slices);
		if (data == null) {
			return Chart.empty(id, "");
		}
		final ChartOptions options = barOptions(data.labels(), 1).withShowInternalTitle(false);
		return Chart.bar(id, Component.empty(), data.labels(), data.values(), options);
	}

	public static ChartWidget playerDimPie(String id, AsmDashboardModels.PlayerUsageModel player) {
		var data = playerDimValues(player);
		if (data == null) {
			return Chart.empty(id, "");
		}
		return Chart.donut(id, Component.empty(), data.labels(), data.values());
	}

	public static ChartWidget playerDimBars(String id, AsmDashboardModels.PlayerUsageModel player) {
		var data = playerDimValues(player);
		if (data == null) {
			return Chart.empty(id, "");
		}
		final ChartOptions options = barOptions(data.labels(), 1).withShowInternalTitle(false);
		return Chart.bar(id, Component.empty(), data.labels(), data.values(), options);
	}

	/**
	 * Returns null for a null or empty list, and callers take that as the signal for an empty
	 * chart. Labels and values stay in list order, so bar i and slice i describe the same
	 * dimension.
	 */
	private static DimensionLabeledValues dimensionAvgValues(List<AsmDashboardModels.DimensionAvgModel> slices) {
		if (slices == null || slices.isEmpty()) {
			return null;
		}
		final String[] labels = new String[slices.size()];
		final float[] vals = new float[slices.size()];
		for (int i = 0; i < slices.size(); i++) {
			labels[i] = AsmMetricFormatter.shortDim(slices.get(i).dimension());
			vals[i] = (float) slices.get(i).avgPlayers();
		}
		return new DimensionLabeledValues(labels, vals);
	}

	/**
	 * The player must not be null, because its dimensions list is read with no check. Each value
	 * is that dimension's seconds as a float.
	 */
	private static DimensionLabeledValues playerDimValues(AsmDashboardModels.PlayerUsageModel player) {
		final var dims = player.dimensions();
		if (dims.isEmpty()) {
			return null;
		}
		final String[] labels = new String[dims.size()];
		final float[] vals = new float[dims.size()];
		for (int i = 0; i < dims.size(); i++) {
			labels[i] = AsmMetricFormatter.shortDim(dims.get(i).dimension());
			vals[i] = dims.get(i).seconds();
		}
		return new DimensionLabeledValues(labels, vals);
	}

	/**
	 * Parallel arrays of equal length, with labels[i] naming values[i].
	 */
	private record DimensionLabeledValues(String[] labels, float[] values) {}

	public static ChartWidget playTimeHistogramChart(String id, List<AsmDashboardModels.PlayerUsageModel> players) {
		if (players == null || players.isEmpty()) {
			return Chart.empty(id, "");
		}
		final List<Long> totals = new ArrayList<>();
		for (AsmDashboardModels.PlayerUsageModel p : players) {
			totals.add(p.totalSeconds());
		}
		// Takes the smallest and largest total play time. The list is known to be non-empty here,
		// so orElse never applies.
		final long minT = totals.stream().min(Long::compare).orElse(0L);
		final long maxT = totals.stream().max(Long::compare).orElse(0L);
		// When every player has the same total, the width would be zero. A single bar is drawn
		// instead, captioned with that duration and with the player count as its height.
		if (maxT <= minT) {
			return categoryBarsChart(id, new String[] { AsmMetricFormatter.formatDurationSeconds(minT) },
					new double[] { totals.size() }, 1);
		}
		final double[] counts = new double[PLAYER_TIME_BINS];
		final String[] binCaptions = new String[PLAYER_TIME_BINS];
		final double width = (maxT - minT) / (double) PLAYER_TIME_BINS;
		for (Long l : totals) {
			final long t = l;
			// Example: totals from 0 to 2000 s give width 100, so 250 s falls in bin 2. The
			// maximum, 2000 s, gives b = 20, which the clamp moves into the last bin, 19.
			final int b = (int) Math.floor((t - minT) / width);
			counts[Mth.clamp(b, 0, PLAYER_TIME_BINS - 1)] += 1;
		}
		for (int b = 0; b < PLAYER_TIME_BINS; b++) {
			final long lo = (long) Math.floor(minT + b * width);
			// The last bin ends exactly at maxT so floor rounding cannot cut it short. safeHi
			// keeps a caption from running backwards when the width is tiny.
			final long hi = (b == PLAYER_TIME_BINS - 1) ? maxT : (long) Math.floor(minT + (b + 1) * width);
			final long safeHi = hi < lo ? lo : hi;
			// Example captions with width 100: bin 0 reads "0s–1m 40s" and bin 1 reads "1m 40s–3m
			// 20s".
			binCaptions[b] = AsmMetricFormatter.formatDurationSeconds(lo) + "–"
					+ AsmMetricFormatter.formatDurationSeconds(safeHi);
		}
		// With 20 bins the stride is max(2, 4) = 4, so bins 0, 4, 8, 12 and 16 are labelled, plus
		// the last bin, 19.
		return categoryBarsChart(id, binCaptions, counts, Math.max(2, PLAYER_TIME_BINS / 5));
	}

	public static ChartWidget binHistogramChart(String id, AsmDashboardModels.BinHistogramModel bins, int labelStride) {
		if (bins == null || bins.labels().isEmpty() || bins.counts().length == 0) {
			return Chart.empty(id, "");
		}
		// Labels and counts are passed on as given. Their lengths are not checked against each
		// other, but barOptions blanks any index that is not a label.
		final String[] labels = bins.labels().toArray(new String[0]);
		final double[] values = new double[bins.counts().length];
		for (int i = 0; i < bins.counts().length; i++) {
			values[i] = bins.counts()[i];
		}
		return categoryBarsChart(id, labels, values, labelStride);
	}

	public static ChartWidget dailyLineChart(String id, List<AsmDashboardModels.DailyPointModel> series,
			ToDoubleFunction<AsmDashboardModels.DailyPointModel> extractor) {
		// A line needs at least two days. The x values are the day indexes 0..n-1, not timestamps.
		if (series == null || series.size() < 2) {
			return Chart.empty(id, "");
		}
		final int n = series.size();
		final double[] xs = new double[n];
		final double[] ys = new double[n];
		final String[] labels = new String[n];
		for (int i = 0; i < n; i++) {
			xs[i] = i;
			ys[i] = extractor.applyAsDouble(series.get(i));
			final String d = series.get(i).date();
			// Keeps the date from character 5 onward. Shorter strings are kept whole.
			labels[i] = d.length() >= 5 ? d.substring(5) : d;
		}
		// Builds a ChartSeriesModel from the indexes, values and labels, so the chart gets the
		// same moving-average line as the online-players chart.
		return playersOnlineChart(id, new AsmDashboardModels.ChartSeriesModel(xs, ys, labels, null, null, null));
	}

	public static ChartWidget returnRatesChart(String id, AsmDashboardModels.ReturnMetricsModel metrics) {
		final String[] ticks = new String[] { "D1", "D2", "D3", "D4", "D5", "D6", "D7" };
		final double[] rates = new double[7];
		// Only days 1 to 7 are used, and each is stored at index day-1. Days missing from byDay
		// stay at 0, and a later entry for the same day replaces an earlier one.
		for (AsmDashboardModels.ReturnDayModel d : metrics.byDay()) {
			if (d.day() >= 1 && d.day() <= 7) {
				// A day with no eligible players is drawn as 0 whatever its stored rate.
				rates[d.day() - 1] = d.eligible() <= 0 ? 0.0 : d.ratePct();
			}
		}
		final ChartOptions options = ChartOptions.builder()
				.hoverGuide(false)
				.xLabelFormatter(x -> {
					final int i = (int) Math.round(x);
					return (i < 0 || i >= ticks.length) ? "" : ticks[i];
				})
				.valueFormatter(v -> v <= 0 ? "0%" : String.format(Locale.ROOT, "%.1f%%", v))
				.showInternalTitle(false)
				.build();
		return Chart.bar(id, Component.empty(), ticks, toFloat(rates), options);
	}

	private static ChartOptions barOptions(String[] categories, int stride) {
		// A stride below 1 is raised to 1.
		final int step = Math.max(1, stride);
		return ChartOptions.builder()
				.hoverGuide(false)
				.xLabelFormatter(x -> {
					final int i = (int) Math.round(x);
					if (i < 0 || i >= categories.length) {
						return "";
					}
					// Thinning starts above 8 categories. Then only every step-th label and the
					// last one are drawn, so 12 categories with step 3 show indexes 0, 3, 6, 9 and
					// 11.
					if (categories.length > 8 && i % step != 0 && i != categories.length - 1) {
						return "";
					}
					final String lab = categories[i];
					return lab == null ? "" : lab;
				})
				.build();
	}

	private static ChartSeries pointsSeries(String name, double[] xs, double[] ys, int colorIndex) {
		// When the arrays differ in length, the extra entries of the longer one are dropped.
		final int n = Math.min(xs.length, ys.length);
		final List<ChartPoint> pts = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			pts.add(ChartPoint.of(xs[i], ys[i]));
		}
		return new ChartSeries(name, pts, ChartAxisSide.LEFT, colorIndex);
	}

	private static String labelAt(String[] labels, double[] xs, double x) {
		if (labels == null || xs == null) {
			return "";
		}
		// Linear scan for the sample whose x is nearest the axis value. On a tie, the first match
		// wins.
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < xs.length; i++) {
			final double d = Math.abs(xs[i] - x);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		// When labels is shorter than xs, a nearest index past its end gives an empty label.
		return best < labels.length ? labels[best] : "";
	}

	private static String labelAtIndex(String[] labels, int i) {
		return (labels == null || i < 0 || i >= labels.length) ? String.valueOf(i) : labels[i];
	}

	private static float[] toFloat(double[] values) {
		final float[] out = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (float) values[i];
		}
		return out;
	}

	/**
	 * Each output is the mean of up to w values ending at i. Early points average what is there.
	 * Example with w = 3: [2, 4, 6, 8] becomes [2, 3, 4, 6].
	 */
	private static double[] trailingMovingAverage(double[] ys, int window) {
		final int m = ys.length;
		final double[] out = new double[m];
		// The window is held between 1 and the sample count, so it never reaches before index 0 by
		// more than the loop's Math.max allows.
		final int w = Mth.clamp(window, 1, Math.max(1, m));
		for (int i = 0; i < m; i++) {
			final int from = Math.max(0, i - w + 1);
			double sum = 0;
			int c = 0;
			for (int j = from; j <= i; j++) {
				sum += ys[j];
				c++;
			}
			out[i] = sum / c;
		}
		return out;
	}

	/**
	 * Examples: 24 samples give 2, raised to 3; 240 samples give 20; 2000 samples give 166, capped
	 * at 96. Fewer than 3 samples use window 1, which draws the average on top of the raw line.
	 */
	private static int movingAverageWindow(int sampleCount) {
		if (sampleCount < 3) {
			return 1;
		}
		return Mth.clamp(sampleCount / 12, 3, 96);
	}

	/**
	 * Number of equal-width bins in playTimeHistogramChart. It also sets that chart's label
	 * stride.
	 */
	private static final int PLAYER_TIME_BINS = 20;
}
