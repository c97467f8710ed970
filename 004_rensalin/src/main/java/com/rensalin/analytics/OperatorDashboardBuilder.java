/*
 * Builds one Gson JsonObject for an operator dashboard from session starts and ends, online-count
 * samples, first-join instants and per-player UTC session dates. build first folds the sessions
 * into per-player rollups. It then computes metrics for the current rolling window and for the
 * window of the same length just before it. KPIs come from the current window, while deltas,
 * summary lines and alerts compare the two windows. The other sections (daily series, histograms,
 * weekly core-player trend, ISO-week cohort table, churn and activation counts) are derived
 * separately from the same inputs, with every day boundary taken in UTC and no state kept between
 * calls.
 */
package com.rensalin.analytics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Assembles operator dashboard JSON from retained events.
 */
public final class OperatorDashboardBuilder {

	/**
	 * Only static methods are used, so instances are never created.
	 */
	private OperatorDashboardBuilder() {}

	public record SessionStart(String sessionId, String playerUuid, String name, Instant join) {}
	/**
	 * Points back to its start, so attribution to a window or first session uses the join instant,
	 * not the end; non-positive durations are skipped wherever durations are read.
	 */
	public record SessionEnd(SessionStart start, long durationNanos, Instant end) {}
	public record OnlineSample(Instant instant, int online) {}

	/**
	 * Order matters: rollups must exist before period metrics, and both window metrics before
	 * deltas, because the summary and alert builders take the deltas object. Window example with
	 * rollingAverageDays 7: current covers [now-7d, now) and previous covers [now-14d, now-7d),
	 * both half-open.
	 */
	public static JsonObject build(
		Instant now,
		Instant corpusStart,
		List<SessionStart> starts,
		List<SessionEnd> ends,
		List<OnlineSample> samples,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid,
		int currentOnline,
		AnalyticsThresholds thresholds
	) {
		JsonObject root = new JsonObject();
		root.add("thresholds", thresholdsJson(thresholds));
		root.addProperty("privacyMode", thresholds.privacyMode());

		Map<String, PlayerRollup> players = buildPlayerRollups(starts, ends, firstJoinByUuid, sessionDatesByUuid, now);
		int rollingDays = thresholds.rollingAverageDays();
		Instant curStart = now.minus(rollingDays, ChronoUnit.DAYS);
		Instant prevStart = curStart.minus(rollingDays, ChronoUnit.DAYS);
		PeriodMetrics current = periodMetrics(curStart, now, starts, ends, samples, players, firstJoinByUuid, sessionDatesByUuid, thresholds, now);
		PeriodMetrics previous = periodMetrics(prevStart, curStart, starts, ends, samples, players, firstJoinByUuid, sessionDatesByUuid, thresholds, now);

		JsonObject kpis = new JsonObject();
		kpis.addProperty("currentOnline", currentOnline);
		// Uses a fixed 24-hour window regardless of rollingAverageDays, while the KPIs below
		// follow the configured window length despite their 7d names.
		kpis.addProperty("peakOnline24h", peakOnline(samples, now.minus(1, ChronoUnit.DAYS), now));
		kpis.addProperty("avgOnline7d", round1(current.avgOnline));
		kpis.addProperty("newPlayers7d", current.newPlayers);
		kpis.addProperty("returningPlayers7d", current.returningPlayers);
		kpis.addProperty("dau7dAvg", round1(current.dauAvg));
		kpis.addProperty("d1RatePct", current.d1Rate);
		kpis.addProperty("d3RatePct", current.d3Rate);
		kpis.addProperty("d7RatePct", current.d7Rate);
		root.add("kpis", kpis);

		root.add("dailySeries", buildDailySeries(corpusStart, now, starts, ends, samples, players, thresholds));
		root.add("playtimeBins", binObject(PLAYTIME_BIN_LABELS, playtimeBins(players)));
		root.add("sessionLengthBins", binObject(SESSION_BIN_LABELS, sessionLengthBins(ends)));
		root.add("frequencyBins", binObject(FREQ_BIN_LABELS, frequencyBins(players, now.minus(30, ChronoUnit.DAYS))));
		root.add("corePlayerTrend", corePlayerTrend(corpusStart, now, players, thresholds));
		root.add("cohortTable", cohortTable(corpusStart, now, firstJoinByUuid, sessionDatesByUuid));
		root.add("churnRisk", churnRisk(players, thresholds, now));
		root.add("firstSessionVsReturn", firstSessionActivation(players, thresholds));
		JsonObject deltas = buildDeltas(current, previous);
		root.add("deltas", deltas);
		// Summary and alerts receive the same deltas object that was just added to the output, so
		// both are computed from the identical figures shown.
		List<String> summary = OperatorSummaryBuilder.build(current, previous, deltas, players, thresholds);
		root.add("operatorSummary", toStringArray(summary));
		List<AlertItem> alerts = AlertDeltaCalculator.compute(current, previous, deltas, players, thresholds);
		root.add("alerts", alertsJson(alerts));
		return root;
	}

