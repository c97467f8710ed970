/*
 * Checks the dashboard's pure transforms without a server. AsmPayloadParser turns a JSON payload
 * into models, and AsmRangeResolver sets and steps an AnalyticsRangeState across the data's time
 * span. AsmOperatorRangeFilter and AsmChartRangeFilter cut daily rows, KPIs and chart samples to a
 * range, and AsmMetricFormatter renders numbers, durations and ranges as text. Most tests start
 * from the same payload, parsed anew on each call, whose data runs from a Wednesday to noon on the
 * Monday twelve days later.
 */
package com.rensalin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensalin.client.dashboard.AnalyticsRangeState;
import com.rensalin.client.dashboard.AsmDashboardModels.ChartSeriesModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DailyPointModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DashboardPayloadModel;
import com.rensalin.client.dashboard.AsmDashboardModels.KpiModel;
import com.rensalin.client.dashboard.AsmDashboardModels.OperatorDashboardModel;
import com.rensalin.client.dashboard.RangeMode;
import com.rensalin.client.dashboard.transform.AsmChartRangeFilter;
import com.rensalin.client.dashboard.transform.AsmMetricFormatter;
import com.rensalin.client.dashboard.transform.AsmOperatorRangeFilter;
import com.rensalin.client.dashboard.transform.AsmPayloadParser;
import com.rensalin.client.dashboard.transform.AsmRangeResolver;

import org.junit.jupiter.api.Test;

/** The rules the dashboard rests on: payload parsing, range resolution and filtering, metric formatting. */
class DashboardRulesTest {
	private static DashboardPayloadModel parse(String json) {
		return AsmPayloadParser.parse(JsonParser.parseString(json).getAsJsonObject());
	}

	/** A schema 5 payload: data from Wed 2025-01-01 to Mon 2025-01-13 noon, two weekly slices (newest first). */
	private static DashboardPayloadModel payload() {
		// The payload holds several traps: the unknown x9 window, an all window whose xs has three
		// values and ys two, a weekly slice with no end, three playtime labels with only two
		// counts, and a cohort row with only d1 and d7 rates.
		return parse("""
				{"schemaVersion":5,"corpusStart":"2025-01-01T00:00:00Z","generatedAt":"2025-01-13T12:00:00Z","viewerTier":"ADMIN",
				 "windows":{"all":{"playersOnlineSeries":{"xs":[1,2,3],"ys":[4,5]}},"d1":{},"x9":{}},
				 "weeklyActivity":[{"label":"this","rangeStartInclusive":"2025-01-13T00:00:00Z","rangeEndExclusive":"2025-01-13T12:00:00Z"},
				                   {"label":"last","rangeStartInclusive":"2025-01-06T00:00:00Z","rangeEndExclusive":"2025-01-13T00:00:00Z"},
				                   {"label":"no end","rangeStartInclusive":"2024-12-30T00:00:00Z"}],
				 "operatorDashboard":{"kpis":{"currentOnline":4,"d1RatePct":25},
				   "dailySeries":[{"date":"2025-01-11","avgOnline":2.0,"peakOnline":5,"newPlayers":3,"returningPlayers":1,"dau":6},
				                  {"date":"2025-01-12","avgOnline":3.25,"peakOnline":7,"newPlayers":1,"returningPlayers":4,"dau":7},
				                  {"date":"2025-01-13","avgOnline":1.0,"peakOnline":2,"newPlayers":0,"returningPlayers":2,"dau":3}],
				   "playtimeBins":{"labels":["<1h","1-5h","5h+"],"counts":[5,9]},
				   "cohortTable":[{"joinWeek":"2025-W02","cohortSize":10,"d1RatePct":40,"d7RatePct":10}]}}
				""");
	}

	private static Instant at(String iso) {
		return Instant.parse(iso);
	}

	@Test
	void payloadParsingGatesOnTheSchemaAndFillsDefaults() {
		// A null payload and schema 2 both fail the v3 gate, and schema 3 also needs a windows
		// object to pass.
		assertFalse(AsmPayloadParser.parse(null).v3Plus());
		assertFalse(parse("{\"schemaVersion\":2,\"windows\":{}}").v3Plus());
		assertFalse(parse("{\"schemaVersion\":3}").v3Plus(), "schema 3 without windows is outdated");
		assertEquals("bad", parse("{\"schemaVersion\":5,\"windows\":{},\"parseError\":\"bad\"}").parseError());

		DashboardPayloadModel v4 = parse("{\"schemaVersion\":4,\"windows\":{},\"operatorDashboard\":{}}");
		assertTrue(v4.v3Plus() && v4.v4Plus() && !v4.v5Plus());
		assertNull(v4.operator(), "the operator block is ignored below schema 5");
		// With no viewerTier field, the tier defaults to MODERATOR.
		assertEquals("MODERATOR", v4.viewerTier());

		DashboardPayloadModel p = payload();
		assertTrue(p.v5Plus());
		// The x9 key is dropped, and d1 comes before all whatever the order in the JSON.
		assertEquals(List.of("d1", "all"), p.windows().stream().map(w -> w.key()).toList(), "known keys only, in d1 d7 d30 all order");
		assertTrue(p.windows().get(0).playersOnline().isEmpty());
		assertArrayEquals(new double[] { 4, 5 }, p.windows().get(1).playersOnline().ys(), "cut to the shorter of xs and ys");
		assertEquals(2, p.weeklySlices().size(), "a slice without both bounds is skipped");
		OperatorDashboardModel op = p.operator();
		assertEquals(4, op.kpis().currentOnline());
		assertEquals(3, op.dailySeries().size());
		// The missing count is filled with 0, so the counts match the three labels.
		assertArrayEquals(new int[] { 5, 9, 0 }, op.playtimeBins().counts(), "the labels decide the bin count");
		assertEquals(0, op.sessionLengthBins().counts().length);
		// dRates holds seven daily rates: d1 goes to index 0, d7 to index 6, and the rest are 0.
		assertArrayEquals(new double[] { 40, 0, 0, 0, 0, 0, 10 }, op.cohortTable().get(0).dRates());
		// No thresholds are given, so churnRiskInactiveDays takes its default of 7.
		assertEquals(7, op.thresholds().churnRiskInactiveDays());
	}

