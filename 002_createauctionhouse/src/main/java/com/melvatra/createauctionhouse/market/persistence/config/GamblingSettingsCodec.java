/*
 * Converts gambling settings to and from an NBT compound for persistence. encode writes every
 * field under its current key, plus three boolean markers that tell decode the data already uses
 * the current grid, mine-count and minesweeper-odds layouts. decode starts from
 * GamblingSettings.defaults() and reads each field from its current key. If that key is missing it
 * tries an older key where one exists, then the default, and it clamps everything before building
 * a new GamblingSettings. The private helpers do the legacy conversions and the numeric clamping,
 * so a tag written by encode decodes without any migration path being taken.
 */
package com.melvatra.createauctionhouse.market.persistence.config;

import com.melvatra.createauctionhouse.market.domain.GamblingSettings;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonStepMode;

import net.minecraft.nbt.CompoundTag;

public final class GamblingSettingsCodec {
    private GamblingSettingsCodec() {}

    public static CompoundTag encode(GamblingSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enabled", settings.enabled());
        tag.putInt("max_games_per_day", settings.maxGamesPerDay());
        tag.putLong("min_bet_spur", settings.minBetSpur());
        tag.putLong("max_bet_spur", settings.maxBetSpur());
        tag.putBoolean("coin_toss_enabled", settings.coinTossEnabled());
        tag.putInt("coin_toss_odds_slider", settings.coinTossOddsSlider());
        tag.putBoolean("trader_enabled", settings.traderEnabled());
        tag.putDouble("trader_max_swing_percent", settings.traderMaxSwingPercent());
        tag.putInt("trader_odds_slider", settings.traderOddsSlider());
        tag.putBoolean("minesweeper_enabled", settings.minesweeperEnabled());
        // The side length and the derived cell count are both written; decode prefers the side key
        // and reads the cell count only when the side key is absent.
        tag.putInt("minesweeper_grid_side", settings.minesweeperGridSide());
        // These v2 markers are written as true so that decode skips the migrations for old grid
        // sizes, the five-mine case and the inverted minesweeper slider.
        tag.putBoolean("minesweeper_grid_side_v2", true);
        tag.putInt("minesweeper_grid_size", settings.minesweeperCellCount());
        tag.putInt("minesweeper_mine_count", settings.minesweeperMineCount());
        tag.putBoolean("minesweeper_mine_count_v2", true);
        tag.putDouble("minesweeper_start_multiplier", settings.minesweeperStartMultiplier());
        tag.putDouble("minesweeper_step_multiplier", settings.minesweeperStepMultiplier());
        tag.putInt("minesweeper_odds_slider", settings.minesweeperOddsSlider());
        tag.putBoolean("minesweeper_odds_polarity_v2", true);
        tag.putBoolean("to_the_moon_enabled", settings.toTheMoonEnabled());
        tag.putDouble("to_the_moon_crash_chance_percent", settings.toTheMoonCrashChancePercent());
        tag.putInt("to_the_moon_odds_slider", settings.toTheMoonOddsSlider());
        tag.putDouble("to_the_moon_start_multiplier", settings.toTheMoonStartMultiplier());
        tag.putDouble("to_the_moon_max_multiplier", settings.toTheMoonMaxMultiplier());
        tag.putString("to_the_moon_step_mode", settings.toTheMoonStepModeOrDefault().name());
        tag.putDouble("to_the_moon_step_value", settings.toTheMoonStepValueClamped());
        tag.putLong("to_the_moon_intermission_seconds", settings.toTheMoonIntermissionSeconds());
        tag.putLong("to_the_moon_step_interval_ms", settings.toTheMoonStepIntervalMs());
        tag.putBoolean("over_under_enabled", settings.overUnderEnabled());
        tag.putInt("over_under_odds_slider", settings.overUnderOddsSlider());
        tag.putBoolean("announce_big_wins", settings.announceBigWins());
        return tag;
    }