	/** Per-player lifetime aggregates from retained sessions. */
	public record PlayerRollup(
		String uuid,
		String name,
		long totalPlaySec,
		int sessionCount,
		int activeDays30,
		Instant lastActive,
		Instant firstJoin,
		long firstSessionSec,
		boolean returnedD1,
		boolean returnedLater
	) {}

	public record PeriodMetrics(
		double avgOnline,
		int peakOnline,
		int newPlayers,
		int returningPlayers,
		double dauAvg,
		double d1Rate,
		double d3Rate,
		double d7Rate,
		double avgSessionSec,
		int core25h
	) {}

	/**
	 * Starts supply session counts, first-seen names and the latest join; ends supply whole
	 * seconds played, the latest end and the first-session length. Output holds only uuids present
	 * in firstJoinByUuid, so sessions of any other uuid are dropped here.
	 */
	private static Map<String, PlayerRollup> buildPlayerRollups(
		List<SessionStart> starts,
		List<SessionEnd> ends,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid,
		Instant now
	) {
		Map<String, Long> playSec = new HashMap<>();
		Map<String, Integer> sessions = new HashMap<>();
		Map<String, String> names = new HashMap<>();
		Map<String, Instant> lastActive = new HashMap<>();
		Map<String, Long> firstSessionSec = new HashMap<>();

		for (SessionStart s : starts) {
			// A name from a start is kept only if none exists, but the loop over ends overwrites
			// it, so the name on the last ended session processed wins.
			names.putIfAbsent(s.playerUuid(), s.name());
			// Counts starts, so a session with no end still adds to sessionCount.
			sessions.merge(s.playerUuid(), 1, Integer::sum);
			lastActive.merge(s.playerUuid(), s.join(), (a, b) -> a.isAfter(b) ? a : b);
		}
		for (SessionEnd e : ends) {
			// Skipped ends add no playtime and do not update name, lastActive or first-session
			// length.
			if (e.durationNanos() <= 0) continue;
			// Integer division truncates: 1,900,000,000 ns becomes 1 s.
			long sec = e.durationNanos() / 1_000_000_000L;
			playSec.merge(e.start().playerUuid(), sec, Long::sum);
			names.put(e.start().playerUuid(), e.start().name());
			lastActive.merge(e.start().playerUuid(), e.end(), (a, b) -> a.isAfter(b) ? a : b);
			Instant fj = firstJoinByUuid.get(e.start().playerUuid());
			// Requires exact Instant equality with the recorded first join, and the first matching
			// end wins; if that session has no positive end, firstSessionSec stays 0.
			if (fj != null && e.start().join().equals(fj) && !firstSessionSec.containsKey(e.start().playerUuid())) {
				firstSessionSec.put(e.start().playerUuid(), sec);
			}
		}

		// Counts the UTC date of now-30d and every date after it; with today as D, dates D-30
		// through D count, up to 31.
		LocalDate cutoff30 = LocalDate.ofInstant(now.minus(30, ChronoUnit.DAYS), ZoneOffset.UTC);
		Map<String, PlayerRollup> out = new HashMap<>();
		for (String uuid : firstJoinByUuid.keySet()) {
			Set<LocalDate> days = sessionDatesByUuid.getOrDefault(uuid, Set.of());
			int active30 = (int) days.stream().filter(d -> !d.isBefore(cutoff30)).count();
			Instant fj = firstJoinByUuid.get(uuid);
			LocalDate firstDay = LocalDate.ofInstant(fj, ZoneOffset.UTC);
			// Example: first join on day D with sessions on D and D+1 gives returnedD1 true and
			// returnedLater false; only dates after D+1 set returnedLater.
			LocalDate d1 = firstDay.plusDays(1);
			boolean retD1 = days.contains(d1);
			boolean retLater = days.stream().anyMatch(d -> d.isAfter(d1));
			out.put(uuid, new PlayerRollup(
				uuid,
				names.getOrDefault(uuid, "?"),
				playSec.getOrDefault(uuid, 0L),
				sessions.getOrDefault(uuid, 0),
				active30,
				lastActive.getOrDefault(uuid, fj),
				fj,
				firstSessionSec.getOrDefault(uuid, 0L),
				retD1,
				retLater
			));
		}
		return out;
	}

