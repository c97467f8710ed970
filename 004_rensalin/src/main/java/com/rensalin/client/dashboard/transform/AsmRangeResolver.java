/*
 * Keeps an AnalyticsRangeState's time range consistent with the loaded dashboard payload and picks
 * the payload data that matches it. initializeBounds sets the data bounds and zone from the
 * payload before any alignment, and alignRangeToMode snaps an anchor instant to the calendar
 * period of the current mode, clamped inside those bounds. In WEEK mode with weekly slices
 * present, navigation moves an index through the slice list instead, where stepping back raises
 * the index and stepping forward lowers it. resolve then pairs the window keyed by mode with the
 * selected slice, and the pattern and return-metric getters prefer the slice over the window.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AnalyticsRangeState;
import com.rensalin.client.dashboard.AsmDashboardModels;
import com.rensalin.client.dashboard.RangeMode;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

/** Resolves the active analytics range against {@link AsmDashboardModels} payloads. */
public final class AsmRangeResolver {
    private AsmRangeResolver() {
    }

    /**
     * useWeekSliceForPatterns is true only when WEEK mode picked a non-null slice; otherwise
     * weekSlice is null.
     */
    public record ResolvedRange(
            AsmDashboardModels.DashboardWindowModel window,
            AsmDashboardModels.WeeklyActivitySliceModel weekSlice,
            boolean useWeekSliceForPatterns) {
    }

    /** Clamps calendar ranges to the corpus bounds from the payload. */
    public static void initializeBounds(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        // Missing or unparsable timestamps fall back to the epoch for the start and the current
        // time for the end.
        Instant dataMin = parseInstant(payload.corpusStart(), Instant.EPOCH);
        Instant dataMax = parseInstant(payload.generatedAt(), Instant.now());
        // A zero or reversed span is widened to one day so every later range has room inside the
        // bounds.
        if (!dataMax.isAfter(dataMin)) {
            dataMax = dataMin.plus(1, ChronoUnit.DAYS);
        }
        // Bounds and zone must be set before alignment, because alignRangeToMode reads dataMin,
        // dataMax and zone from the state.
        state.setDataBounds(dataMin, dataMax);
        state.setZone(ZoneOffset.UTC);
        alignRangeToMode(state, state.mode(), dataMax);
    }

    public static void alignRangeToMode(AnalyticsRangeState state, RangeMode mode, Instant anchor) {
        state.setMode(mode);
        // A null anchor means the newest data point, and any anchor outside the bounds is pulled
        // to the nearest bound before the calendar day is taken.
        Instant point = anchor == null ? state.dataMax() : anchor;
        if (point.isAfter(state.dataMax())) {
            point = state.dataMax();
        }
        if (point.isBefore(state.dataMin())) {
            point = state.dataMin();
        }

        ZoneId zone = state.zone();
        // The calendar day depends on the state's zone, which initializeBounds sets to UTC.
        LocalDate day = LocalDate.ofInstant(point, zone);
        Instant start;
        Instant end;

        switch (mode) {
            case LIVE -> {
                end = state.dataMax();
                // LIVE is the 24 hours ending at the data end, whatever the anchor was.
                start = end.minus(1, ChronoUnit.DAYS);
            }
            case DAY -> {
                start = day.atStartOfDay(zone).toInstant();
                end = day.plusDays(1).atStartOfDay(zone).toInstant();
            }
            case WEEK -> {
                // An anchor on a Thursday gives the preceding Monday at midnight through the
                // following Monday at midnight; an anchor already on Monday keeps that Monday.
                LocalDate weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                start = weekStart.atStartOfDay(zone).toInstant();
                end = weekStart.plusDays(7).atStartOfDay(zone).toInstant();
            }
            case MONTH -> {
                LocalDate monthStart = day.withDayOfMonth(1);
                start = monthStart.atStartOfDay(zone).toInstant();
                end = monthStart.plusMonths(1).atStartOfDay(zone).toInstant();
            }
            case ALL -> {
                start = state.dataMin();
                end = state.dataMax();
            }
            default -> throw new IllegalStateException("Unhandled mode: " + mode);
        }

        // The calendar period is clipped to the data, so the first and last periods can be
        // partial.
        if (start.isBefore(state.dataMin())) {
            start = state.dataMin();
        }
        if (end.isAfter(state.dataMax())) {
            end = state.dataMax();
        }
        // If clipping leaves no time in the range, one hour is added after the start so the end
        // always stays after the start.
        if (!end.isAfter(start)) {
            end = start.plus(1, ChronoUnit.HOURS);
        }
        state.setRangeStart(start);
        state.setRangeEnd(end);
        if (mode == RangeMode.WEEK) {
            // Re-aligning in WEEK mode points the slice index back at 0, the slice that stepNext
            // moves toward.
            state.setWeekSliceIndex(0);
        }
    }

