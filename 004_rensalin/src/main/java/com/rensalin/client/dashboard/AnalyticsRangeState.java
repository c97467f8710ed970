/*
 * Holds the dashboard's time-window state: the selected range mode, the current window bounds, the
 * bounds of available data, the zone used for calendar math and a week slice index. Setters
 * replace null with a default (ALL, EPOCH or UTC) and clamp the slice index to zero or more. The
 * step helpers compute where the window would land one step back or forward, so navigation can be
 * enabled only while data remains on that side.
 */
package com.rensalin.client.dashboard;

import java.time.Instant;
import java.time.ZoneId;

public final class AnalyticsRangeState {

    private RangeMode mode = RangeMode.ALL;
    private Instant rangeStart = Instant.EPOCH;
    private Instant rangeEnd = Instant.EPOCH;
    private Instant dataMin = Instant.EPOCH;
    private Instant dataMax = Instant.EPOCH;
    private ZoneId zone = ZoneId.of("UTC");
    private int weekSliceIndex;

    public RangeMode mode() {
        return mode;
    }

    public Instant rangeStart() {
        return rangeStart;
    }

    public Instant rangeEnd() {
        return rangeEnd;
    }

    public Instant dataMin() {
        return dataMin;
    }

    public Instant dataMax() {
        return dataMax;
    }

    public ZoneId zone() {
        return zone;
    }

    public int weekSliceIndex() {
        return weekSliceIndex;
    }

    public void setMode(RangeMode mode) {
        this.mode = mode == null ? RangeMode.ALL : mode;
    }

    public void setRangeStart(Instant rangeStart) {
        this.rangeStart = rangeStart == null ? Instant.EPOCH : rangeStart;
    }

    public void setRangeEnd(Instant rangeEnd) {
        this.rangeEnd = rangeEnd == null ? Instant.EPOCH : rangeEnd;
    }

    public void setDataBounds(Instant dataMin, Instant dataMax) {
        this.dataMin = dataMin == null ? Instant.EPOCH : dataMin;
        this.dataMax = dataMax == null ? Instant.EPOCH : dataMax;
    }

    public void setZone(ZoneId zone) {
        this.zone = zone == null ? ZoneId.of("UTC") : zone;
    }

    public void setWeekSliceIndex(int weekSliceIndex) {
        this.weekSliceIndex = Math.max(0, weekSliceIndex);
    }

    /**
     * True when stepping back one unit would leave the window end still after the earliest data
     * point; in ALL mode no shift happens, so this just compares rangeEnd with dataMin.
     */
    public boolean canGoPrevious() {
        return candidateRangeEndForStep(-1).isAfter(dataMin);
    }

    public boolean canGoNext() {
        return candidateRangeStartForStep(1).isBefore(dataMax);
    }

    public Instant candidateRangeEndForStep(int step) {
        return shiftAnchor(rangeEnd, step);
    }

    public Instant candidateRangeStartForStep(int step) {
        return shiftAnchor(rangeStart, step);
    }

    /**
     * DAY and WEEK move by fixed 86400 and 604800 second spans times step, with long arithmetic so
     * large steps do not overflow int. MONTH goes through the zone so month lengths and offset
     * changes are honoured, and ALL returns the anchor unchanged.
     */
    private Instant shiftAnchor(Instant anchor, int step) {
        if (step == 0) {
            return anchor;
        }
        return switch (mode) {
            case DAY -> anchor.plusSeconds(step * 24L * 3600L);
            case WEEK -> anchor.plusSeconds(step * 7L * 24L * 3600L);
            case MONTH -> anchor.atZone(zone).plusMonths(step).toInstant();
            default -> anchor;
        };
    }
}