	/**
	 * Sessions are placed in [start, end) by join instant. A player is new if first joined inside
	 * the window, returning if first joined before it; one whose first join is missing or not
	 * before end counts as active but in neither set.
	 */
	private static PeriodMetrics periodMetrics(
		Instant start,
		Instant end,
		List<SessionStart> starts,
		List<SessionEnd> ends,
		List<OnlineSample> samples,
		Map<String, PlayerRollup> players,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid,
		AnalyticsThresholds thresholds,
		Instant now
	) {
		double avg = avgOnline(samples, start, end);
		int peak = peakOnline(samples, start, end);
		Set<String> newInPeriod = new HashSet<>();
		Set<String> returning = new HashSet<>();
		Set<String> activeInPeriod = new HashSet<>();
		Set<String> activePlayerDays = new HashSet<>();
		for (SessionStart s : starts) {
			if (s.join().isBefore(start) || !s.join().isBefore(end)) continue;
			activeInPeriod.add(s.playerUuid());
			// The uuid@date key lets a player count once per UTC day however many sessions they
			// start.
			activePlayerDays.add(s.playerUuid() + "@" + LocalDate.ofInstant(s.join(), ZoneOffset.UTC));
			Instant fj = firstJoinByUuid.get(s.playerUuid());
			if (fj != null && !fj.isBefore(start) && fj.isBefore(end)) {
				newInPeriod.add(s.playerUuid());
			} else if (fj != null && fj.isBefore(start)) {
				returning.add(s.playerUuid());
			}
		}
		// The players active on each UTC day, summed and divided by the whole days between the
		// bounds, floored, with a minimum of 1 to avoid dividing by zero. For example, one player
		// who joins on each of 7 days gives a DAU of 1.0.
		int days = Math.max(1, (int) ChronoUnit.DAYS.between(start, end));
		double dau = activeInPeriod.isEmpty() ? 0 : (double) activePlayerDays.size() / days;
		// Return rates cover only the cohort whose first join falls in this window.
		ReturnRates rates = cohortRates(start, end, firstJoinByUuid, sessionDatesByUuid, now);
		long totalSessionSec = 0;
		int sessionCount = 0;
		for (SessionEnd e : ends) {
			if (e.start().join().isBefore(start) || !e.start().join().isBefore(end)) continue;
			if (e.durationNanos() > 0) {
				totalSessionSec += e.durationNanos() / 1_000_000_000L;
				sessionCount++;
			}
		}
		double avgSession = sessionCount == 0 ? 0 : (double) totalSessionSec / sessionCount;
		int core25 = 0;
		// Uses the second configured core threshold against lifetime totalPlaySec of every rollup,
		// independent of start and end.
		int coreThresholdSec = thresholds.coreHours(1) * 3600;
		for (PlayerRollup p : players.values()) {
			if (p.totalPlaySec() >= coreThresholdSec) core25++;
		}
		return new PeriodMetrics(avg, peak, newInPeriod.size(), returning.size(), dau, rates.d1, rates.d3, rates.d7, avgSession, core25);
	}

	private record ReturnRates(double d1, double d3, double d7) {}