	@Test
	void rangesAlignToCalendarPeriodsInsideTheDataAndStepBetweenThem() {
		DashboardPayloadModel p = payload();
		AnalyticsRangeState s = new AnalyticsRangeState();
		// dataMin and dataMax come from corpusStart and generatedAt.
		AsmRangeResolver.initializeBounds(s, p);
		assertEquals(at("2025-01-01T00:00:00Z"), s.dataMin());
		assertEquals(at("2025-01-13T12:00:00Z"), s.dataMax());

		// The opening view: the last day, cut at the data's end.
		AsmRangeResolver.alignRangeToMode(s, RangeMode.DAY, s.dataMax());
		assertEquals(at("2025-01-13T00:00:00Z"), s.rangeStart());
		assertEquals(at("2025-01-13T12:00:00Z"), s.rangeEnd());
		assertTrue(AsmRangeResolver.canGoPrevious(s, p));
		assertFalse(AsmRangeResolver.canGoNext(s, p));
		// Stepping back from the cut last day gives the whole previous day, and stepping forward
		// returns to the last day.
		AsmRangeResolver.stepPrevious(s, p);
		assertEquals(at("2025-01-12T00:00:00Z"), s.rangeStart());
		assertEquals(at("2025-01-13T00:00:00Z"), s.rangeEnd());
		AsmRangeResolver.stepNext(s, p);
		assertEquals(at("2025-01-13T00:00:00Z"), s.rangeStart());

		// Weeks start on Monday; the first week is cut at the data's start.
		AsmRangeResolver.alignRangeToMode(s, RangeMode.WEEK, at("2025-01-02T10:00:00Z"));
		assertEquals(at("2025-01-01T00:00:00Z"), s.rangeStart());
		assertEquals(at("2025-01-06T00:00:00Z"), s.rangeEnd());
		// The month that holds the data end begins exactly at the data start, so there is nothing
		// earlier to step to.
		AsmRangeResolver.alignRangeToMode(s, RangeMode.MONTH, s.dataMax());
		assertEquals(at("2025-01-01T00:00:00Z"), s.rangeStart());
		assertFalse(AsmRangeResolver.canGoPrevious(s, p), "no month before the data");

		// With weekly slices, week stepping walks the slices: previous is the older one.
		AsmRangeResolver.alignRangeToMode(s, RangeMode.WEEK, s.dataMax());
		// Index 0 is the newest slice, "this"; stepping previous moves to index 1, "last", and
		// since only two slices survived parsing there is none older.
		AsmRangeResolver.applyWeekSliceAt(s, p, 0);
		AsmRangeResolver.stepPrevious(s, p);
		assertEquals(1, s.weekSliceIndex());
		assertEquals(at("2025-01-06T00:00:00Z"), s.rangeStart());
		assertEquals("last", AsmRangeResolver.resolve(s, p).weekSlice().label());
		assertFalse(AsmRangeResolver.canGoPrevious(s, p));

		// Window keys by mode; a missing window falls back to the last one.
		assertEquals("d1", AsmRangeResolver.windowKey(RangeMode.LIVE));
		assertEquals("d30", AsmRangeResolver.windowKey(RangeMode.MONTH));
		// In week mode the resolver asks for d7, which the payload lacks.
		assertEquals("all", AsmRangeResolver.resolve(s, p).window().key(), "no d7 window in the payload");
		// ALL mode takes no anchor instant; the range covers the whole data, so it cannot step
		// either way.
		AsmRangeResolver.alignRangeToMode(s, RangeMode.ALL, null);
		assertEquals(s.dataMin(), s.rangeStart());
		assertFalse(AsmRangeResolver.canGoPrevious(s, p) || AsmRangeResolver.canGoNext(s, p));
	}

