package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Facade for creating {@link ChartWidget} instances.
 *
 * <pre>{@code
 * Chart.line("price", "RAW", values)
 * Chart.line("price", "RAW", values, ChartOptions.defaults())
 * Chart.barCategories("vol", title, costs, qtys)
 * Chart.donut("donut", title, labels, values)
 * Chart.stockChart("ticker", bars, StockChartTimeframe.ALL, StockChartDisplayMode.LINE, (tf, m) -> {})
 * }</pre>
 */
public final class Chart {
	private Chart() {
	}

	public static ChartWidget line(String id, String title, float[] values) {
		return widget(id, ChartModel.line(Component.literal(title), values), ChartOptions.defaults());
	}

	public static ChartWidget line(String id, Component title, float[] values) {
		return widget(id, ChartModel.line(title, values), ChartOptions.defaults());
	}

	/**
	 * Line chart with explicit {@link ChartOptions}.
	 */
	public static ChartWidget line(String id, String title, float[] values, ChartOptions options) {
		return widget(id, ChartModel.line(Component.literal(title), values), options);
	}

	public static ChartWidget multiLine(String id, String title, List<ChartSeries> series) {
		return widget(id, ChartModel.multiLine(Component.literal(title), series), ChartOptions.defaults());
	}

	public static ChartWidget bar(String id, String title, float[] values) {
		// Hover guide is turned off for plain bar charts.
		return widget(id, ChartModel.bar(Component.literal(title), values), ChartOptions.builder().hoverGuide(false).build());
	}

	/**
	 * Category bar chart (parallel {@code categoryLabels} aligned to {@code values}).
	 */
	public static ChartWidget bar(String id, Component title, String[] categoryLabels, float[] values,
								  ChartOptions options) {
		return widget(id, ChartModel.barLabeled(title, categoryLabels, values), options);
	}

	public static ChartWidget barCategories(String id, Component title, String[] categories, float[] values) {
		// Options derive from the category labels, so labels and values should be the same length.
		return bar(id, title, categories, values, ChartOptions.categoryBarDefaults(categories));
	}

	/**
	 * Labeled donut chart.
	 */
	public static ChartWidget donut(String id, Component title, String[] labels, float[] slices) {
		// The boolean passed to the model and to polarDefaults selects donut (true) or pie (false)
		// and should stay in step.
		return widget(id, ChartModel.pieLabeled(title, labels, slices, true), ChartOptions.polarDefaults(true));
	}

	public static ChartWidget pie(String id, String title, float[] slices) {
		return widget(id, ChartModel.pie(Component.literal(title), slices, false), ChartOptions.polarDefaults(false));
	}

	public static ChartWidget donut(String id, String title, float[] slices) {
		return widget(id, ChartModel.pie(Component.literal(title), slices, true), ChartOptions.polarDefaults(true));
	}

	public static ChartWidget dualAxis(String id, String title, ChartSeries left, ChartSeries right) {
		return widget(id, ChartModel.dualAxis(Component.literal(title), left, right), ChartOptions.defaults());
	}

	/** Convenience dual-axis with indexed x values. */
	public static ChartWidget dualAxis(String id, String title, float[] left, float[] right) {
		// Left binds to colour index 0 and the left axis, right to index 1 and the right axis.
		return dualAxis(id, title,
			ChartSeries.indexed("Left", left, ChartAxisSide.LEFT, 0),
			ChartSeries.indexed("Right", right, ChartAxisSide.RIGHT, 1));
	}

	public static ChartWidget stockLine(String id, String title, float[] closes) {
		return widget(id, ChartModel.stockLine(Component.literal(title), closes), ChartOptions.defaults());
	}

	public static ChartWidget stockCandles(String id, String title, List<OhlcBar> bars) {
		return stockCandles(id, title, bars, ChartOptions.defaults());
	}

	/**
	 * Candlestick/OHLC style chart with explicit {@link ChartOptions}; {@code null} falls back to defaults.
	 */
	public static ChartWidget stockCandles(String id, String title, List<OhlcBar> bars, ChartOptions options) {
		return widget(
			id,
			ChartModel.stockCandles(Component.literal(title), bars),
			options == null ? ChartOptions.defaults() : options
		);
	}

	/**
	 * Price-history stock panel.
	 */
	public static StockChartPanel stockChart(String id, List<OhlcBar> bars) {
		return new StockChartPanel(id, bars);
	}

	/**
	 * Price-history panel with persisted preferences callback.
	 */
	public static StockChartPanel stockChart(
		String id,
		List<OhlcBar> bars,
		StockChartTimeframe timeframe,
		StockChartDisplayMode mode,
		BiConsumer<StockChartTimeframe, StockChartDisplayMode> onPreferenceChange
	) {
		// Preference callback receives the timeframe and display mode when the user changes them.
		return new StockChartPanel(id, bars, timeframe, mode, onPreferenceChange);
	}

	/**
	 * Price-history panel with persisted preferences and a custom value formatter.
	 * Pass {@code null} to keep the panel's default formatter.
	 */
	public static StockChartPanel stockChart(
		String id,
		List<OhlcBar> bars,
		StockChartTimeframe timeframe,
		StockChartDisplayMode mode,
		BiConsumer<StockChartTimeframe, StockChartDisplayMode> onPreferenceChange,
		DoubleFunction<String> valueFormatter
	) {
		StockChartPanel panel = new StockChartPanel(id, bars, timeframe, mode, onPreferenceChange);
		// Null keeps whatever formatter the constructor set.
		if (valueFormatter != null)
			panel.setValueFormatter(valueFormatter);
		return panel;
	}

	/**
	 * Price-history panel built from packed fixed-point OHLC NBT candles.
	 */
	public static StockChartPanel stockChartFromNbt(
		String id,
		ListTag ohlcTag,
		long unitsPerWhole,
		StockChartTimeframe timeframe,
		StockChartDisplayMode mode,
		BiConsumer<StockChartTimeframe, StockChartDisplayMode> onPreferenceChange
	) {
		// unitsPerWhole is the fixed-point scale; 100 would turn a stored 1234 into 12.34.
		return stockChart(
			id,
			OhlcNbtCodec.decodeFixedPoint(ohlcTag, unitsPerWhole),
			timeframe,
			mode,
			onPreferenceChange
		);
	}

	/**
	 * Candlestick/OHLC chart built from packed fixed-point OHLC NBT candles.
	 */
	public static ChartWidget stockCandlesFromNbt(String id, Component title, ListTag ohlcTag, long unitsPerWhole) {
		return widget(
			id,
			ChartModel.stockCandles(title, OhlcNbtCodec.decodeFixedPoint(ohlcTag, unitsPerWhole)),
			ChartOptions.defaults()
		);
	}

	public static ChartWidget empty(String id, String title) {
		return widget(id, ChartModel.empty(Component.literal(title)), ChartOptions.defaults());
	}

	/**
	 * Wrap an existing model as a widget.
	 */
	public static ChartWidget widget(String id, ChartModel model, ChartOptions options) {
		return new ChartWidget(id, model, options);
	}
}
