/*
 * Builds a JSON analytics rollup from daily newline-delimited JSON event logs. writeRollups reads
 * the dated files inside the lookback and turns each line into a typed EventLine. process then
 * sorts the events by type into session, concurrency, chat and dimension-time lists, pairs session
 * ends with their open starts, and builds per-player first-join and active-day maps. These shared
 * lists feed four windows (d1, d7, d30, all), a chain of weekly slices and an operator dashboard.
 * The helpers never change the lists and filter by half-open [start, end) UTC instant ranges.
 */
package com.rensalin.metrics;

import com.rensalin.analytics.AnalyticsThresholds;
import com.rensalin.analytics.OperatorDashboardBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Reads {@code events-YYYY-MM-DD.ndjson} files from the events directory and writes a JSON rollup
 * with rolling windows (d1 / d7 / d30 / all).
 */
public final class MetricsRollupCalculator {

	/**
	 * Shared pretty-printing serializer used once per rollup to write the finished tree.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Caps on list sizes in the output. */
	private static final int MAX_NAMES = 200;
	/**
	 * Caps the engagement perPlayer array; rows are sorted by playtime before the cut, so the
	 * lightest players are the ones dropped.
	 */
	private static final int MAX_ENGAGEMENT_ROWS = 200;
	/** Distinct players included in {@code dimensionUsage.players} (highest total dim seconds first). */
	private static final int MAX_DIM_USAGE_PLAYERS = 400;
	/**
	 * Hourly slot label in UTC, used by the 24-slot timelines.
	 */
	private static final DateTimeFormatter SLOT_1D = DateTimeFormatter.ofPattern("M/d HH:mm").withZone(ZoneOffset.UTC);
	/**
	 * Daily slot label in UTC; the weekday text comes from the default locale, because no locale
	 * is passed here.
	 */
	private static final DateTimeFormatter SLOT_D = DateTimeFormatter.ofPattern("M/d (EEE)").withZone(ZoneOffset.UTC);

	/**
	 * Holds only static helpers, so no instances are made.
	 */
	private MetricsRollupCalculator() {
	}