    /**
     * Missing enable flags are read as true whatever the defaults hold, while a missing
     * announce_big_wins is read as false.
     */
    public static GamblingSettings decode(CompoundTag tag) {
        GamblingSettings d = GamblingSettings.defaults();
        // A null or empty tag returns the defaults as they are, without going through the clamps
        // below.
        if (tag == null || tag.isEmpty()) {
            return d;
        }
        boolean enabled = tag.contains("enabled") ? tag.getBoolean("enabled") : true;
        int maxGamesPerDay = tag.contains("max_games_per_day") ? tag.getInt("max_games_per_day") : d.maxGamesPerDay();

        // When no global bet limits are stored, they are rebuilt from the older per-game limits by
        // migrateGlobalMin and migrateGlobalMax.
        long minBet = tag.contains("min_bet_spur")
                ? tag.getLong("min_bet_spur")
                : migrateGlobalMin(tag, d.minBetSpur());
        long maxBet = tag.contains("max_bet_spur")
                ? tag.getLong("max_bet_spur")
                : migrateGlobalMax(tag, d.maxBetSpur());

        boolean coinEnabled = tag.contains("coin_toss_enabled") ? tag.getBoolean("coin_toss_enabled") : true;
        int coinOdds = decodeCoinOdds(tag, d.coinTossOddsSlider());

        boolean traderEnabled = tag.contains("trader_enabled") ? tag.getBoolean("trader_enabled") : true;
        // Legacy basis points are divided by 100, so 250 becomes a 2.5 percent swing; clampPct
        // bounds the result later.
        double traderSwingPct = tag.contains("trader_max_swing_percent")
                ? tag.getDouble("trader_max_swing_percent")
                : tag.contains("trader_max_swing_basis_points")
                ? tag.getInt("trader_max_swing_basis_points") / 100.0
                : d.traderMaxSwingPercent();
        int traderOdds = tag.contains("trader_odds_slider")
                ? GamblingSettings.clampOddsSlider(tag.getInt("trader_odds_slider"))
                : d.traderOddsSlider();

        boolean minesEnabled = tag.contains("minesweeper_enabled") ? tag.getBoolean("minesweeper_enabled") : true;
        int gridSide = decodeGridSide(tag, d.minesweeperGridSide());
        // The cell count is at least 4, so a side of 1 still yields four cells; a side of 5 gives
        // 25, and that count bounds the mine count further down.
        int cellCount = Math.max(4, gridSide * gridSide);
        int mineCount = tag.contains("minesweeper_mine_count")
                ? tag.getInt("minesweeper_mine_count")
                : GamblingSettings.minesForGrid(cellCount);
        // Older saves stored 5 mines on a 5x5 grid; recompute that case from the grid size.
        if (!tag.contains("minesweeper_mine_count_v2") && mineCount == 5 && cellCount == 25) {
            mineCount = GamblingSettings.minesForGrid(cellCount);
        }
        double minesStart = tag.contains("minesweeper_start_multiplier")
                ? tag.getDouble("minesweeper_start_multiplier")
                : d.minesweeperStartMultiplier();
        double minesStep = tag.contains("minesweeper_step_multiplier")
                ? tag.getDouble("minesweeper_step_multiplier")
                : d.minesweeperStepMultiplier();
        int minesOdds = decodeMinesOdds(tag, d.minesweeperOddsSlider());

        boolean moonEnabled = tag.contains("to_the_moon_enabled") ? tag.getBoolean("to_the_moon_enabled") : true;
        double crashPct = tag.contains("to_the_moon_crash_chance_percent")
                ? tag.getDouble("to_the_moon_crash_chance_percent")
                : tag.contains("to_the_moon_crash_chance_bps")
                ? tag.getInt("to_the_moon_crash_chance_bps") / 100.0
                : d.toTheMoonCrashChancePercent();
        int moonOdds = tag.contains("to_the_moon_odds_slider")
                ? GamblingSettings.clampOddsSlider(tag.getInt("to_the_moon_odds_slider"))
                : d.toTheMoonOddsSlider();
        double startMult = tag.contains("to_the_moon_start_multiplier")
                ? tag.getDouble("to_the_moon_start_multiplier")
                : d.toTheMoonStartMultiplier();
        double maxMult = tag.contains("to_the_moon_max_multiplier")
                ? tag.getDouble("to_the_moon_max_multiplier")
                : d.toTheMoonMaxMultiplier();
        ToTheMoonStepMode stepMode = tag.contains("to_the_moon_step_mode")
                ? ToTheMoonStepMode.fromString(tag.getString("to_the_moon_step_mode"))
                : d.toTheMoonStepModeOrDefault();
        double stepValue = tag.contains("to_the_moon_step_value")
                ? tag.getDouble("to_the_moon_step_value")
                : d.toTheMoonStepValue();
        // Legacy millisecond intermissions are truncated to whole seconds with a floor of one, so
        // 1500 ms and 500 ms both become 1 second.
        long intermissionSec = tag.contains("to_the_moon_intermission_seconds")
                ? tag.getLong("to_the_moon_intermission_seconds")
                : tag.contains("to_the_moon_intermission_ms")
                ? Math.max(1L, tag.getLong("to_the_moon_intermission_ms") / 1000L)
                : d.toTheMoonIntermissionSeconds();
        long stepMs = tag.contains("to_the_moon_step_interval_ms")
                ? tag.getLong("to_the_moon_step_interval_ms")
                : d.toTheMoonStepIntervalMs();

        boolean overUnderEnabled = tag.contains("over_under_enabled") ? tag.getBoolean("over_under_enabled") : true;
        int overUnderOdds = tag.contains("over_under_odds_slider")
                ? GamblingSettings.clampOddsSlider(tag.getInt("over_under_odds_slider"))
                : d.overUnderOddsSlider();

        boolean announceBigWins = tag.contains("announce_big_wins") && tag.getBoolean("announce_big_wins");

        // Clamping runs only after all reads, so the maximum multiplier can be bound to the
        // already clamped start value.
        startMult = clampMult(startMult, 0.1D, 5.0D);
        // The maximum stays at least 0.1 above the start: a start of 5.0 with a stored maximum of
        // 3.0 gives a maximum of 5.1.
        maxMult = Math.max(startMult + 0.1D, clampMult(maxMult, 1.0D, 50.0D));
        stepValue = GamblingSettings.clampStepValue(stepMode, stepValue);
        minesStart = clampMult(minesStart, 0.1D, 10.0D);
        minesStep = clampMult(minesStep, 1.01D, 5.0D);
        // Keeps at least one mine and at least one free cell: on 25 cells a stored 30 becomes 24
        // and a stored 0 becomes 1.
        mineCount = Math.max(1, Math.min(cellCount - 1, mineCount));
        traderSwingPct = clampPct(traderSwingPct, 0.01D, 100.0D);
        crashPct = clampPct(crashPct, 0.01D, 100.0D);

        // The remaining bounds are applied inline. Counts and bets can't go negative, the grid
        // side stays within 2 to 12, the intermission is at least one second and the step interval
        // lies between 100 and 2000 ms.
        return new GamblingSettings(
                enabled,
                Math.max(0, maxGamesPerDay),
                Math.max(0L, minBet),
                Math.max(0L, maxBet),
                coinEnabled,
                coinOdds,
                traderEnabled,
                traderSwingPct,
                traderOdds,
                minesEnabled,
                Math.max(2, Math.min(12, gridSide)),
                mineCount,
                minesStart,
                minesStep,
                minesOdds,
                moonEnabled,
                crashPct,
                moonOdds,
                startMult,
                maxMult,
                stepMode,
                stepValue,
                Math.max(1L, intermissionSec),
                Math.max(100L, Math.min(2000L, stepMs)),
                overUnderEnabled,
                overUnderOdds,
                announceBigWins);
    }