	@Test
	void dailyRowsKpisAndOnlineSamplesAreFilteredToTheRange() {
		OperatorDashboardModel op = payload().operator();
		// The range starts six hours into the first row's day and ends at the start of the last
		// row's day.
		List<DailyPointModel> days = AsmOperatorRangeFilter.filterDailySeries(op.dailySeries(),
				at("2025-01-11T06:00:00Z"), at("2025-01-13T00:00:00Z"), ZoneOffset.UTC);
		assertEquals(List.of("2025-01-11", "2025-01-12"), days.stream().map(DailyPointModel::date).toList(), "the end is exclusive");

		AnalyticsRangeState s = new AnalyticsRangeState();
		s.setMode(RangeMode.WEEK);
		// Week mode computes KPIs from the filtered rows: peak is max(5, 7) = 7, the average of
		// 2.0 and 3.25 is 2.625 shown as 2.6, new players are 3 + 1 = 4, returning players 1 + 4 =
		// 5, and DAU is (6 + 7) / 2 = 6.5.
		KpiModel k = AsmOperatorRangeFilter.kpisForRange(op, s, days);
		assertEquals(7, k.peakOnline24h());
		assertEquals(2.6, k.avgOnline7d(), 1e-9, "mean of 2.0 and 3.25, to one decimal");
		assertEquals(4, k.newPlayers7d());
		assertEquals(5, k.returningPlayers7d());
		assertEquals(6.5, k.dau7dAvg(), 1e-9);
		assertEquals(4, k.currentOnline(), "live values come from the server's KPIs");
		assertEquals(25, k.d1RatePct(), 1e-9);
		s.setMode(RangeMode.ALL);
		// In ALL mode the server's own KPI object is returned unchanged.
		assertSame(op.kpis(), AsmOperatorRangeFilter.kpisForRange(op, s, days));

		// The xs are epoch milliseconds, compared against the range instants.
		ChartSeriesModel online = new ChartSeriesModel(new double[] { 1000, 2000, 3000, 4000 }, new double[] { 1, 2, 3, 4 },
				new String[] { "a", "b", "c", "d" }, null, null, "plot_total_players");
		// The range keeps samples from 2000 up to but not including 4000, so the second and third
		// samples survive with their labels.
		ChartSeriesModel trimmed = AsmChartRangeFilter.filterByInstantRange(online, Instant.ofEpochMilli(2000), Instant.ofEpochMilli(4000));
		assertArrayEquals(new double[] { 2, 3 }, trimmed.ys());
		assertArrayEquals(new String[] { "b", "c" }, trimmed.xLabels());
		// Only the sample at 4000 lies in this range, so the series is returned as it is.
		assertSame(online, AsmChartRangeFilter.filterByInstantRange(online, Instant.ofEpochMilli(4000), Instant.ofEpochMilli(9000)),
				"fewer than two samples keep the whole series");
	}

	@Test
	void metricsAreFormattedForTheDashboard() {
		// A value a hair above 50 prints with no decimals and 33.333 with one; a second argument
		// of 0 gives a dash instead.
		assertEquals("50%", AsmMetricFormatter.formatPercentOrDash(50.0000001, 3));
		assertEquals("33.3%", AsmMetricFormatter.formatPercentOrDash(33.333, 3));
		assertEquals("—", AsmMetricFormatter.formatPercentOrDash(80, 0));
		// Under a minute shows seconds, and under an hour shows minutes and seconds; 3725 seconds
		// is 1h 2m 5s but shows as 1h 2m, and whole hours show alone.
		assertEquals("59s", AsmMetricFormatter.formatDurationSeconds(59));
		assertEquals("2m 5s", AsmMetricFormatter.formatDurationSeconds(125));
		assertEquals("1h 2m", AsmMetricFormatter.formatDurationSeconds(3725));
		assertEquals("2h", AsmMetricFormatter.formatDurationSeconds(7200));
		// shortDim drops the namespace before the colon.
		assertEquals("the_nether", AsmMetricFormatter.shortDim("minecraft:the_nether"));
		assertEquals("Jan 13, 12:00", AsmMetricFormatter.utcLabelForEpochMs(at("2025-01-13T12:00:00Z").toEpochMilli()));

		AnalyticsRangeState s = new AnalyticsRangeState();
		s.setDataBounds(at("2025-01-01T00:00:00Z"), at("2025-01-13T12:00:00Z"));
		s.setRangeStart(at("2025-01-13T00:00:00Z"));
		s.setRangeEnd(at("2025-01-13T12:00:00Z"));
		s.setMode(RangeMode.DAY);
		// A day range shows the time at both ends.
		assertEquals("Jan 13 00:00 → Jan 13 12:00", AsmMetricFormatter.formatDisplayedRange(s));
		s.setMode(RangeMode.WEEK);
		// A week range shows only the dates of its start and end.
		assertEquals("Jan 13 → Jan 13", AsmMetricFormatter.formatDisplayedRange(s));
		s.setMode(RangeMode.MONTH);
		// A month range shows the month and year.
		assertEquals("Jan 2025", AsmMetricFormatter.formatDisplayedRange(s));
		s.setMode(RangeMode.ALL);
		// ALL mode shows the data bounds rather than the range set above.
		assertEquals("Jan 1 → Jan 13", AsmMetricFormatter.formatDisplayedRange(s));
	}
}
