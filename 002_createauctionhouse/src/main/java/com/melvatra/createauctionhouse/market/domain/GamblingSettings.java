/*
 * Gambling configuration: a master switch, bet limits, and per-game toggles and tuning values. It
 * also holds the static odds math the games share. Every game's odds slider maps through
 * houseEdgeFraction, where 50 is fair, 100 is a 5% edge and 0 is a 5% player bonus. Accessor
 * helpers clamp or default raw fields before use. validateBet checks a bet against the game id,
 * the toggles and the Spur limits, and returns null when the bet passes.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * Admin-tunable gambling hold/odds and per-game toggles.
 * House edge is configured on a single slider (50 = fair, 100 = max house edge).
 */
public record GamblingSettings(
        boolean enabled,
        int maxGamesPerDay,
        long minBetSpur,
        long maxBetSpur,
        boolean coinTossEnabled,
        int coinTossOddsSlider,
        boolean traderEnabled,
        double traderMaxSwingPercent,
        int traderOddsSlider,
        boolean minesweeperEnabled,
        int minesweeperGridSide,
        int minesweeperMineCount,
        double minesweeperStartMultiplier,
        double minesweeperStepMultiplier,
        int minesweeperOddsSlider,
        boolean toTheMoonEnabled,
        double toTheMoonCrashChancePercent,
        int toTheMoonOddsSlider,
        double toTheMoonStartMultiplier,
        double toTheMoonMaxMultiplier,
        ToTheMoonStepMode toTheMoonStepMode,
        double toTheMoonStepValue,
        long toTheMoonIntermissionSeconds,
        long toTheMoonStepIntervalMs,
        boolean overUnderEnabled,
        int overUnderOddsSlider,
        boolean announceBigWins
) {
    /** House edge magnitude at slider 100 (5%). */
    public static final double MAX_HOUSE_EDGE = 0.05;

    /** Baseline Minesweeper return-to-player at slider 50. */
    public static final double MINESWEEPER_BASELINE_RTP = 1.0;

    /**
     * Builds a 5x5 Minesweeper grid with minesForGrid(25) = 6 mines. Every game is on with its
     * slider at 50, and both bet limits are zero, so validateBet enforces neither.
     */
    public static GamblingSettings defaults() {
        int side = 5;
        int cells = side * side;
        return new GamblingSettings(
                true,
                0,
                0L,
                0L,
                true,
                50,
                true,
                10.0,
                50,
                true,
                side,
                minesForGrid(cells),
                1.0,
                1.5,
                50,
                true,
                8.5,
                50,
                0.5,
                10.0,
                ToTheMoonStepMode.LIN,
                0.1,
                15L,
                250L,
                true,
                50,
                false
        );
    }

    public int minesweeperCellCount() {
        // A side below 2 is treated as 2, so the count is at least 4.
        int side = Math.max(2, minesweeperGridSide);
        return side * side;
    }

    public int traderMaxSwingBasisPoints() {
        // Converts the percent to basis points, with a 0.01% input floor and a result of at least
        // 1, e.g. 10.0 gives 1000.
        return Math.max(1, (int) Math.round(Math.max(0.01, traderMaxSwingPercent) * 100.0));
    }

    public int toTheMoonCrashChanceBps() {
        // Same conversion, also capped at 10000 bps, so the default 8.5 gives 850.
        return Math.max(1, Math.min(10_000, (int) Math.round(Math.max(0.01, toTheMoonCrashChancePercent) * 100.0)));
    }

    public ToTheMoonStepMode toTheMoonStepModeOrDefault() {
        return toTheMoonStepMode == null ? ToTheMoonStepMode.LIN : toTheMoonStepMode;
    }

    public double toTheMoonStepValueClamped() {
        return clampStepValue(toTheMoonStepModeOrDefault(), toTheMoonStepValue);
    }

    public static double clampStepValue(ToTheMoonStepMode mode, double raw) {
        // Non-finite input falls back to 1.1 for EXPO and 0.1 for LIN. Otherwise the value is
        // rounded to three decimals and clamped to 1.01..3.0 for EXPO or 0.01..5.0 for LIN, e.g.
        // LIN 0.12345 gives 0.123.
        if (Double.isNaN(raw) || Double.isInfinite(raw)) {
            return mode == ToTheMoonStepMode.EXPO ? 1.1 : 0.1;
        }
        if (mode == ToTheMoonStepMode.EXPO) {
            return Math.max(1.01, Math.min(3.0, Math.round(raw * 1000.0) / 1000.0));
        }
        return Math.max(0.01, Math.min(5.0, Math.round(raw * 1000.0) / 1000.0));
    }

    public long toTheMoonIntermissionMs() {
        // Seconds to milliseconds with a one-second floor, e.g. 15 gives 15000.
        return Math.max(1000L, Math.max(1L, toTheMoonIntermissionSeconds) * 1000L);
    }

    /** Default mine count (~25% of cells) for a grid of the given cell count. */
    public static int minesForGrid(int cellCount) {
        // Math.round on a float, e.g. 25 cells gives round(6.25) = 6. The result is then kept at 1
        // or more and at most cellCount-1.
        int mines = Math.round(cellCount * 0.25f);
        return Math.max(1, Math.min(cellCount - 1, mines));
    }

    public static int clampPlayerMineCount(int mines, int cellCount) {
        // Mines are kept between 2 and cells-2, with cells floored at 4, e.g. 25 cells allows
        // 2..23 and 4 cells forces exactly 2.
        int cells = Math.max(4, cellCount);
        int max = Math.max(2, cells - 2);
        return Math.max(2, Math.min(max, mines));
    }

    /** Clamps slider to 0..100; 50 = fair, 100 = 5% house edge. */
    public static int clampOddsSlider(int slider) {
        return Math.max(0, Math.min(100, slider));
    }

    /** House edge as a fraction (-{@link #MAX_HOUSE_EDGE} .. {@link #MAX_HOUSE_EDGE}) from the unified slider. */
    public static double houseEdgeFraction(int oddsSlider) {
        int s = clampOddsSlider(oddsSlider);
        // Maps the slider linearly: 0 gives -0.05, 50 gives 0, 75 gives 0.025, 100 gives 0.05.
        return ((s - 50) / 50.0) * MAX_HOUSE_EDGE;
    }

    /** Applies the unified odds slider to a fair (0-edge) payout multiplier. */
    public static double edgedPayoutMultiplier(double fairMult, int oddsSlider) {
        // Non-positive or non-finite fair multipliers pay nothing. Otherwise the result is floored
        // at 0.01, e.g. fair 2.0 at slider 100 gives 1.9.
        if (fairMult <= 0.0 || Double.isNaN(fairMult) || Double.isInfinite(fairMult)) {
            return 0.0;
        }
        double edged = fairMult * (1.0 - houseEdgeFraction(oddsSlider));
        return Math.max(0.01, edged);
    }

    /** @deprecated Use {@link #clampOddsSlider(int)} */
    @Deprecated
    public static int clampMinesweeperOddsSlider(int slider) {
        return clampOddsSlider(slider);
    }

    /** RTP factor from the unified slider (payout scaling, not payout/bet). */
    public static double minesweeperRtpFactor(int oddsSlider) {
        // Slider 100 gives 0.95 and slider 0 gives 1.05.
        return 1.0 - houseEdgeFraction(oddsSlider);
    }

    /** Expected multiplier for To the Moon: sum(survival × crash_chance × M). */
    public static double expectedCrashMultiplier(
            double startMult,
            double maxMult,
            double crashChancePercent,
            ToTheMoonStepMode mode,
            double stepValue
    ) {
        // Per-step crash probability p, kept within 0.0001..0.99.
        double p = Math.max(0.0001, Math.min(0.99, Math.max(0.01, crashChancePercent) / 100.0));
        double q = 1.0 - p;
        ToTheMoonStepMode stepMode = mode == null ? ToTheMoonStepMode.LIN : mode;
        double step = clampStepValue(stepMode, stepValue);
        double start = Math.max(0.1, startMult);
        double max = Math.max(start + 0.01, maxMult);

        double m = start;
        double expected = 0.0;
        double survive = 1.0;
        // Each step advances m first, then adds the chance of crashing exactly there (survive*p)
        // times m. With defaults, step one gives m = 0.6 and adds 0.085*0.6 = 0.051, leaving
        // survival 0.915.
        for (int i = 0; i < 10_000; i++) {
            if (stepMode == ToTheMoonStepMode.EXPO) {
                m *= step;
            } else {
                m = m + step;
            }
            // Reaching the cap pays all remaining survival mass at max and ends the sum.
            if (m >= max) {
                m = max;
                expected += survive * m;
                break;
            }
            expected += survive * p * m;
            survive *= q;
            // Stops once the remaining probability is negligible. The 10000-step bound also ends
            // LIN runs that never hit the cap.
            if (survive < 1.0e-12) {
                break;
            }
        }
        return Math.round(expected * 100.0) / 100.0;
    }

    /**
     * Inverse of the chance of revealing safeRevealed gems in a row: the product of
     * (cells-i)/(gems-i), e.g. 25 cells and 6 mines with one reveal gives 25/19 ≈ 1.316. The mine
     * count goes through clampPlayerMineCount first.
     */
    public static double minesweeperFairMultiplier(int cellCount, int mineCount, int safeRevealed) {
        int cells = Math.max(4, cellCount);
        int mines = clampPlayerMineCount(mineCount, cells);
        int gems = cells - mines;
        if (safeRevealed <= 0 || gems <= 0) {
            return 0.0;
        }
        // Reveals beyond the gem count are capped at the gem count.
        int k = Math.min(safeRevealed, gems);
        double m = 1.0;
        for (int i = 0; i < k; i++) {
            int denom = gems - i;
            int numer = cells - i;
            if (denom <= 0 || numer <= 0) {
                break;
            }
            m *= numer / (double) denom;
        }
        return m;
    }

    public static double minesweeperPayoutMultiplier(int cellCount, int mineCount, int safeRevealed, int oddsSlider) {
        if (safeRevealed <= 0) {
            return 0.0;
        }
        // Scaled by the RTP factor and rounded to cents: 25/19 gives 1.32 at slider 50 and 1.25 at
        // slider 100.
        double raw = minesweeperFairMultiplier(cellCount, mineCount, safeRevealed) * minesweeperRtpFactor(oddsSlider);
        return Math.round(raw * 100.0) / 100.0;
    }

    public boolean isGameEnabled(String gameId) {
        // The master switch overrides every per-game toggle, and unknown or null ids are off.
        if (!enabled) {
            return false;
        }
        return switch (gameId == null ? "" : gameId) {
            case "coin_toss" -> coinTossEnabled;
            case "trader" -> traderEnabled;
            case "minesweeper" -> minesweeperEnabled;
            case "to_the_moon" -> toTheMoonEnabled;
            case "over_under" -> overUnderEnabled;
            default -> false;
        };
    }

    public MarketResult validateBet(String gameId, long betMills) {
        String label = switch (gameId == null ? "" : gameId) {
            case "coin_toss" -> "Coin Toss";
            case "trader" -> "Trader";
            case "minesweeper" -> "Minesweeper";
            case "to_the_moon" -> "Crash";
            case "over_under" -> "Over-Under";
            default -> null;
        };
        // An unknown id fails as CONFIG_INVALID before the enabled check runs.
        if (label == null) {
            return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Unknown game");
        }
        if (!isGameEnabled(gameId)) {
            return MarketResult.fail(MarketErrorCode.FEATURE_DISABLED, label + " is disabled");
        }
        // A limit of zero means no limit. Limits are in whole Spur and are converted to mills
        // before comparing.
        long minMills = SpurMoney.toMills(Math.max(0L, minBetSpur));
        if (minMills > 0L && betMills < minMills) {
            return MarketResult.fail(
                    MarketErrorCode.INVALID_PRICE,
                    "Minimum bet is " + minBetSpur + " Spur"
            );
        }
        if (maxBetSpur > 0L) {
            long maxMills = SpurMoney.toMills(maxBetSpur);
            if (betMills > maxMills) {
                return MarketResult.fail(
                        MarketErrorCode.INVALID_PRICE,
                        "Maximum bet is " + maxBetSpur + " Spur"
                );
            }
        }
        // A null return means the bet passed every check.
        return null;
    }

    public static double overUnderChance(boolean over, int threshold) {
        // Threshold is clamped to 2..97. Over wins with (100-t)%, under with t%, e.g. over 60
        // gives 0.40.
        int t = Math.max(2, Math.min(97, threshold));
        if (over) {
            return (100.0 - t) / 100.0;
        }
        return t / 100.0;
    }

    public static double overUnderMultiplier(boolean over, int threshold) {
        double chance = overUnderChance(over, threshold);
        // Fair payout is the inverse of the chance, e.g. 0.40 gives 2.5.
        return chance <= 0.0 ? 0.0 : 1.0 / chance;
    }

    public static int clampOverUnderThreshold(int threshold) {
        // Uses the same 2..97 range as overUnderChance.
        return Math.max(2, Math.min(97, threshold));
    }
}
