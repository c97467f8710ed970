package com.melvatra.createauctionhouse.market.domain;

/**
 * Schedule that sets how long each PtR cycle lasts.
 */
public enum PtrSchedule {
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY;

    /** Duration in hours for the schedule cycle. */
    public int defaultCycleHours() {
        return switch (this) {
            case HOURLY -> 1;
            case DAILY -> 24;
            case WEEKLY -> 168;
            case MONTHLY -> 720; // 30 days
        };
    }

    /** Parses a schedule name; blank or unknown values fall back to {@link #WEEKLY}. */
    public static PtrSchedule fromString(String s) {
        if (s == null || s.isBlank()) return WEEKLY;
        try {
            return PtrSchedule.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return WEEKLY;
        }
    }
}