	/**
	 * For n of 1, 3 and 7, a player first joining in [wStart, wEnd) is eligible only when
	 * first-join date plus n is strictly before today's UTC date, so the target day has fully
	 * ended. Example: first join on D, today D+2 makes d1 eligible but not d3. Two returned of
	 * three eligible gives 66.666, rounded to 66.7; zero eligible gives 0.
	 */
	private static ReturnRates cohortRates(
		Instant wStart,
		Instant wEnd,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid,
		Instant now
	) {
		LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
		double[] rates = new double[3];
		int[] idx = {1, 3, 7};
		for (int i = 0; i < idx.length; i++) {
			int n = idx[i];
			int eligible = 0;
			int returned = 0;
			for (var en : firstJoinByUuid.entrySet()) {
				Instant fj = en.getValue();
				if (fj.isBefore(wStart) || !fj.isBefore(wEnd)) continue;
				LocalDate target = LocalDate.ofInstant(fj, ZoneOffset.UTC).plusDays(n);
				if (target.isBefore(today)) {
					eligible++;
					// A player with no recorded dates counts as eligible but not returned.
					Set<LocalDate> days = sessionDatesByUuid.get(en.getKey());
					if (days != null && days.contains(target)) returned++;
				}
			}
			rates[i] = eligible == 0 ? 0 : round1(returned * 100.0 / eligible);
		}
		return new ReturnRates(rates[0], rates[1], rates[2]);
	}

	/**
	 * Plain mean of samples in [start, end), each sample weighted equally regardless of spacing; 0
	 * when none fall inside. Summing into a long keeps many large counts from overflowing an int.
	 */
	private static double avgOnline(List<OnlineSample> samples, Instant start, Instant end) {
		long sum = 0;
		int count = 0;
		for (OnlineSample s : samples) {
			if (s.instant().isBefore(start) || !s.instant().isBefore(end)) continue;
			sum += s.online();
			count++;
		}
		return count == 0 ? 0 : (double) sum / count;
	}

	/**
	 * Returns 0 when no sample falls in [start, end).
	 */
	private static int peakOnline(List<OnlineSample> samples, Instant start, Instant end) {
		int peak = 0;
		for (OnlineSample s : samples) {
			if (s.instant().isBefore(start) || !s.instant().isBefore(end)) continue;
			peak = Math.max(peak, s.online());
		}
		return peak;
	}

	/**
	 * One row per UTC date from corpusStart's date through now's date inclusive, so the last row
	 * covers a partial day.
	 */
	private static JsonArray buildDailySeries(
		Instant corpusStart,
		Instant now,
		List<SessionStart> starts,
		List<SessionEnd> ends,
		List<OnlineSample> samples,
		Map<String, PlayerRollup> players,
		AnalyticsThresholds thresholds
	) {
		JsonArray arr = new JsonArray();
		LocalDate endDay = LocalDate.ofInstant(now, ZoneOffset.UTC);
		LocalDate startDay = LocalDate.ofInstant(corpusStart, ZoneOffset.UTC);
		for (LocalDate d = startDay; !d.isAfter(endDay); d = d.plusDays(1)) {
			Instant dayStart = d.atStartOfDay(ZoneOffset.UTC).toInstant();
			Instant dayEnd = d.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
			JsonObject row = new JsonObject();
			row.addProperty("date", d.toString());
			row.addProperty("avgOnline", round1(avgOnline(samples, dayStart, dayEnd)));
			row.addProperty("peakOnline", peakOnline(samples, dayStart, dayEnd));
			Set<String> newP = new HashSet<>();
			Set<String> retP = new HashSet<>();
			Set<String> dau = new HashSet<>();
			for (SessionStart s : starts) {
				if (s.join().isBefore(dayStart) || !s.join().isBefore(dayEnd)) continue;
				dau.add(s.playerUuid());
				PlayerRollup pr = players.get(s.playerUuid());
				// New means first-join UTC date equals this row's date; anyone else, including a
				// uuid with no rollup, counts as returning.
				if (pr != null && LocalDate.ofInstant(pr.firstJoin(), ZoneOffset.UTC).equals(d)) {
					newP.add(s.playerUuid());
				} else {
					retP.add(s.playerUuid());
				}
			}
			row.addProperty("newPlayers", newP.size());
			row.addProperty("returningPlayers", retP.size());
			row.addProperty("dau", dau.size());
			// Core thresholds come from coreHours(0), (1) and (2) in seconds; counts read lifetime
			// totalPlaySec, not play on this day.
			int c10 = thresholds.coreHours(0) * 3600;
			int c25 = thresholds.coreHours(1) * 3600;
			int c50 = thresholds.coreHours(2) * 3600;
			int n10 = 0;
			int n25 = 0;
			int n50 = 0;
			for (PlayerRollup p : players.values()) {
				if (p.totalPlaySec() >= c10) n10++;
				if (p.totalPlaySec() >= c25) n25++;
				if (p.totalPlaySec() >= c50) n50++;
			}
			row.addProperty("core10h", n10);
			row.addProperty("core25h", n25);
			row.addProperty("core50h", n50);
			arr.add(row);
		}
		return arr;
	}

