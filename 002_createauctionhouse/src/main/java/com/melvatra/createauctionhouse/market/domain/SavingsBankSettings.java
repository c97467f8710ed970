package com.melvatra.createauctionhouse.market.domain;

/**
 * Tuning for the per-player savings bank (passive yield).
 */
public record SavingsBankSettings(
        boolean enabled,
        double maxYieldPercent,
        double minYieldPercent,
        double kneeRatio,
        SavingsBankYieldCurveMode curveMode,
        int minHoldCycles,
        long interestCycleMs,
        boolean announceInterestClaims
) {
    public static final long DEFAULT_INTEREST_CYCLE_MS = 86_400_000L;
    public static final double DEFAULT_MAX_YIELD_PERCENT = 5.0D;
    public static final double DEFAULT_MIN_YIELD_PERCENT = 0.1D;
    public static final double DEFAULT_KNEE_RATIO = 0.3D;
    public static final SavingsBankYieldCurveMode DEFAULT_CURVE_MODE = SavingsBankYieldCurveMode.LOG;

    public static SavingsBankSettings defaults() {
        return new SavingsBankSettings(
                true,
                DEFAULT_MAX_YIELD_PERCENT,
                DEFAULT_MIN_YIELD_PERCENT,
                DEFAULT_KNEE_RATIO,
                DEFAULT_CURVE_MODE,
                1,
                DEFAULT_INTEREST_CYCLE_MS,
                false
        );
    }

    /** Minimum hold time: at least one cycle, each cycle at least one hour. */
    public long minHoldMs() {
        // Defaults give 1 × 86,400,000 = one day; a 10-minute cycle is raised to one hour.
        return Math.max(1, minHoldCycles) * Math.max(3_600_000L, interestCycleMs);
    }

    /** Maximum yield percent expressed in basis points. */
    public int dailyRateBasisPoints() {
        // Despite the name, this converts maxYieldPercent: 5.0% gives 500; negative values clamp
        // to 0.
        return Math.max(0, (int) Math.round(maxYieldPercent() * 100.0D));
    }
}