    /**
     * A legacy house-edge percentage is capped to 0..49 and then mapped onto the slider by adding
     * 50. An edge of 2.5 rounds to 3 and gives 53 before clampOddsSlider.
     */
    private static int decodeCoinOdds(CompoundTag tag, int fallback) {
        if (tag.contains("coin_toss_odds_slider")) {
            return GamblingSettings.clampOddsSlider(tag.getInt("coin_toss_odds_slider"));
        }
        if (tag.contains("coin_toss_house_edge_percent")) {
            double edge = Math.max(0.0D, Math.min(49.0D, tag.getDouble("coin_toss_house_edge_percent")));
            return GamblingSettings.clampOddsSlider(50 + (int) Math.round(edge));
        }
        return fallback;
    }

    private static int decodeMinesOdds(CompoundTag tag, int fallback) {
        if (!tag.contains("minesweeper_odds_slider")) {
            return fallback;
        }
        int raw = GamblingSettings.clampOddsSlider(tag.getInt("minesweeper_odds_slider"));
        // Saves without the polarity marker used the inverted slider direction.
        if (!tag.contains("minesweeper_odds_polarity_v2")) {
            // For example, an unmarked slider value of 30 is read as 70.
            return GamblingSettings.clampOddsSlider(100 - raw);
        }
        return raw;
    }