	/**
	 * Each label pairs with the max at the same index; maxes are inclusive upper bounds in
	 * seconds, with Long.MAX_VALUE as the catch-all last bin.
	 */
	private static final String[] PLAYTIME_BIN_LABELS = {"<10 min", "10-30 min", "30-60 min", "1-3 hr", "3-10 hr", "10-25 hr", "25-50 hr", "50+ hr"};
	private static final long[] PLAYTIME_BIN_MAX_SEC = {600, 1800, 3600, 10800, 36000, 90000, 180000, Long.MAX_VALUE};
	private static final String[] SESSION_BIN_LABELS = {"<5 min", "5-15 min", "15-30 min", "30-60 min", "1-2 hr", "2-4 hr", "4+ hr"};
	private static final long[] SESSION_BIN_MAX_SEC = {300, 900, 1800, 3600, 7200, 14400, Long.MAX_VALUE};
	private static final String[] FREQ_BIN_LABELS = {"1 day", "2-3 days", "4-7 days", "8-14 days", "15+ days"};

	/**
	 * Players with zero playtime still land in the first bin.
	 */
	private static int[] playtimeBins(Map<String, PlayerRollup> players) {
		int[] bins = new int[PLAYTIME_BIN_LABELS.length];
		for (PlayerRollup p : players.values()) {
			bins[binIndex(p.totalPlaySec(), PLAYTIME_BIN_MAX_SEC)]++;
		}
		return bins;
	}

	private static int[] sessionLengthBins(List<SessionEnd> ends) {
		int[] bins = new int[SESSION_BIN_LABELS.length];
		for (SessionEnd e : ends) {
			// Non-positive durations are skipped here, unlike playtime bins where zero is counted.
			if (e.durationNanos() <= 0) continue;
			long sec = e.durationNanos() / 1_000_000_000L;
			bins[binIndex(sec, SESSION_BIN_MAX_SEC)]++;
		}
		return bins;
	}

	/**
	 * Bins by activeDays30 from the rollups; players with no active day in that span are left out.
	 */
	private static int[] frequencyBins(Map<String, PlayerRollup> players, Instant since) {
		int[] bins = new int[FREQ_BIN_LABELS.length];
		for (PlayerRollup p : players.values()) {
			int days = p.activeDays30();
			if (days <= 0) continue;
			if (days == 1) bins[0]++;
			else if (days <= 3) bins[1]++;
			else if (days <= 7) bins[2]++;
			else if (days <= 14) bins[3]++;
			else bins[4]++;
		}
		return bins;
	}

	/**
	 * Returns the first bin whose max is at least the value. Example: 1801 s fails 600 and 1800,
	 * fits 3600, giving index 2; negatives land in bin 0.
	 */
	private static int binIndex(long value, long[] maxes) {
		for (int i = 0; i < maxes.length; i++) {
			if (value <= maxes[i]) return i;
		}
		return maxes.length - 1;
	}

	/**
	 * Labels and counts are written as parallel arrays in the same order.
	 */
	private static JsonObject binObject(String[] labels, int[] counts) {
		JsonObject o = new JsonObject();
		o.add("labels", toStringArray(List.of(labels)));
		JsonArray arr = new JsonArray();
		for (int c : counts) arr.add(c);
		o.add("counts", arr);
		return o;
	}