    public static boolean canGoPrevious(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        if (state.mode() == RangeMode.WEEK && !payload.weeklySlices().isEmpty()) {
            // With slices, going back means a higher index, so it stops at the last slice.
            return state.weekSliceIndex() < payload.weeklySlices().size() - 1;
        }
        if (state.mode() == RangeMode.ALL || state.mode() == RangeMode.LIVE) {
            return false;
        }
        // Calendar modes can step back while the range still starts after the data start.
        return state.rangeStart().isAfter(state.dataMin());
    }

    public static boolean canGoNext(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        if (state.mode() == RangeMode.WEEK && !payload.weeklySlices().isEmpty()) {
            return state.weekSliceIndex() > 0;
        }
        if (state.mode() == RangeMode.ALL || state.mode() == RangeMode.LIVE) {
            return false;
        }
        return state.rangeEnd().isBefore(state.dataMax());
    }

    public static void stepPrevious(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        if (!canGoPrevious(state, payload)) {
            return;
        }
        if (state.mode() == RangeMode.WEEK && !payload.weeklySlices().isEmpty()) {
            // The clamp repeats the check in canGoPrevious so the slice index cannot pass the end
            // of the list.
            int next = Math.min(state.weekSliceIndex() + 1, payload.weeklySlices().size() - 1);
            state.setWeekSliceIndex(next);
            applyWeekSliceBounds(state, payload.weeklySlices().get(next));
            return;
        }
        // One second before the start of the range falls in the previous period, so a day starting
        // at midnight becomes the day before.
        Instant anchor = state.rangeStart().minus(1, ChronoUnit.SECONDS);
        alignRangeToMode(state, state.mode(), anchor);
    }

    public static void stepNext(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        if (!canGoNext(state, payload)) {
            return;
        }
        if (state.mode() == RangeMode.WEEK && !payload.weeklySlices().isEmpty()) {
            int next = Math.max(0, state.weekSliceIndex() - 1);
            state.setWeekSliceIndex(next);
            applyWeekSliceBounds(state, payload.weeklySlices().get(next));
            return;
        }
        // The end is exclusive, so it is already the start of the next period; 12 hours later
        // lands inside that day, week or month, and alignment clamps it to the data end if it runs
        // past it.
        Instant anchor = state.rangeEnd().plus(12, ChronoUnit.HOURS);
        alignRangeToMode(state, state.mode(), anchor);
    }

    public static void applyWeekSliceAt(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload, int index) {
        if (payload.weeklySlices().isEmpty()) {
            return;
        }
        // Out-of-range indexes are clamped, so with 4 slices an index of 9 selects 3 and -1
        // selects 0.
        int idx = Math.max(0, Math.min(index, payload.weeklySlices().size() - 1));
        state.setWeekSliceIndex(idx);
        applyWeekSliceBounds(state, payload.weeklySlices().get(idx));
    }

