/*
 * Converts interval amounts in a chosen unit to game ticks and parses unit names read from wire
 * strings, falling back to seconds.
 */
package com.melvatra.createauctionhouse.market.domain;

public enum AutoBlockIntervalUnit {
    TICKS(1),
    SECONDS(20),
    MINUTES(1200),
    HOURS(72000);

    private final int ticksPerUnit;

    AutoBlockIntervalUnit(int ticksPerUnit) {
        this.ticksPerUnit = ticksPerUnit;
    }

    public int ticksPerUnit() {
        return ticksPerUnit;
    }

    public int toTicks(int value) {
        // Negative input counts as zero, and the long multiply keeps large values from overflowing
        // before the clamp.
        long ticks = (long) Math.max(0, value) * ticksPerUnit;
        // Clamped to 1..2,000,000,000, e.g. 30,000 HOURS (2,160,000,000) becomes 2,000,000,000 and
        // 0 becomes 1.
        return (int) Math.max(1L, Math.min(2_000_000_000L, ticks));
    }

    public String wireName() {
        return name();
    }

    public static AutoBlockIntervalUnit fromWire(String raw) {
        if (raw == null || raw.isBlank()) {
            return SECONDS;
        }
        for (AutoBlockIntervalUnit unit : values()) {
            // Trimmed, case-insensitive match, so " minutes " gives MINUTES.
            if (unit.name().equalsIgnoreCase(raw.trim())) {
                return unit;
            }
        }
        return SECONDS;
    }
}