	/**
	 * Rows step 7 days from corpusStart's UTC date, not aligned to a weekday. Each row counts
	 * players whose first join is before the end of that date, using lifetime playtime, so later
	 * rows include all earlier players.
	 */
	private static JsonArray corePlayerTrend(Instant corpusStart, Instant now, Map<String, PlayerRollup> players, AnalyticsThresholds t) {
		JsonArray arr = new JsonArray();
		int c10 = t.coreHours(0) * 3600;
		int c25 = t.coreHours(1) * 3600;
		int c50 = t.coreHours(2) * 3600;
		LocalDate endDay = LocalDate.ofInstant(now, ZoneOffset.UTC);
		LocalDate startDay = LocalDate.ofInstant(corpusStart, ZoneOffset.UTC);
		for (LocalDate d = startDay; !d.isAfter(endDay); d = d.plusDays(7)) {
			Instant cutoff = d.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
			int n10 = 0;
			int n25 = 0;
			int n50 = 0;
			for (PlayerRollup p : players.values()) {
				if (!p.firstJoin().isBefore(cutoff)) continue;
				if (p.totalPlaySec() >= c10) n10++;
				if (p.totalPlaySec() >= c25) n25++;
				if (p.totalPlaySec() >= c50) n50++;
			}
			JsonObject row = new JsonObject();
			row.addProperty("weekStart", d.toString());
			row.addProperty("core10h", n10);
			row.addProperty("core25h", n25);
			row.addProperty("core50h", n50);
			arr.add(row);
		}
		return arr;
	}

	/**
	 * Groups first joins by ISO week, then for each day n from 1 to 7 reports the share of the
	 * cohort seen on first-join date plus n, counting only players whose target date is strictly
	 * before today's UTC date.
	 */
	private static JsonArray cohortTable(
		Instant corpusStart,
		Instant now,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid
	) {
		JsonArray arr = new JsonArray();
		Map<String, List<String>> byWeek = new HashMap<>();
		for (var en : firstJoinByUuid.entrySet()) {
			LocalDate d = LocalDate.ofInstant(en.getValue(), ZoneOffset.UTC);
			// Week-based year pairs with week-of-week-based-year, so early-January dates can fall
			// in the prior year's week 52 or 53; zero padding, as in week 3 giving W03, makes
			// string sort chronological.
			String week = d.get(WeekFields.ISO.weekBasedYear()) + "-W" + String.format(Locale.ROOT, "%02d", d.get(WeekFields.ISO.weekOfWeekBasedYear()));
			byWeek.computeIfAbsent(week, k -> new ArrayList<>()).add(en.getKey());
		}
		List<String> weeks = new ArrayList<>(byWeek.keySet());
		Collections.sort(weeks);
		LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
		for (String week : weeks) {
			List<String> cohort = byWeek.get(week);
			JsonObject row = new JsonObject();
			row.addProperty("joinWeek", week);
			row.addProperty("cohortSize", cohort.size());
			for (int n = 1; n <= 7; n++) {
				int eligible = 0;
				int returned = 0;
				for (String uuid : cohort) {
					Instant fj = firstJoinByUuid.get(uuid);
					LocalDate target = LocalDate.ofInstant(fj, ZoneOffset.UTC).plusDays(n);
					if (!target.isBefore(today)) continue;
					eligible++;
					Set<LocalDate> days = sessionDatesByUuid.get(uuid);
					if (days != null && days.contains(target)) returned++;
				}
				// A day with no eligible players reports 0 rather than dividing by zero.
				row.addProperty("d" + n + "RatePct", eligible == 0 ? 0 : round1(returned * 100.0 / eligible));
			}
			arr.add(row);
		}
		return arr;
	}

	/**
	 * With N inactive days, recentAbsent counts last activity strictly between now-2N and now-N
	 * days. Example N=7: last active 10 days ago counts, while 3 or 20 days ago does not.
	 * oneAndDone counts players with exactly one start.
	 */
	private static JsonObject churnRisk(Map<String, PlayerRollup> players, AnalyticsThresholds t, Instant now) {
		Instant recentCutoff = now.minus(t.churnRiskInactiveDays(), ChronoUnit.DAYS);
		// The 2L makes the doubling long arithmetic, so a large day count cannot overflow int.
		Instant wasActiveSince = now.minus(t.churnRiskInactiveDays() * 2L, ChronoUnit.DAYS);
		int recentAbsent = 0;
		int oneAndDone = 0;
		int d1Only = 0;
		for (PlayerRollup p : players.values()) {
			if (p.sessionCount() == 1) oneAndDone++;
			if (p.returnedD1() && !p.returnedLater()) d1Only++;
			if (p.lastActive().isBefore(recentCutoff) && p.lastActive().isAfter(wasActiveSince)) recentAbsent++;
		}
		JsonObject o = new JsonObject();
		o.addProperty("recentAbsent", recentAbsent);
		o.addProperty("oneAndDone", oneAndDone);
		o.addProperty("d1OnlyReturn", d1Only);
		return o;
	}