	/**
	 * Recomputes windows and writes the JSON file. IO failures propagate to the caller.
	 */
	public static void writeRollups(Path eventsDirectory, Path outputFile, int lookbackDays) throws Exception {
		// Files come back oldest date first, so lines are read in chronological order; session_end
		// pairing in process relies on this.
		List<Path> files = listEventFiles(eventsDirectory, lookbackDays);
		List<EventLine> lines = new ArrayList<>();
		for (Path f : files) {
			// Each whole file is buffered into memory. A malformed line makes JsonParser or
			// getAsJsonObject throw, which aborts the whole rollup.
			try (BufferedReader br = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty()) {
						continue;
					}
					JsonObject o = JsonParser.parseString(line).getAsJsonObject();
					// Lines without a type field are skipped instead of failing.
					if (!o.has("type")) {
						continue;
					}
					lines.add(new EventLine(o.get("type").getAsString(), o));
				}
			}
		}
		// One captured now is shared by every window, slice and the dashboard, so they all agree
		// on the same end instant.
		Instant now = Instant.now();
		Instant corpusStart = corpusStartInstant(files, now, lookbackDays);
		JsonObject out = process(lines, now, corpusStart);
		// Creates the parent directory first so the writer does not fail on a fresh install.
		Files.createDirectories(outputFile.getParent());
		try (BufferedWriter bw = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8)) {
			GSON.toJson(out, bw);
		}
	}

	/**
	 * Finds the inclusive start of the all window. It is midnight UTC of the oldest loaded file's
	 * date, or now minus the lookback (at least one day) when there are no files or the name does
	 * not parse.
	 */
	private static Instant corpusStartInstant(List<Path> files, Instant now, int lookbackDays) {
		if (files.isEmpty()) {
			return now.minus(Math.max(1, lookbackDays), ChronoUnit.DAYS);
		}
		// Files are parsed in chronological filename order (earliest date first).
		String fn = files.get(0).getFileName().toString();
		if (fn.startsWith("events-") && fn.endsWith(".ndjson")) {
			// Takes the date part between the prefix and the suffix. For example,
			// events-2024-03-05.ndjson gives 2024-03-05, which LocalDate.parse reads as ISO.
			String mid = fn.substring("events-".length(), fn.length() - ".ndjson".length());
			try {
				return LocalDate.parse(mid).atStartOfDay(ZoneOffset.UTC).toInstant();
			} catch (Exception ignored) {
				return now.minus(Math.max(1, lookbackDays), ChronoUnit.DAYS);
			}
		}
		return now.minus(Math.max(1, lookbackDays), ChronoUnit.DAYS);
	}

	/**
	 * Builds the expected file name for each UTC day in the lookback, ending today, and keeps only
	 * the files that exist. A directory that is missing yields an empty list.
	 */
	private static List<Path> listEventFiles(Path eventsDirectory, int lookbackDays) throws Exception {
		if (!Files.isDirectory(eventsDirectory)) {
			return List.of();
		}
		LocalDate end = LocalDate.now(ZoneOffset.UTC);
		// The lookback counts today. For lookbackDays = 30, start is today minus 29, giving 30
		// candidate days. A value of 0 or less puts start after end, so the loop runs zero times.
		LocalDate start = end.minusDays(lookbackDays - 1L);
		List<Path> out = new ArrayList<>();
		for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
			// Locale.ROOT and LocalDate.toString give an ISO yyyy-MM-dd name whatever the default
			// locale is.
			String name = String.format(Locale.ROOT, "events-%s.ndjson", d);
			Path p = eventsDirectory.resolve(name);
			if (Files.isRegularFile(p)) {
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * Makes one pass over the events to build typed lists, then derives the per-player maps and
	 * assembles the root object. Every field read in a case must be present, because
	 * JsonObject.get returns null for a missing key and the getter call then fails.
	 */
	private static JsonObject process(List<EventLine> lines, Instant now, Instant corpusStart) {
		// Sessions that have started but not yet been matched to an end, keyed by sessionId. A
		// repeated session_start with the same id replaces the earlier open entry, but both stay
		// in allStarts.
		Map<String, StartRecord> openById = new HashMap<>();
		List<StartRecord> allStarts = new ArrayList<>();
		List<EndRecord> allEnds = new ArrayList<>();
		List<ConPoint> conPoints = new ArrayList<>();
		List<SampleRec> samples = new ArrayList<>();
		List<ChatEvent> chatEvents = new ArrayList<>();
		List<DimTimeFrag> dimFrags = new ArrayList<>();

		for (EventLine e : lines) {
			// The continue inside an arrow case moves on to the next event in the for loop.
			// Unknown types fall through to the empty default.
			switch (e.type) {
				case "session_start" -> {
					JsonObject o = e.o;
					String sid = o.get("sessionId").getAsString();
					StartRecord s = new StartRecord(sid, o.get("playerUuid").getAsString(),
						o.get("playerName").getAsString(), Instant.parse(o.get("joinInstant").getAsString()),
						o.get("joinTimeConcurrencyPeers").getAsInt());
					allStarts.add(s);
					openById.put(sid, s);
				}
				case "session_end" -> {
					JsonObject o = e.o;
					String sid = o.get("sessionId").getAsString();
					long dur = o.get("durationNanos").getAsLong();
					// remove both pairs the end and keeps a second end for the same id from
					// pairing again. An end whose start was not loaded, for example from a file
					// outside the lookback, is dropped.
					StartRecord s = openById.remove(sid);
					if (s == null) {
						continue;
					}
					// A primitive leaveInstant is used when present. Otherwise the end is the join
					// plus the duration, with a negative duration clamped to 0, so the end is
					// never before the join.
					Instant end = o.has("leaveInstant") && o.get("leaveInstant").isJsonPrimitive()
						? Instant.parse(o.get("leaveInstant").getAsString())
						: s.join.plusNanos(Math.max(0, dur));
					allEnds.add(new EndRecord(s, dur, end));
				}
				case "concurrency_sample" -> {
					JsonObject o = e.o;
					Instant ins = Instant.parse(o.get("instant").getAsString());
					int online = o.get("onlineTotal").getAsInt();
					// Each concurrency sample is stored twice: as a bare ConPoint for online
					// counts and as a SampleRec that also keeps the per-dimension counts.
					conPoints.add(new ConPoint(ins, online));
					Map<String, Integer> dims = new HashMap<>();
					// The per-dimension map stays empty when the field is absent or not an object,
					// and later dimension charts skip such samples.
					if (o.has("perDimension") && o.get("perDimension").isJsonObject()) {
						for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("perDimension").entrySet()) {
							dims.put(en.getKey(), en.getValue().getAsInt());
						}
					}
					samples.add(new SampleRec(ins, online, dims));
				}
				case "chat_message_meta" -> {
					JsonObject o = e.o;
					chatEvents.add(new ChatEvent(Instant.parse(o.get("instant").getAsString()),
						o.get("playerUuid").getAsString()));
				}
				case "dimension_time" -> {
					JsonObject o = e.o;
					dimFrags.add(new DimTimeFrag(o.get("playerUuid").getAsString(), o.get("playerName").getAsString(),
						o.get("dimension").getAsString(), o.get("durationNanos").getAsLong(),
						Instant.parse(o.get("segmentStart").getAsString()),
						Instant.parse(o.get("segmentEnd").getAsString())));
				}
				default -> {
				}
			}
		}

		// Starts with no matching end in the loaded data. Timelines treat them as still online up
		// to now.
		List<StartRecord> stillOpen = new ArrayList<>(openById.values());

		// Lifetime first-join + per-player session-days, used for D1..D7 return retention.
		// First-ever join per UUID across the full corpus (used to identify "new" players by date).
		Map<String, Instant> firstJoinByUuid = new HashMap<>();
		// Per-player UTC session days (for "did player X come back on day Y?").
		Map<String, Set<LocalDate>> sessionDatesByUuid = new HashMap<>();
		// These maps cover only the loaded files, so first join means the earliest join seen
		// inside the lookback. Several sessions on one UTC day collapse into one entry in the date
		// set.
		for (StartRecord st : allStarts) {
			Instant prev = firstJoinByUuid.get(st.playerUuid);
			if (prev == null || st.join.isBefore(prev)) {
				firstJoinByUuid.put(st.playerUuid, st.join);
			}
			sessionDatesByUuid
				.computeIfAbsent(st.playerUuid, k -> new HashSet<>())
				.add(LocalDate.ofInstant(st.join, ZoneOffset.UTC));
		}

		JsonObject root = new JsonObject();
		// Top-level metadata written before the windows. The dashboard reads the same now and
		// corpusStart used here.
		root.addProperty("schemaVersion", 5);
		root.addProperty("generatedAt", now.toString());
		root.addProperty("timezonePolicy", "UTC");
		root.addProperty("corpusStart", corpusStart.toString());
		JsonObject w = new JsonObject();
		// The d1, d7 and d30 windows are fixed spans back from now. all starts at corpusStart, so
		// its timeline kind depends on how much data was loaded.
		addWindow(w, "d1", now.minus(1, ChronoUnit.DAYS), now, allStarts, allEnds, conPoints, samples, chatEvents, stillOpen,
			dimFrags, firstJoinByUuid, sessionDatesByUuid);
		addWindow(w, "d7", now.minus(7, ChronoUnit.DAYS), now, allStarts, allEnds, conPoints, samples, chatEvents, stillOpen,
			dimFrags, firstJoinByUuid, sessionDatesByUuid);
		addWindow(w, "d30", now.minus(30, ChronoUnit.DAYS), now, allStarts, allEnds, conPoints, samples, chatEvents, stillOpen,
			dimFrags, firstJoinByUuid, sessionDatesByUuid);
		addWindow(w, "all", corpusStart, now, allStarts, allEnds, conPoints, samples, chatEvents, stillOpen, dimFrags,
			firstJoinByUuid, sessionDatesByUuid);
		root.add("windows", w);
		root.add(
			"weeklyActivity",
			buildWeeklyActivitySlices(corpusStart, now, allStarts, samples, conPoints, firstJoinByUuid, sessionDatesByUuid));
		// The most recent concurrency sample in read order gives the current online count, or 0
		// when there are none.
		int currentOnline = conPoints.isEmpty() ? 0 : conPoints.get(conPoints.size() - 1).online;
		root.add(
			"operatorDashboard",
			OperatorDashboardBuilder.build(
				now,
				corpusStart,
				toOperatorStarts(allStarts),
				toOperatorEnds(allEnds),
				toOperatorSamples(conPoints),
				firstJoinByUuid,
				sessionDatesByUuid,
				currentOnline,
				AnalyticsThresholds.fromConfig()));
		return root;
	}

	/** 1 = 24 even slots across the window, 2 = last 7 UTC days, 3 = last 30 UTC days. */
	private static int timelineKind(Instant wStart, Instant now) {
		// DAYS.between truncates, and the result is floored at 1. So d1 gives 1 and kind 1, d7
		// gives 7 and kind 2, d30 gives kind 3, and an all window over 47 hours counts as 1 day
		// and kind 1.
		long days = Math.max(1, ChronoUnit.DAYS.between(wStart, now));
		if (days <= 2) {
			return 1;
		}
		if (days <= 14) {
			return 2;
		}
		return 3;
	}

	private static void addWindow(JsonObject windows, String key, Instant wStart, Instant now,
		List<StartRecord> allStarts, List<EndRecord> allEnds, List<ConPoint> conPoints, List<SampleRec> samples,
		List<ChatEvent> chatEvents, List<StartRecord> stillOpen, List<DimTimeFrag> dimFrags,
		Map<String, Instant> firstJoinByUuid, Map<String, Set<LocalDate>> sessionDatesByUuid) {
		// Builds the window body first, then attaches return metrics computed against the same
		// range.
		JsonObject win = buildWindowAt(wStart, now, timelineKind(wStart, now), allStarts, allEnds, conPoints, samples,
			chatEvents, stillOpen, dimFrags);
		win.add("returnMetrics", buildReturnMetrics(wStart, now, firstJoinByUuid, sessionDatesByUuid));
		windows.add(key, win);
	}

	/**
	 * Return-in-N analytics for players whose <em>first-ever</em> join falls inside
	 * [{@code wStart}, {@code now}). For each Dn (n=1..7), eligible = cohort members whose
	 * (firstJoinDate + n) UTC calendar day is fully before {@code now}'s UTC day; the
	 * percentage of those who actually had a session that day is the retention rate.
	 */
	private static JsonObject buildReturnMetrics(
		Instant wStart,
		Instant now,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid) {
		// Eligibility is judged against the UTC day of the given end instant. In weekly slices
		// that is the slice end, not the real current time.
		LocalDate todayUtc = LocalDate.ofInstant(now, ZoneOffset.UTC);
		JsonObject root = new JsonObject();

		List<String> cohort = new ArrayList<>();
		for (Map.Entry<String, Instant> en : firstJoinByUuid.entrySet()) {
			Instant fj = en.getValue();
			// The cohort keeps only players whose first join lies in [wStart, now).
			if (fj.isBefore(wStart) || !fj.isBefore(now)) {
				continue;
			}
			cohort.add(en.getKey());
		}
		root.addProperty("cohortNewPlayers", cohort.size());
		root.addProperty(
			"definition",
			"New player = first-ever session joins in window. Dn = had a session_start on UTC calendar day (firstLocalDate + n). Only counts cohort members whose Dn day is fully before rollup day (UTC).");

		JsonObject byDay = new JsonObject();
		// Example: a first join on a Monday with todayUtc Thursday makes d1 (Tuesday) and d2
		// (Wednesday) eligible, while d3 lands on Thursday and is skipped. A player counts as
		// returned when their date set holds that exact day.
		for (int n = 1; n <= 7; n++) {
			int eligible = 0;
			int returned = 0;
			String dKey = "d" + n;
			for (String uuid : cohort) {
				Instant fj = firstJoinByUuid.get(uuid);
				LocalDate firstDay = LocalDate.ofInstant(fj, ZoneOffset.UTC);
				LocalDate targetDay = firstDay.plusDays(n);
				if (!targetDay.isBefore(todayUtc)) {
					continue;
				}
				eligible++;
				Set<LocalDate> days = sessionDatesByUuid.get(uuid);
				if (days != null && days.contains(targetDay)) {
					returned++;
				}
			}
			JsonObject d = new JsonObject();
			d.addProperty("eligible", eligible);
			d.addProperty("returned", returned);
			// ratePct is 0.0 when nobody is eligible, to avoid dividing by zero.
			d.addProperty("ratePct", eligible == 0 ? 0.0 : round1(returned * 100.0 / eligible));
			byDay.add(dKey, d);
		}
		root.add("byDay", byDay);
		return root;
	}

	/**
	 * Rolling 7-day activity slices ending at {@code now}, stepping back in 7-day chunks until the next
	 * window would start before {@code corpusStart} (shortest tail uses a partial span until corpus start).
	 * Each element includes join histograms, average-online histograms and a return-in-N block.
	 */
	private static JsonArray buildWeeklyActivitySlices(
		Instant corpusStart,
		Instant now,
		List<StartRecord> allStarts,
		List<SampleRec> samples,
		List<ConPoint> conPoints,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid) {
		// Slices are added newest first. An empty array results when now is not after corpusStart.
		JsonArray arr = new JsonArray();
		if (!now.isAfter(corpusStart)) {
			return arr;
		}
		Instant weekEndExclusive = now;
		int guard = 0;
		// guard caps the loop at 520 slices. Example: with corpusStart 17 days before now, the
		// slices are [now-7d, now), [now-14d, now-7d) and a 3-day tail [corpusStart, now-14d), and
		// the loop then stops.
		while (guard < 520 && weekEndExclusive.isAfter(corpusStart)) {
			Instant weekStart = weekEndExclusive.minus(7, ChronoUnit.DAYS);
			// The last slice is clipped to corpusStart, so it can be shorter than seven days.
			if (weekStart.isBefore(corpusStart)) {
				weekStart = corpusStart;
			}
			// Stops before emitting an empty or inverted range.
			if (!weekEndExclusive.isAfter(weekStart)) {
				break;
			}
			arr.add(
				buildActivityPatternSlice(
					weekStart,
					weekEndExclusive,
					allStarts,
					samples,
					conPoints,
					firstJoinByUuid,
					sessionDatesByUuid));
			// Reaching corpusStart means this was the clipped tail, so no earlier slice exists.
			if (weekStart.equals(corpusStart)) {
				break;
			}
			weekEndExclusive = weekStart;
			guard++;
		}
		return arr;
	}

	private static JsonObject buildActivityPatternSlice(
		Instant wStart,
		Instant wEndExclusive,
		List<StartRecord> allStarts,
		List<SampleRec> samples,
		List<ConPoint> conPoints,
		Map<String, Instant> firstJoinByUuid,
		Map<String, Set<LocalDate>> sessionDatesByUuid) {
		// Each slice gets its own hour-of-day and day-of-week join counts and average-online
		// arrays, plus return metrics whose cohort is players first seen in the slice.
		int[] joinsHod = new int[24];
		int[] joinsDow = new int[7];
		accumulateJoinPatterns(wStart, wEndExclusive, allStarts, joinsHod, joinsDow);
		JsonObject o = new JsonObject();
		o.addProperty("rangeStartInclusive", wStart.toString());
		o.addProperty("rangeEndExclusive", wEndExclusive.toString());
		o.addProperty("label", formatWeekSliceLabel(wStart, wEndExclusive));
		o.add("joinsByHourOfDay", toJsonArray(joinsHod));
		o.add("joinsByDayOfWeek", toJsonArray(joinsDow));
		o.add("avgOnlineByHourOfDay", buildAvgByHod(wStart, wEndExclusive, samples, conPoints));
		o.add("avgOnlineByDayOfWeek", buildAvgByDow(wStart, wEndExclusive, samples, conPoints));
		o.add(
			"returnMetrics",
			buildReturnMetrics(wStart, wEndExclusive, firstJoinByUuid, sessionDatesByUuid));
		return o;
	}

	private static void accumulateJoinPatterns(
		Instant wStart,
		Instant wEndExclusive,
		List<StartRecord> allStarts,
		int[] joinsHod,
		int[] joinsDow) {
		for (StartRecord st : allStarts) {
			if (st.join.isBefore(wStart) || !st.join.isBefore(wEndExclusive)) {
				continue;
			}
			ZonedDateTime z = st.join.atZone(ZoneOffset.UTC);
			int h = z.getHour();
			// getValue gives Monday=1 through Sunday=7. Taking it modulo 7 maps Sunday to 0 and
			// Monday to 1 through Saturday to 6, so index 0 is Sunday.
			int dow = z.getDayOfWeek().getValue() % 7;
			joinsHod[h]++;
			joinsDow[dow]++;
		}
	}

	private static String formatWeekSliceLabel(Instant wStart, Instant wEndExclusive) {
		LocalDate ds = LocalDate.ofInstant(wStart, ZoneOffset.UTC);
		// Stepping back 1 ms from the exclusive end shows the last covered day. An end at midnight
		// UTC then labels the previous date.
		LocalDate de = LocalDate.ofInstant(wEndExclusive.minusMillis(1), ZoneOffset.UTC);
		String a = ds.format(DateTimeFormatter.ofPattern("MMM d", Locale.ROOT));
		String b = de.format(DateTimeFormatter.ofPattern("MMM d", Locale.ROOT));
		int y1 = ds.getYear();
		int y2 = de.getYear();
		// A single year is shown unless the slice crosses a year boundary. In that case both years
		// are joined with an en dash.
		String years = (y1 == y2) ? String.valueOf(y2) : (y1 + "\u2013" + y2);
		return a + "\u2013" + b + ", " + years + " (UTC)";
	}

	/**
	 * One parsed line: its type string and the full JSON object for the switch in process to read.
	 */
	private record EventLine(String type, JsonObject o) {
	}

	/**
	 * A session_start event. joinPeers is parsed but not used in this class's output.
	 */
	private record StartRecord(String sessionId, String playerUuid, String name, Instant join, int joinPeers) {
	}

	/**
	 * A paired session end. end is the leave instant or the derived join plus duration.
	 */
	private record EndRecord(StartRecord s, long durationNanos, Instant end) {
	}

	/**
	 * The online total from one concurrency sample.
	 */
	private record ConPoint(Instant instant, int online) {
	}

	/**
	 * The same sample with per-dimension counts. The map is empty when the event had none.
	 */
	private record SampleRec(Instant instant, int online, Map<String, Integer> perDimension) {
	}

	/**
	 * Time a player spent in one dimension, with the segment bounds used to prorate it across
	 * windows.
	 */
	private record DimTimeFrag(String playerUuid, String playerName, String dimension, long durationNanos,
		Instant segmentStart, Instant segmentEnd) {
	}

	/**
	 * Chat metadata; only the time and the player are kept.
	 */
	private record ChatEvent(Instant instant, String playerUuid) {
	}

	/**
	 * Assembles a window's join histograms, name drill-downs, engagement stats, concurrency
	 * timeline and dashboard charts. Every membership test is by join or event instant in [wStart,
	 * now).
	 */
	private static JsonObject buildWindowAt(Instant wStart, Instant now, int timelineKind, List<StartRecord> allStarts,
		List<EndRecord> allEnds, List<ConPoint> conPoints, List<SampleRec> samples, List<ChatEvent> chatEvents,
		List<StartRecord> stillOpen, List<DimTimeFrag> dimFrags) {
		int[] joinsHod = new int[24];
		int[] joinsDow = new int[7];
		// One insertion-ordered name set per hour or weekday, so drill-down lists keep first-join
		// order and each name appears once.
		List<Set<String>> namesByHod = new ArrayList<>();
		List<Set<String>> namesByDow = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			namesByHod.add(new LinkedHashSet<>());
		}
		for (int d = 0; d < 7; d++) {
			namesByDow.add(new LinkedHashSet<>());
		}
		int sessionStarts = 0;
		Set<String> uniqueStarters = new LinkedHashSet<>();
		for (StartRecord s : allStarts) {
			if (s.join.isBefore(wStart) || !s.join.isBefore(now)) {
				continue;
			}
			sessionStarts++;
			uniqueStarters.add(s.playerUuid);
			ZonedDateTime z = s.join.atZone(ZoneOffset.UTC);
			int h = z.getHour();
			int dow = z.getDayOfWeek().getValue() % 7;
			joinsHod[h]++;
			joinsDow[dow]++;
			addCapped(namesByHod.get(h), s.name);
			addCapped(namesByDow.get(dow), s.name);
		}

		List<Long> endedDurs = new ArrayList<>();
		for (EndRecord e : allEnds) {
			// Only sessions that joined inside the window and have a positive duration feed the
			// length stats. A session that joined before wStart is excluded even if it ended
			// inside.
			if (e.s.join.isBefore(wStart) || !e.s.join.isBefore(now) || e.durationNanos <= 0) {
				continue;
			}
			endedDurs.add(e.durationNanos);
		}
		// quantileNanos needs ascending order.
		Collections.sort(endedDurs);
		long med = quantileNanos(endedDurs, 0.5);
		long p95 = quantileNanos(endedDurs, 0.95);
		long avg;
		if (endedDurs.isEmpty()) {
			avg = 0;
		} else {
			long t = 0;
			for (Long d : endedDurs) {
				t += d;
			}
			// The average uses integer nanosecond division. The sum is a long, so it holds roughly
			// 292 years of total playtime before overflow.
			avg = t / endedDurs.size();
		}

		Map<String, PStats> byUuid = new HashMap<>();
		for (String uid : uniqueStarters) {
			// Starters are seeded with an empty name. The next loop fills in the name from their
			// last start in list order.
			byUuid.put(uid, new PStats(""));
		}
		for (StartRecord s : allStarts) {
			if (s.join.isBefore(wStart) || !s.join.isBefore(now)) {
				continue;
			}
			PStats p = byUuid.get(s.playerUuid);
			if (p != null) {
				p.sessionStarts++;
				p.name = s.name;
			}
		}
		// Playtime and ended counts follow the same rule as the length stats: joined in window
		// with a positive duration.
		for (EndRecord e : allEnds) {
			if (e.s.join.isBefore(wStart) || !e.s.join.isBefore(now) || e.durationNanos <= 0) {
				continue;
			}
			PStats p = byUuid.get(e.s.playerUuid);
			if (p == null) {
				p = new PStats(e.s.name);
				byUuid.put(e.s.playerUuid, p);
			} else {
				p.name = e.s.name;
			}
			p.playtimeNanos += e.durationNanos;
			p.endedInWindow++;
		}
		for (ChatEvent c : chatEvents) {
			if (c.instant.isBefore(wStart) || !c.instant.isBefore(now)) {
				continue;
			}
			// Chatters who did not start a session in the window still get a row. Their empty name
			// is shown as ? below.
			PStats p = byUuid.computeIfAbsent(c.playerUuid, k -> new PStats(""));
			p.chatCount++;
		}

		int totalChats = 0;
		for (ChatEvent c : chatEvents) {
			if (!c.instant.isBefore(wStart) && c.instant.isBefore(now)) {
				totalChats++;
			}
		}

		int unique = uniqueStarters.size();
		// Example: 10 starts by 4 unique players gives 2.5. The value is written unrounded.
		double sPer = (unique == 0) ? 0.0 : (double) sessionStarts / unique;
		JsonArray perPlayer = new JsonArray();
		List<PStats> rowList = new ArrayList<>();
		for (Map.Entry<String, PStats> e : byUuid.entrySet()) {
			PStats ps = e.getValue();
			// Players with no starts, playtime or chat in the window are left out of the rows.
			if (ps.sessionStarts == 0 && ps.playtimeNanos == 0 && ps.chatCount == 0) {
				continue;
			}
			ps.uuid = e.getKey();
			rowList.add(ps);
		}
		// reversed applies only to the playtime comparator, so rows are ordered by playtime
		// descending, then by session starts descending through the negated key.
		rowList.sort(Comparator.comparingLong((PStats a) -> a.playtimeNanos).reversed()
			.thenComparingInt((PStats a) -> -a.sessionStarts));
		for (int i = 0; i < Math.min(rowList.size(), MAX_ENGAGEMENT_ROWS); i++) {
			PStats s = rowList.get(i);
			JsonObject r = new JsonObject();
			r.addProperty("name", s.name.isEmpty() ? "?" : s.name);
			r.addProperty("uuid", s.uuid);
			r.addProperty("sessionStarts", s.sessionStarts);
			// Seconds are truncated, so a session under one second shows 0.
			r.addProperty("playtimeSeconds", s.playtimeNanos / 1_000_000_000L);
			r.addProperty("endedSessions", s.endedInWindow);
			r.addProperty("chatMessages", s.chatCount);
			perPlayer.add(r);
		}

		JsonObject eng = new JsonObject();
		eng.addProperty("uniquePlayers", unique);
		eng.addProperty("sessionStarts", sessionStarts);
		eng.addProperty("endedSessions", endedDurs.size());
		eng.addProperty("avgSessionLengthSeconds", avg / 1_000_000_000L);
		eng.addProperty("medianSessionLengthSeconds", med / 1_000_000_000L);
		eng.addProperty("p95SessionLengthSeconds", p95 / 1_000_000_000L);
		eng.addProperty("chatMessages", totalChats);
		eng.addProperty("avgSessionsPerPlayer", sPer);
		eng.add("perPlayer", perPlayer);

		// The timeline looks at overlap, not join time, so sessions that began before wStart can
		// still list names in early slots.
		JsonArray slots = buildTimeline(wStart, now, timelineKind, conPoints, allEnds, stillOpen);

		JsonObject o = new JsonObject();
		o.add("joinsByHourOfDay", toJsonArray(joinsHod));
		o.add("joinsByDayOfWeek", toJsonArray(joinsDow));
		o.add("drillJoinHourUtc", toDrillMap(namesByHod));
		o.add("drillJoinDayIndexSun0", toDrillMap(namesByDow));
		o.add("concurrentTimeline", slots);
		o.add("engagement", eng);
		addDashboardCharts(o, wStart, now, timelineKind, conPoints, samples, dimFrags);
		return o;
	}

	private static void addDashboardCharts(JsonObject o, Instant wStart, Instant now, int timelineKind,
		List<ConPoint> conPoints, List<SampleRec> samples, List<DimTimeFrag> dimFrags) {
		o.add("playersOnlineSeries", buildPlayersOnlineSeries(wStart, now, conPoints));
		o.add("avgOnlineByDayOfWeek", buildAvgByDow(wStart, now, samples, conPoints));
		o.add("avgOnlineByHourOfDay", buildAvgByHod(wStart, now, samples, conPoints));
		o.add("avgPlayersByDimension", buildDimAvgs(wStart, now, samples));
		o.add("dimensionUtilizationSeries", buildDimUtilSeries(wStart, now, timelineKind, samples));
		o.add("dimensionUsage", buildDimensionUsage(wStart, now, dimFrags));
	}

	/**
	 * Splits the window into 64 equal time buckets and averages the online count in each. Example:
	 * for d1 the span is 86,400,000 ms, and a sample 3 hours in lands in bucket 10,800,000 × 64 /
	 * 86,400,000 = 8.
	 */
	private static JsonObject buildPlayersOnlineSeries(Instant wStart, Instant now, List<ConPoint> conPoints) {
		final int buckets = 64;
		double[] sum = new double[buckets];
		int[] cnt = new int[buckets];
		long w0 = wStart.toEpochMilli();
		long w1 = now.toEpochMilli();
		long span = Math.max(1, w1 - w0);
		for (ConPoint p : conPoints) {
			if (p.instant.isBefore(wStart) || !p.instant.isBefore(now)) {
				continue;
			}
			int i = (int) (((p.instant.toEpochMilli() - w0) * (long) buckets) / span);
			// Clamping keeps rounding at the edges inside 0 to 63.
			i = Mth.clamp(i, 0, buckets - 1);
			sum[i] += p.online;
			cnt[i]++;
		}
		JsonArray xs = new JsonArray();
		JsonArray ys = new JsonArray();
		for (int i = 0; i < buckets; i++) {
			// x values are bucket midpoints in epoch milliseconds, held as doubles. Empty buckets
			// report 0.0 rather than being left out.
			xs.add(w0 + (i + 0.5) * (double) span / (double) buckets);
			ys.add(cnt[i] == 0 ? 0.0 : round1(sum[i] / cnt[i]));
		}
		JsonObject out = new JsonObject();
		out.add("xs", xs);
		out.add("ys", ys);
		return out;
	}

	private static JsonArray buildAvgByDow(Instant wStart, Instant wEndExclusive, List<SampleRec> samples,
		List<ConPoint> conPoints) {
		double[] sum = new double[7];
		int[] cnt = new int[7];
		// samples is chosen whenever any SampleRec exists, otherwise conPoints. process fills both
		// lists from the same concurrency events.
		if (!samples.isEmpty()) {
			for (SampleRec s : samples) {
				if (s.instant.isBefore(wStart) || !s.instant.isBefore(wEndExclusive)) {
					continue;
				}
				// The Sunday=0 indexing matches joinsByDayOfWeek.
				int dow = s.instant.atZone(ZoneOffset.UTC).getDayOfWeek().getValue() % 7;
				sum[dow] += s.online;
				cnt[dow]++;
			}
		} else {
			for (ConPoint p : conPoints) {
				if (p.instant.isBefore(wStart) || !p.instant.isBefore(wEndExclusive)) {
					continue;
				}
				int dow = p.instant.atZone(ZoneOffset.UTC).getDayOfWeek().getValue() % 7;
				sum[dow] += p.online;
				cnt[dow]++;
			}
		}
		JsonArray arr = new JsonArray();
		for (int d = 0; d < 7; d++) {
			arr.add(cnt[d] == 0 ? 0.0 : round1(sum[d] / cnt[d]));
		}
		return arr;
	}

	private static JsonArray buildAvgByHod(Instant wStart, Instant wEndExclusive, List<SampleRec> samples,
		List<ConPoint> conPoints) {
		double[] sum = new double[24];
		int[] cnt = new int[24];
		if (!samples.isEmpty()) {
			for (SampleRec s : samples) {
				if (s.instant.isBefore(wStart) || !s.instant.isBefore(wEndExclusive)) {
					continue;
				}
				int hod = s.instant.atZone(ZoneOffset.UTC).getHour();
				sum[hod] += s.online;
				cnt[hod]++;
			}
		} else {
			for (ConPoint p : conPoints) {
				if (p.instant.isBefore(wStart) || !p.instant.isBefore(wEndExclusive)) {
					continue;
				}
				int hod = p.instant.atZone(ZoneOffset.UTC).getHour();
				sum[hod] += p.online;
				cnt[hod]++;
			}
		}
		JsonArray arr = new JsonArray();
		for (int h = 0; h < 24; h++) {
			arr.add(cnt[h] == 0 ? 0.0 : round1(sum[h] / cnt[h]));
		}
		return arr;
	}

	/**
	 * Averages each dimension over only the samples that report it, not over all samples. Example:
	 * counts 2 and 4 in two samples give 3.0, whatever other samples exist. Rows are ordered by
	 * that average, highest first.
	 */
	private static JsonArray buildDimAvgs(Instant wStart, Instant now, List<SampleRec> samples) {
		Map<String, double[]> acc = new HashMap<>();
		for (SampleRec s : samples) {
			if (s.perDimension.isEmpty() || s.instant.isBefore(wStart) || !s.instant.isBefore(now)) {
				continue;
			}
			for (Map.Entry<String, Integer> e : s.perDimension.entrySet()) {
				acc.computeIfAbsent(e.getKey(), k -> new double[2]);
				acc.get(e.getKey())[0] += e.getValue();
				acc.get(e.getKey())[1] += 1.0;
			}
		}
		List<Map.Entry<String, double[]>> list = new ArrayList<>(acc.entrySet());
		// The 1e-9 floor protects the division, though each entry's count is at least 1 once
		// created.
		list.sort(Comparator.comparingDouble(e -> -(e.getValue()[0] / Math.max(1e-9, e.getValue()[1]))));
		JsonArray out = new JsonArray();
		for (Map.Entry<String, double[]> e : list) {
			double avg = e.getValue()[1] <= 0 ? 0.0 : e.getValue()[0] / e.getValue()[1];
			JsonObject row = new JsonObject();
			row.addProperty("dimension", e.getKey());
			row.addProperty("avgPlayers", round1(avg));
			out.add(row);
		}
		return out;
	}

	private static JsonObject buildDimUtilSeries(Instant wStart, Instant now, int timelineKind, List<SampleRec> samples) {
		JsonObject root = new JsonObject();
		JsonArray labels = new JsonArray();
		JsonArray slotObjects = new JsonArray();
		// With no per-dimension data anywhere in the loaded samples, the result has empty labels,
		// series and slots. allMatch on an empty list is also true.
		if (samples.stream().allMatch(s -> s.perDimension.isEmpty())) {
			root.add("labels", labels);
			root.add("series", new JsonArray());
			root.add("slots", slotObjects);
			return root;
		}
		Map<String, double[]> dimSlotSums = new HashMap<>();
		Map<String, int[]> dimSlotCounts = new HashMap<>();
		int slotCount = 0;
		// The slot layout copies buildTimeline for each kind, so both charts line up.
		if (timelineKind == 1) {
			long rangeMs = Math.max(1, now.toEpochMilli() - wStart.toEpochMilli());
			// The last slot ends at now and absorbs the remainder of the division. Example: a
			// range of 86,400,001 ms gives a step of 3,600,000, and the last slot is 1 ms longer.
			long step = rangeMs / 24L;
			slotCount = 24;
			for (int i = 0; i < 24; i++) {
				long slotS = wStart.toEpochMilli() + i * step;
				long slotE = (i == 23) ? now.toEpochMilli() : (wStart.toEpochMilli() + (i + 1) * step);
				Instant t0 = Instant.ofEpochMilli(slotS);
				labels.add(ZonedDateTime.ofInstant(t0, ZoneOffset.UTC).format(SLOT_1D));
				accumulateDimSlots(samples, wStart, now, Instant.ofEpochMilli(slotS),
					Instant.ofEpochMilli(Math.min(slotE, now.toEpochMilli())), i, dimSlotSums, dimSlotCounts);
				JsonObject meta = new JsonObject();
				meta.addProperty("label", ZonedDateTime.ofInstant(t0, ZoneOffset.UTC).format(SLOT_1D));
				slotObjects.add(meta);
			}
		} else if (timelineKind == 2) {
			// Kind 2 always shows the last seven UTC calendar days including today, even if the
			// window started mid-day.
			LocalDate endD = LocalDate.ofInstant(now, ZoneOffset.UTC);
			LocalDate startD = endD.minusDays(6);
			slotCount = 7;
			for (int k = 0; k < 7; k++) {
				LocalDate day = startD.plusDays(k);
				Instant b0 = day.atStartOfDay(ZoneOffset.UTC).toInstant();
				Instant b1 = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
				labels.add(ZonedDateTime.ofInstant(b0, ZoneOffset.UTC).format(SLOT_D));
				accumulateDimSlots(samples, wStart, now, b0, b1, k, dimSlotSums, dimSlotCounts);
				JsonObject meta = new JsonObject();
				meta.addProperty("label", ZonedDateTime.ofInstant(b0, ZoneOffset.UTC).format(SLOT_D));
				slotObjects.add(meta);
			}
		} else {
			LocalDate endD = LocalDate.ofInstant(now, ZoneOffset.UTC);
			slotCount = 30;
			for (int d = 0; d < 30; d++) {
				LocalDate day = endD.minusDays(29 - d);
				Instant b0 = day.atStartOfDay(ZoneOffset.UTC).toInstant();
				Instant b1 = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
				labels.add(day.toString());
				accumulateDimSlots(samples, wStart, now, b0, b1, d, dimSlotSums, dimSlotCounts);
				JsonObject meta = new JsonObject();
				meta.addProperty("label", day.toString());
				slotObjects.add(meta);
			}
		}

		// Candidate dimensions come from every loaded sample, not only this window, so a listed
		// series may be all zeros.
		Set<String> dimKeys = new LinkedHashSet<>();
		for (SampleRec s : samples) {
			dimKeys.addAll(s.perDimension.keySet());
		}
		List<String> ranked = new ArrayList<>(dimKeys);
		int finalSlotCount = slotCount;
		// Dimensions are ranked by the mean of their per-slot averages, highest first, with ties
		// broken by name. Only the top 8 get a series.
		ranked.sort(
			Comparator.comparingDouble((String k) -> -totalAvgForDim(dimSlotSums, dimSlotCounts, k, finalSlotCount))
				.thenComparing(a -> a));
		List<String> top = ranked.subList(0, Math.min(8, ranked.size()));
		JsonArray seriesWrapper = new JsonArray();
		for (String dim : top) {
			JsonObject sObj = new JsonObject();
			sObj.addProperty("dimension", dim);
			JsonArray ys = new JsonArray();
			for (int i = 0; i < slotCount; i++) {
				String key = dim + "#" + i;
				int[] ct = dimSlotCounts.get(key);
				double[] sm = dimSlotSums.get(key);
				// Slots with no samples for the dimension report 0.0.
				ys.add(ct == null || ct[0] == 0 || sm == null ? 0.0 : round1(sm[0] / ct[0]));
			}
			sObj.add("ys", ys);
			seriesWrapper.add(sObj);
		}
		root.add("labels", labels);
		root.add("series", seriesWrapper);
		root.add("slots", slotObjects);
		return root;
	}

	/**
	 * Averages only the slots that have data for the dimension. Example: slot averages of 2.0 and
	 * 4.0 with every other slot empty give 3.0.
	 */
	private static double totalAvgForDim(Map<String, double[]> sums, Map<String, int[]> counts, String dim, int slots) {
		double t = 0;
		int n = 0;
		for (int i = 0; i < slots; i++) {
			String k = dim + "#" + i;
			int[] ca = counts.get(k);
			if (ca == null || ca[0] <= 0) {
				continue;
			}
			double[] sa = sums.get(k);
			if (sa == null) {
				continue;
			}
			t += sa[0] / ca[0];
			n++;
		}
		return n == 0 ? 0.0 : t / n;
	}

	/**
	 * Per-slot sums and counts are keyed as dimension#slotIndex in the two shared maps the caller
	 * reads back.
	 */
	private static void accumulateDimSlots(List<SampleRec> samples, Instant wStart, Instant now, Instant slotStart,
		Instant slotEnd, int slotIndex, Map<String, double[]> dimSlotSums, Map<String, int[]> dimSlotCounts) {
		for (SampleRec s : samples) {
			if (s.perDimension.isEmpty()) {
				continue;
			}
			if (s.instant.isBefore(slotStart) || !s.instant.isBefore(slotEnd)) {
				continue;
			}
			// Both the slot and the window must contain the sample. Day slots can start before
			// wStart, and today's slot ends at tomorrow's midnight, past now.
			if (s.instant.isBefore(wStart) || !s.instant.isBefore(now)) {
				continue;
			}
			for (Map.Entry<String, Integer> e : s.perDimension.entrySet()) {
				String key = e.getKey() + "#" + slotIndex;
				dimSlotSums.computeIfAbsent(key, k -> new double[1])[0] += e.getValue();
				dimSlotCounts.computeIfAbsent(key, k -> new int[1])[0]++;
			}
		}
	}

	/**
	 * Sums dimension time per dimension and per player, each fragment prorated to the part of its
	 * segment inside [wStart, now). The players list is sorted by total time and capped.
	 */
	private static JsonObject buildDimensionUsage(Instant wStart, Instant now, List<DimTimeFrag> dimFrags) {
		Map<String, Long> globalNanos = new HashMap<>();
		Map<String, Map<String, Long>> perPlayer = new HashMap<>();
		Map<String, String> uuidToName = new HashMap<>();
		for (DimTimeFrag f : dimFrags) {
			long attributed = overlapNanos(f.segmentStart, f.segmentEnd, f.durationNanos, wStart, now);
			if (attributed <= 0L) {
				continue;
			}
			globalNanos.merge(f.dimension, attributed, Long::sum);
			perPlayer
				.computeIfAbsent(f.playerUuid, k -> new HashMap<>())
				.merge(f.dimension, attributed, Long::sum);
			// The name from the last processed fragment for a UUID wins.
			uuidToName.put(f.playerUuid, f.playerName);
		}

		JsonObject totals = new JsonObject();
		long sumAll = 0;
		for (long v : globalNanos.values()) {
			sumAll += v;
		}
		for (Map.Entry<String, Long> e : globalNanos.entrySet()) {
			// Each dimension's seconds are truncated on their own, while globalTotalSeconds comes
			// from the nanosecond sum. Two dimensions of 1.6 s each give 1 and 1 but a global 3.
			totals.addProperty(e.getKey(), e.getValue() / 1_000_000_000L);
		}

		JsonArray players = new JsonArray();
		List<Map.Entry<String, Map<String, Long>>> rows = new ArrayList<>(perPlayer.entrySet());
		rows.sort(Comparator.comparingLong((Map.Entry<String, Map<String, Long>> e) -> -(e.getValue().values().stream().mapToLong(Long::longValue).sum())));
		int cap = 0;
		for (Map.Entry<String, Map<String, Long>> row : rows) {
			// cap is incremented on every check, so exactly MAX_DIM_USAGE_PLAYERS rows are written
			// before the break.
			if (cap++ >= MAX_DIM_USAGE_PLAYERS) {
				break;
			}
			String uuid = row.getKey();
			Map<String, Long> byDim = row.getValue();
			long playerTotal = 0;
			for (long v : byDim.values()) {
				playerTotal += v;
			}
			String primary = "";
			long best = -1;
			for (Map.Entry<String, Long> de : byDim.entrySet()) {
				// Strict > keeps the first maximum met, so ties follow HashMap iteration order.
				if (de.getValue() > best) {
					best = de.getValue();
					primary = de.getKey();
				}
			}
			JsonObject p = new JsonObject();
			p.addProperty("uuid", uuid);
			p.addProperty("name", uuidToName.getOrDefault(uuid, "?"));
			p.addProperty("primaryDimension", primary);
			p.addProperty("totalSeconds", playerTotal / 1_000_000_000L);
			JsonArray dims = new JsonArray();
			List<Map.Entry<String, Long>> dlist = new ArrayList<>(byDim.entrySet());
			dlist.sort(Comparator.<Map.Entry<String, Long>>comparingLong(e -> -e.getValue()));
			for (Map.Entry<String, Long> de : dlist) {
				JsonObject d = new JsonObject();
				d.addProperty("dimension", de.getKey());
				d.addProperty("seconds", de.getValue() / 1_000_000_000L);
				// The percentage is of the player's own prorated total, and pctOfPlayer values may
				// not sum to exactly 100 after rounding.
				double pct = playerTotal <= 0 ? 0.0 : (100.0 * de.getValue() / playerTotal);
				d.addProperty("pctOfPlayer", round1(pct));
				dims.add(d);
			}
			p.add("dims", dims);
			players.add(p);
		}

		JsonObject usage = new JsonObject();
		usage.add("totalsSeconds", totals);
		usage.addProperty("globalTotalSeconds", sumAll / 1_000_000_000L);
		usage.add("players", players);
		return usage;
	}

	/**
	 * Scales the recorded duration, not the wall-clock gap, by the fraction of the segment inside
	 * the window, at millisecond precision. Example: a 10:00–10:10 segment with 600 s recorded and
	 * a window starting at 10:04 overlaps 6 of 10 minutes, giving 360 s.
	 */
	private static long overlapNanos(Instant segStart, Instant segEnd, long durationNanos, Instant wStart, Instant now) {
		Instant clipStart = segStart.isBefore(wStart) ? wStart : segStart;
		Instant clipEnd = segEnd.isAfter(now) ? now : segEnd;
		if (!clipEnd.isAfter(clipStart)) {
			return 0L;
		}
		long totalMs = segEnd.toEpochMilli() - segStart.toEpochMilli();
		// A zero-length or inverted segment cannot be prorated and contributes nothing.
		if (totalMs <= 0L) {
			return 0L;
		}
		long overlapMs = clipEnd.toEpochMilli() - clipStart.toEpochMilli();
		return (long) (durationNanos * ((double) overlapMs / (double) totalMs));
	}

	/**
	 * Once the set holds MAX_NAMES names, later names are ignored. Duplicates never use up space
	 * because the set ignores them.
	 */
	private static void addCapped(Set<String> s, String name) {
		if (s.size() < MAX_NAMES) {
			s.add(name);
		}
	}

	/**
	 * Keys are the index as text, "0" to "23" for hours or "0" to "6" for weekdays (Sunday=0).
	 */
	private static JsonObject toDrillMap(List<Set<String>> byIndex) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < byIndex.size(); i++) {
			JsonArray arr = new JsonArray();
			for (String n : byIndex.get(i)) {
				arr.add(n);
			}
			o.add(String.valueOf(i), arr);
		}
		return o;
	}

	private static JsonArray buildTimeline(Instant wStart, Instant now, int kind, List<ConPoint> conPoints,
		List<EndRecord> allEnds, List<StartRecord> stillOpen) {
		JsonArray slots = new JsonArray();
		// Kind 1 makes 24 equal slots over the window. Kinds 2 and 3 use 7 or 30 UTC calendar days
		// ending today.
		if (kind == 1) {
			long rangeMs = Math.max(1, now.toEpochMilli() - wStart.toEpochMilli());
			int[][] hourlyOnline = new int[24][2];
			for (int i = 0; i < 24; i++) {
				hourlyOnline[i][0] = 0;
				hourlyOnline[i][1] = 0;
			}
			for (ConPoint p : conPoints) {
				if (p.instant.isBefore(wStart) || !p.instant.isBefore(now)) {
					continue;
				}
				// The bucket is proportional to the position in the window. Clamping keeps the
				// last millisecond edge inside 0 to 23.
				int idx = (int) (((p.instant.toEpochMilli() - wStart.toEpochMilli()) * 24L) / rangeMs);
				idx = Math.clamp(idx, 0, 23);
				hourlyOnline[idx][0] += p.online;
				hourlyOnline[idx][1]++;
			}
			long step = rangeMs / 24L;
			for (int i = 0; i < 24; i++) {
				long slotS = wStart.toEpochMilli() + i * step;
				long slotE = (i == 23) ? now.toEpochMilli() : (wStart.toEpochMilli() + (i + 1) * step);
				Instant t0 = Instant.ofEpochMilli(slotS);
				int cnt = hourlyOnline[i][1];
				double avgc = cnt == 0 ? 0.0 : (double) hourlyOnline[i][0] / cnt;
				JsonObject slot = new JsonObject();
				slot.addProperty("label", ZonedDateTime.ofInstant(t0, ZoneOffset.UTC).format(SLOT_1D));
				slot.addProperty("tStart", t0.toString());
				// tEnd is capped at now so the last slot does not run past the window.
				slot.addProperty("tEnd", Instant.ofEpochMilli(Math.min(slotE, now.toEpochMilli())).toString());
				slot.addProperty("avgOnline", round1(avgc));
				slot.addProperty("samples", cnt);
				slot.add("onlineDuringSlot", namesOverlapping(Instant.ofEpochMilli(slotS),
					Instant.ofEpochMilli(Math.min(slotE, now.toEpochMilli())), allEnds, stillOpen, now));
				slots.add(slot);
			}
		} else if (kind == 2) {
			LocalDate endD = LocalDate.ofInstant(now, ZoneOffset.UTC);
			LocalDate startD = endD.minusDays(6);
			for (int k = 0; k < 7; k++) {
				LocalDate day = startD.plusDays(k);
				Instant b0 = day.atStartOfDay(ZoneOffset.UTC).toInstant();
				Instant b1 = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
				long sum = 0;
				int count = 0;
				for (ConPoint p : conPoints) {
					// A sample must lie both in the day and in [wStart, now). Without the window
					// test, the d7 first day would include samples from before the window.
					if (p.instant.isBefore(b0) || !p.instant.isBefore(b1) || p.instant.isBefore(wStart) || !p.instant.isBefore(now)) {
						continue;
					}
					sum += p.online;
					count++;
				}
				double av = count == 0 ? 0.0 : (double) sum / count;
				String lab = ZonedDateTime.ofInstant(b0, ZoneOffset.UTC).format(SLOT_D);
				JsonObject slot = new JsonObject();
				slot.addProperty("label", lab);
				slot.addProperty("tStart", b0.toString());
				slot.addProperty("tEnd", b1.toString());
				slot.addProperty("avgOnline", round1(av));
				slot.addProperty("samples", count);
				slot.add("onlineDuringSlot", namesOverlapping(b0, b1, allEnds, stillOpen, now));
				slots.add(slot);
			}
		} else {
			LocalDate endD = LocalDate.ofInstant(now, ZoneOffset.UTC);
			for (int d = 0; d < 30; d++) {
				LocalDate day = endD.minusDays(29 - d);
				Instant b0 = day.atStartOfDay(ZoneOffset.UTC).toInstant();
				Instant b1 = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
				long sum = 0;
				int count = 0;
				for (ConPoint p : conPoints) {
					if (p.instant.isBefore(b0) || !p.instant.isBefore(b1) || p.instant.isBefore(wStart) || !p.instant.isBefore(now)) {
						continue;
					}
					sum += p.online;
					count++;
				}
				double av = count == 0 ? 0.0 : (double) sum / count;
				String lab = day.toString();
				JsonObject slot = new JsonObject();
				slot.addProperty("label", lab);
				slot.addProperty("tStart", b0.toString());
				slot.addProperty("tEnd", b1.toString());
				slot.addProperty("avgOnline", round1(av));
				slot.addProperty("samples", count);
				slot.add("onlineDuringSlot", namesOverlapping(b0, b1, allEnds, stillOpen, now));
				slots.add(slot);
			}
		}
		return slots;
	}

	/**
	 * Lists up to MAX_NAMES distinct names of sessions that overlap [b0, b1). Ended sessions are
	 * scanned first, so they take the capped slots before open ones.
	 */
	private static JsonArray namesOverlapping(Instant b0, Instant b1, List<EndRecord> allEnds,
		List<StartRecord> stillOpen, Instant now) {
		Set<String> seen = new LinkedHashSet<>();
		for (EndRecord e : allEnds) {
			Instant s = e.s.join;
			Instant end = e.end;
			// Overlap means the session ends after the slot starts and joins before the slot ends.
			// Sessions whose end is not after their join are skipped.
			if (end.isAfter(b0) && s.isBefore(b1) && end.isAfter(s) && seen.size() < MAX_NAMES) {
				seen.add(e.s.name);
			}
		}
		for (StartRecord o : stillOpen) {
			// Open sessions are treated as lasting until now, so they appear in every slot from
			// their join up to the present.
			if (o.join.isBefore(b1) && now.isAfter(b0) && o.join.isBefore(now) && seen.size() < MAX_NAMES) {
				seen.add(o.name);
			}
		}
		JsonArray a = new JsonArray();
		for (String n : seen) {
			a.add(n);
		}
		return a;
	}

	/**
	 * Rounds to one decimal with Math.round, so halves round up. Example: 2.26 becomes 22.6,
	 * rounds to 23 and gives 2.3.
	 */
	private static double round1(double v) {
		return Math.round(v * 10.0) / 10.0;
	}

	/**
	 * Linear interpolation between the neighbouring ranks of an ascending list. Example:
	 * [10,20,30,40,50] at p=0.95 gives idx 3.8 and 40×0.2 + 50×0.8 = 48. An empty list gives 0.
	 */
	private static long quantileNanos(List<Long> sorted, double p) {
		if (sorted.isEmpty()) {
			return 0;
		}
		double idx = (sorted.size() - 1) * p;
		int lo = (int) Math.floor(idx);
		int hi = (int) Math.ceil(idx);
		if (lo == hi) {
			return sorted.get(lo);
		}
		double w = idx - lo;
		return Math.round(sorted.get(lo) * (1 - w) + sorted.get(hi) * w);
	}

	private static JsonArray toJsonArray(int[] a) {
		JsonArray j = new JsonArray();
		for (int v : a) {
			j.add(v);
		}
		return j;
	}

	/**
	 * A mutable per-player accumulator for one window. uuid is set only when the row is picked for
	 * output.
	 */
	private static final class PStats {
		String name;
		String uuid = "";
		int sessionStarts;
		int endedInWindow;
		long playtimeNanos;
		int chatCount;

		PStats(String name) {
			this.name = name;
		}
	}

	/** Conversions for {@link OperatorDashboardBuilder}. */
	private static List<OperatorDashboardBuilder.SessionStart> toOperatorStarts(List<StartRecord> starts) {
		// The dashboard's start type has no joinPeers, so that field is not carried over.
		List<OperatorDashboardBuilder.SessionStart> out = new ArrayList<>(starts.size());
		for (StartRecord s : starts) {
			out.add(new OperatorDashboardBuilder.SessionStart(s.sessionId, s.playerUuid, s.name, s.join));
		}
		return out;
	}

	private static List<OperatorDashboardBuilder.SessionEnd> toOperatorEnds(List<EndRecord> ends) {
		List<OperatorDashboardBuilder.SessionEnd> out = new ArrayList<>(ends.size());
		for (EndRecord e : ends) {
			// A fresh dashboard start is built from the paired StartRecord so the end carries its
			// own join data.
			out.add(new OperatorDashboardBuilder.SessionEnd(
				new OperatorDashboardBuilder.SessionStart(e.s.sessionId, e.s.playerUuid, e.s.name, e.s.join),
				e.durationNanos,
				e.end));
		}
		return out;
	}

	/**
	 * Only the online totals go to the dashboard; per-dimension counts are not passed.
	 */
	private static List<OperatorDashboardBuilder.OnlineSample> toOperatorSamples(List<ConPoint> points) {
		List<OperatorDashboardBuilder.OnlineSample> out = new ArrayList<>(points.size());
		for (ConPoint p : points) {
			out.add(new OperatorDashboardBuilder.OnlineSample(p.instant, p.online));
		}
		return out;
	}
}