    private static void applyWeekSliceBounds(AnalyticsRangeState state, AsmDashboardModels.WeeklyActivitySliceModel slice) {
        // Unparsable slice timestamps keep the current range edges, and slice bounds are not
        // clamped to the data bounds.
        Instant start = parseInstant(slice.rangeStartInclusive(), state.rangeStart());
        Instant end = parseInstant(slice.rangeEndExclusive(), state.rangeEnd());
        state.setRangeStart(start);
        state.setRangeEnd(end);
    }

    public static ResolvedRange resolve(AnalyticsRangeState state, AsmDashboardModels.DashboardPayloadModel payload) {
        String key = windowKey(state.mode());
        // The window is chosen by mode alone and is never null, because windowForKey falls back
        // when the key is missing.
        AsmDashboardModels.DashboardWindowModel window = windowForKey(payload, key);
        AsmDashboardModels.WeeklyActivitySliceModel slice = null;
        boolean useSlice = false;
        if (state.mode() == RangeMode.WEEK && !payload.weeklySlices().isEmpty()) {
            // Indexes past the end are capped to the last slice.
            int idx = Math.min(state.weekSliceIndex(), payload.weeklySlices().size() - 1);
            slice = payload.weeklySlices().get(idx);
            useSlice = slice != null;
        }
        return new ResolvedRange(window, slice, useSlice);
    }

    public static double[] patternDoubles(ResolvedRange resolved, boolean dayOfWeek) {
        if (resolved.useWeekSliceForPatterns() && resolved.weekSlice() != null) {
            // The flag selects the 7-value day-of-week series, and otherwise the 24-value
            // hour-of-day series.
            return dayOfWeek
                    ? resolved.weekSlice().avgOnlineByDayOfWeek()
                    : resolved.weekSlice().avgOnlineByHourOfDay();
        }
        AsmDashboardModels.DashboardWindowModel win = resolved.window();
        return dayOfWeek ? win.avgOnlineByDayOfWeek() : win.avgOnlineByHourOfDay();
    }

    public static AsmDashboardModels.ReturnMetricsModel resolveReturnMetrics(ResolvedRange resolved) {
        // Fallback order is the slice's metrics, then the window's, then the empty model, so
        // callers never get null.
        if (resolved.useWeekSliceForPatterns() && resolved.weekSlice() != null) {
            AsmDashboardModels.ReturnMetricsModel rm = resolved.weekSlice().returnMetrics();
            if (rm != null) {
                return rm;
            }
        }
        AsmDashboardModels.ReturnMetricsModel rm = resolved.window().returnMetrics();
        return rm == null ? AsmDashboardModels.ReturnMetricsModel.empty() : rm;
    }

    public static String windowKey(RangeMode mode) {
        return switch (mode) {
            // LIVE and DAY share the one-day window key.
            case LIVE, DAY -> "d1";
            case WEEK -> "d7";
            case MONTH -> "d30";
            case ALL -> "all";
        };
    }

    private static AsmDashboardModels.DashboardWindowModel windowForKey(AsmDashboardModels.DashboardPayloadModel payload, String key) {
        for (AsmDashboardModels.DashboardWindowModel w : payload.windows()) {
            if (key.equals(w.key())) {
                return w;
            }
        }
        // With no matching key, the last window in the payload list is used.
        if (!payload.windows().isEmpty()) {
            return payload.windows().get(payload.windows().size() - 1);
        }
        // With no windows at all, an empty placeholder is built with zero-filled 7 and 24 slot
        // pattern arrays, no dimension usage and empty return metrics.
        return new AsmDashboardModels.DashboardWindowModel(
                key,
                null,
                new double[7],
                new double[24],
                List.of(),
                null,
                new AsmDashboardModels.DimensionUsageModel(0L, List.of()),
                AsmDashboardModels.ReturnMetricsModel.empty(),
                Map.of());
    }

    private static Instant parseInstant(String raw, Instant fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            // Instant.parse takes ISO-8601 UTC text ending in Z; null, empty or unparsable input
            // returns the fallback instead of throwing.
            return Instant.parse(raw);
        } catch (DateTimeException ex) {
            return fallback;
        }
    }
}