    /**
     * Resolves the side length from one of three layouts: the explicit side key, a cell count
     * marked by the v2 flag, or an unmarked legacy value that may be either a side or a count.
     */
    private static int decodeGridSide(CompoundTag tag, int defaultSide) {
        if (tag.contains("minesweeper_grid_side")) {
            return tag.getInt("minesweeper_grid_side");
        }
        if (!tag.contains("minesweeper_grid_size")) {
            return defaultSide;
        }
        int raw = tag.getInt("minesweeper_grid_size");
        if (tag.contains("minesweeper_grid_side_v2")) {
            // With the marker, the stored value is a cell count, so 25 yields side 5; values below
            // 4 are lifted to 4 first, which gives side 2.
            return Math.max(2, (int) Math.round(Math.sqrt(Math.max(4, raw))));
        }
        // Without the marker, values up to 12 are taken as a side and larger ones as a cell count:
        // 8 stays 8, 36 becomes 6 and 13 rounds to 4.
        return raw > 12 ? Math.max(2, (int) Math.round(Math.sqrt(raw))) : Math.max(2, raw);
    }

    // Legacy per-game minimums: the largest one becomes the global minimum.
    private static long migrateGlobalMin(CompoundTag tag, long fallback) {
        // Starts at zero, so negative legacy minimums add nothing; a coin toss minimum of 10 and a
        // trader minimum of 50 give a global minimum of 50.
        long min = 0L;
        boolean any = false;
        for (String key : new String[] {
                "coin_toss_min_bet_spur",
                "trader_min_bet_spur",
                "minesweeper_min_bet_spur",
                "to_the_moon_min_bet_spur"
        }) {
            if (tag.contains(key)) {
                min = Math.max(min, tag.getLong(key));
                any = true;
            }
        }
        return any ? min : fallback;
    }

    // Legacy per-game maximums: the smallest positive one becomes the global maximum.
    private static long migrateGlobalMax(CompoundTag tag, long fallback) {
        long max = 0L;
        boolean any = false;
        for (String key : new String[] {
                "coin_toss_max_bet_spur",
                "trader_max_bet_spur",
                "minesweeper_max_bet_spur",
                "to_the_moon_max_bet_spur"
        }) {
            if (tag.contains(key)) {
                long v = tag.getLong(key);
                if (v > 0L) {
                    // Zero and negative maximums are skipped, and the first positive one seeds the
                    // minimum: 500 and 200 give 200, and 0 with 300 gives 300.
                    max = any ? Math.min(max, v) : v;
                    any = true;
                }
            }
        }
        return any ? max : fallback;
    }

    /**
     * Rounds to one decimal place before clamping, so 2.34 becomes 2.3; NaN or infinity yields the
     * lower bound.
     */
    private static double clampMult(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, Math.round(value * 10.0D) / 10.0D));
    }

    private static double clampPct(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min;
        }
        // Works like clampMult but rounds to two decimals, so a stored 0.004 rounds to 0 and is
        // then raised to the 0.01 floor.
        return Math.max(min, Math.min(max, Math.round(value * 100.0D) / 100.0D));
    }
}
