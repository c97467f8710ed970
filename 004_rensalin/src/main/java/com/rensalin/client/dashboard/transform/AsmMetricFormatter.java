/*
 * Formats numbers, durations, dimension ids, time ticks and range captions as plain strings. Every
 * formatter uses Locale.ROOT, so the output does not change with the user's locale. The shared
 * DateTimeFormatter fields hold no zone except the UTC one; formatDisplayedRange adds the zone
 * from the range state on each call.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AnalyticsRangeState;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Pure formatting / label helpers for ASM analytics (no widgets).
 */
public final class AsmMetricFormatter {

	/** UTC bucket captions. */
	private static final DateTimeFormatter UTC_BUCKET_LABEL =
			DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);

	private AsmMetricFormatter() {
	}

	/**
	 * Zero or fewer eligible players gives a dash instead of a rate. Example: 50.0000001 prints as
	 * "50%" because it is within 1e-6 of a whole number, while 33.33 prints as "33.3%".
	 */
	public static String formatPercentOrDash(double ratePct, int eligible) {
		if (eligible <= 0) {
			return "—";
		}
		if (Math.abs(ratePct - Math.rint(ratePct)) < 1e-6) {
			return String.format(Locale.ROOT, "%.0f%%", ratePct);
		}
		return String.format(Locale.ROOT, "%.1f%%", ratePct);
	}

	/**
	 * Shows at most two units, and lower units are dropped at the hour level. Examples: 45 gives
	 * "45s", 120 gives "2m", 90 gives "1m 30s", 3725 gives "1h 2m", and 7200 gives "2h".
	 */
	public static String formatDurationSeconds(long sec) {
		if (sec < 60) {
			return sec + "s";
		}
		if (sec < 3600) {
			final long m = sec / 60;
			final long s = sec % 60;
			return s == 0 ? (m + "m") : (m + "m " + s + "s");
		}
		final long h = sec / 3600;
		final long m = (sec % 3600) / 60;
		return m == 0 ? (h + "h") : (h + "h " + m + "m");
	}

	/**
	 * Keeps the text after the last colon, so "minecraft:overworld" becomes "overworld". A null or
	 * empty id becomes a dash.
	 */
	public static String shortDim(String id) {
		if (id == null || id.isEmpty()) {
			return "—";
		}
		final int c = id.lastIndexOf(':');
		return c >= 0 ? id.substring(c + 1) : id;
	}

	public static String utcLabelForEpochMs(double epochMs) {
		// The epoch value is rounded to the nearest millisecond before it is formatted in UTC.
		final long ms = Math.round(epochMs);
		return UTC_BUCKET_LABEL.format(Instant.ofEpochMilli(ms));
	}

	/**
	 * Example: len 3 gives "00:00", "01:00" and "02:00".
	 */
	public static String[] hodTickLabels(int len) {
		final String[] labs = new String[len];
		for (int i = 0; i < len; i++) {
			labs[i] = String.format(Locale.ROOT, "%02d:00", i);
		}
		return labs;
	}

	public static String[] dowTickLabels() {
		return new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	}

	/**
	 * These formatters carry no zone, and formatting an Instant needs one. Each use therefore
	 * calls withZone first.
	 */
	private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.ROOT);
	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("MMM d", Locale.ROOT);
	private static final DateTimeFormatter MONTH_FMT = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ROOT);

	public static String formatDisplayedRange(AnalyticsRangeState state) {
		final ZoneId zone = state.zone();
		final Instant start = state.rangeStart();
		final Instant end = state.rangeEnd();
		// LIVE and ALL use the data's own min and max instants instead of the range. MONTH shows
		// only the start's month and year.
		return switch (state.mode()) {
			case LIVE -> "Live trailing 24h · latest " + DAY_FMT.withZone(zone).format(state.dataMax());
			case DAY -> DAY_FMT.withZone(zone).format(start) + " → " + DAY_FMT.withZone(zone).format(end);
			case WEEK -> DATE_FMT.withZone(zone).format(start) + " → " + DATE_FMT.withZone(zone).format(end);
			case MONTH -> MONTH_FMT.withZone(zone).format(start);
			case ALL -> DATE_FMT.withZone(zone).format(state.dataMin()) + " → " + DATE_FMT.withZone(zone).format(state.dataMax());
		};
	}
}
