package com.melvatra.createauctionhouse.market.service;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Shared wall-clock time windows.
 */
public final class ExchangeCalendarWindow {
    /**
     * Calendar windows follow the server's local zone, unlike DailyRewardService's UTC days.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private ExchangeCalendarWindow() {
    }

    /** Midnight at the start of the calendar day containing {@code nowMs}. */
    public static long dailyPeriodStartMs(long nowMs) {
        ZonedDateTime zdt = Instant.ofEpochMilli(nowMs).atZone(ZONE);
        return zdt.toLocalDate().atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Cutoff for timestamps to include in a sliding window.
     * For daily windows (&ge; 24h), returns today's midnight.
     */
    public static long cutoffMs(long windowMs, long nowMs) {
        // Any window of a day or longer is treated as since local midnight, so a 48h window still
        // covers only today.
        if (windowMs >= ExchangeVolumeHelper.DAY_MS) {
            return dailyPeriodStartMs(nowMs);
        }
        // Sub-day windows are at least 1 ms, so a zero or negative window still yields a cutoff
        // before now.
        return nowMs - Math.max(1L, windowMs);
    }

    public static boolean isCalendarDayWindow(long windowMs) {
        return windowMs >= ExchangeVolumeHelper.DAY_MS;
    }
}
