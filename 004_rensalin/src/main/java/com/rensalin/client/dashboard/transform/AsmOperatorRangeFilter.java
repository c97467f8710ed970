/*
 * Limits daily rows to a time range and works out KPIs from the rows that are kept.
 * filterDailySeries turns the range into local dates in the given zone and keeps rows whose ISO
 * date falls inside it. kpisForRange then adds up those rows, but keeps the current-online figure
 * and the return rates from the global KPIs. The ALL range mode, or an empty filtered list,
 * returns the operator's own KPIs unchanged.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AnalyticsRangeState;
import com.rensalin.client.dashboard.AsmDashboardModels;
import com.rensalin.client.dashboard.RangeMode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Client-side KPI aggregation from filtered daily rows. */
public final class AsmOperatorRangeFilter {

	private AsmOperatorRangeFilter() {
	}

	public static List<AsmDashboardModels.DailyPointModel> filterDailySeries(List<AsmDashboardModels.DailyPointModel> series,
			Instant rangeStart, Instant rangeEnd, ZoneId zone) {
		if (series == null || series.isEmpty()) {
			return List.of();
		}
		final LocalDate startDay = LocalDate.ofInstant(rangeStart, zone);
		// The range end is exclusive, so one nanosecond is taken off. That way an end at local
		// midnight does not pull in the next day. An end at or before the start falls back to the
		// start, which gives a single day.
		Instant lastInstant = rangeEnd.minusNanos(1);
		if (lastInstant.isBefore(rangeStart)) {
			lastInstant = rangeStart;
		}
		final LocalDate lastDay = LocalDate.ofInstant(lastInstant, zone);
		final List<AsmDashboardModels.DailyPointModel> out = new ArrayList<>();
		for (AsmDashboardModels.DailyPointModel p : series) {
			if (p.date() == null || p.date().isEmpty()) {
				continue;
			}
			// Dates must be ISO yyyy-MM-dd. Any other form makes LocalDate.parse throw. Rows with
			// a null or empty date are skipped.
			final LocalDate d = LocalDate.parse(p.date());
			if (!d.isBefore(startDay) && !d.isAfter(lastDay)) {
				out.add(p);
			}
		}
		// The result is unmodifiable, like the List.of() returned for empty input.
		return List.copyOf(out);
	}

	public static AsmDashboardModels.KpiModel kpisForRange(AsmDashboardModels.OperatorDashboardModel operator,
			AnalyticsRangeState state, List<AsmDashboardModels.DailyPointModel> filteredDays) {
		if (operator == null) {
			return emptyKpi();
		}
		if (state.mode() == RangeMode.ALL || filteredDays.isEmpty()) {
			// Callers must pass a non-null state and filteredDays, because both are read before
			// any aggregation.
			return operator.kpis();
		}
		double avgSum = 0;
		int peak = 0;
		int newSum = 0;
		int retSum = 0;
		int dauSum = 0;
		for (AsmDashboardModels.DailyPointModel d : filteredDays) {
			avgSum += d.avgOnline();
			// Peak is the highest daily peak. New, returning and DAU are daily sums, and the
			// averages below divide by the day count.
			peak = Math.max(peak, d.peakOnline());
			newSum += d.newPlayers();
			retSum += d.returningPlayers();
			dauSum += d.dau();
		}
		final int n = filteredDays.size();
		// n is at least 1 here, so the zero checks only guard later changes.
		final double avgOnline = n == 0 ? 0 : avgSum / n;
		final double dauAvg = n == 0 ? 0 : (double) dauSum / n;
		final AsmDashboardModels.KpiModel global = operator.kpis();
		// The current online count and the D1, D3 and D7 rates do not depend on range, so they
		// come from the global KPIs.
		return new AsmDashboardModels.KpiModel(
				global.currentOnline(),
				peak,
				round1(avgOnline),
				newSum,
				retSum,
				round1(dauAvg),
				global.d1RatePct(),
				global.d3RatePct(),
				global.d7RatePct());
	}

	private static AsmDashboardModels.KpiModel emptyKpi() {
		return new AsmDashboardModels.KpiModel(0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Rounds to one decimal place, so 12.345 becomes 12.3 and 12.35 becomes 12.4.
	 */
	private static double round1(double v) {
		return Math.round(v * 10d) / 10d;
	}
}