	/**
	 * Players with no matched first session (0 seconds) are skipped. A first session below the
	 * threshold is short; exactly the threshold counts as long, so with 10 minutes 599 s is short
	 * and 600 s long.
	 */
	private static JsonObject firstSessionActivation(Map<String, PlayerRollup> players, AnalyticsThresholds t) {
		long thresholdSec = t.activationSessionMinutes() * 60L;
		int shortNoReturn = 0;
		int shortTotal = 0;
		int longReturned = 0;
		int longTotal = 0;
		for (PlayerRollup p : players.values()) {
			if (p.firstSessionSec() <= 0) continue;
			if (p.firstSessionSec() < thresholdSec) {
				shortTotal++;
				if (!p.returnedD1()) shortNoReturn++;
			} else {
				longTotal++;
				if (p.returnedD1()) longReturned++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("shortSessionNoReturn", shortNoReturn);
		o.addProperty("shortSessionTotal", shortTotal);
		o.addProperty("longSessionReturned", longReturned);
		o.addProperty("longSessionTotal", longTotal);
		o.addProperty("activationThresholdMinutes", t.activationSessionMinutes());
		return o;
	}

	/**
	 * Every entry is a percent change except d1RetentionPp, a percentage-point difference: 40.0
	 * against 35.5 gives 4.5.
	 */
	private static JsonObject buildDeltas(PeriodMetrics cur, PeriodMetrics prev) {
		JsonObject d = new JsonObject();
		d.addProperty("avgOnlinePct", pctChange(prev.avgOnline, cur.avgOnline));
		d.addProperty("peakOnlinePct", pctChange(prev.peakOnline, cur.peakOnline));
		d.addProperty("newPlayersPct", pctChange(prev.newPlayers, cur.newPlayers));
		d.addProperty("d1RetentionPp", round1(cur.d1Rate - prev.d1Rate));
		d.addProperty("corePlayer25hPct", pctChange(prev.core25h, cur.core25h));
		d.addProperty("avgSessionLengthPct", pctChange(prev.avgSessionSec, cur.avgSessionSec));
		return d;
	}

	/**
	 * A zero baseline yields 0 if both are zero and a flat 100 otherwise. Example: prev 4, cur 5
	 * gives 25.0.
	 */
	private static double pctChange(double prev, double cur) {
		if (prev == 0) return cur == 0 ? 0 : 100;
		return round1((cur - prev) * 100.0 / prev);
	}

	/**
	 * Copies the thresholds into the output so the dashboard shows the settings behind each
	 * figure.
	 */
	private static JsonObject thresholdsJson(AnalyticsThresholds t) {
		JsonObject o = new JsonObject();
		JsonArray hours = new JsonArray();
		for (int h : t.corePlayerHours()) hours.add(h);
		o.add("corePlayerHours", hours);
		o.addProperty("churnRiskInactiveDays", t.churnRiskInactiveDays());
		o.addProperty("activationSessionMinutes", t.activationSessionMinutes());
		o.addProperty("rollingAverageDays", t.rollingAverageDays());
		o.addProperty("alertSensitivityPct", t.alertSensitivityPct());
		o.addProperty("rawEventRetentionDays", t.rawEventRetentionDays());
		return o;
	}

	private static JsonArray alertsJson(List<AlertItem> alerts) {
		JsonArray arr = new JsonArray();
		for (AlertItem a : alerts) {
			JsonObject o = new JsonObject();
			o.addProperty("severity", a.severity());
			o.addProperty("metric", a.metric());
			o.addProperty("message", a.message());
			arr.add(o);
		}
		return arr;
	}

	private static JsonArray toStringArray(List<String> lines) {
		JsonArray arr = new JsonArray();
		for (String s : lines) arr.add(s);
		return arr;
	}

	/**
	 * Rounds to one decimal, halves upward: 2.25 becomes floor(23.0)/10 = 2.3, and -1.25 becomes
	 * floor(-12.0)/10 = -1.2.
	 */
	private static double round1(double v) {
		return Mth.floor(v * 10 + 0.5) / 10.0;
	}
}
