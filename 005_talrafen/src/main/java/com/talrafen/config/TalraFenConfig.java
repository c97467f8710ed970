/*
 * Builds the mod's NeoForge ModConfigSpec in a static initializer and exposes typed getters and
 * two saving setters. The global switches, the auto-reset percent and the regen pacing sit at top
 * level. A "tiers" section holds one subsection t1..tN per tier, each with a floor block, a wall
 * block and an ore-band list. The tier getters clamp the tier number into 1..TIER_COUNT, trim and
 * lowercase block ids, and fall back to built-in defaults when a value is missing, blank or
 * unparseable. Ore-band strings of the form "itemId|top|bottom" go through one parser, both to
 * validate config entries and to turn them into TierOreBand records.
 */
package com.talrafen.config;

import com.talrafen.TalraFen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TalraFenConfig {
    /**
     * SPEC is assigned at the end of the static block. Values read through get() depend on this
     * spec being registered and loaded by NeoForge.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLE_TALRAFEN;
    private static final ModConfigSpec.BooleanValue GENERATE_MINES;
    private static final ModConfigSpec.DoubleValue AUTO_RESET_PERCENT;
    private static final ModConfigSpec.IntValue MINE_REGEN_LAYERS_PER_STEP;
    private static final ModConfigSpec.IntValue MINE_REGEN_TICK_INTERVAL;
    /**
     * These maps are filled once in the static block under keys 1..TIER_COUNT and are only read
     * afterwards. The tier getters clamp their tier before the lookup.
     */
    private static final Map<Integer, ModConfigSpec.ConfigValue<String>> TIER_FLOOR_BLOCKS = new LinkedHashMap<>();
    private static final Map<Integer, ModConfigSpec.ConfigValue<String>> TIER_WALL_BLOCKS = new LinkedHashMap<>();
    private static final Map<Integer, ModConfigSpec.ConfigValue<List<? extends String>>> TIER_ORE_BANDS = new LinkedHashMap<>();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                "Master switch for TalraFen gameplay (economy, UI, guards).",
                "Toggle in-game with /mine admin enable <true|false>. Default: false."
        );
        ENABLE_TALRAFEN = builder.define("enableTalrafen", false);
        builder.comment(
                "Allow WorldEdit mine/skyblock plot generation and rebuilds.",
                "Requires enableTalrafen=true. Toggle with /mine admin generate <true|false>. Default: false."
        );
        GENERATE_MINES = builder.define("generateMines", false);
        builder.comment("Mine auto-reset threshold percent (0.1 to 100).");
        // The value is a percent. The default 5.0 becomes a ratio of 0.05 through
        // mineAutoResetRatio.
        AUTO_RESET_PERCENT = builder.defineInRange("mineAutoResetPercent", 5.0D, 0.1D, 100.0D);
        builder.comment("Mine regeneration pace. Lower values reduce lag spikes.");
        MINE_REGEN_LAYERS_PER_STEP = builder.defineInRange("mineRegenLayersPerStep", 4, 1, 64);
        // Interval in server ticks, from 1 to 40.
        MINE_REGEN_TICK_INTERVAL = builder.defineInRange("mineRegenTickInterval", 1, 1, 40);

        builder.comment("Per-tier generation settings. One section per mine tier.");
        builder.push("tiers");
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            // The copy is needed because the supplier lambda below cannot capture the loop
            // variable tier, which is not effectively final.
            final int configTier = tier;
            builder.push("t" + tier);
            TIER_FLOOR_BLOCKS.put(tier, builder
                    .comment("Rim/platform floor block for tier " + tier + ".")
                    .define("floorBlock", defaultFloorForTier(tier)));
            TIER_WALL_BLOCKS.put(tier, builder
                    .comment("Perimeter wall block for tier " + tier + ".")
                    .define("wallBlock", defaultWallForTier(tier)));
            TIER_ORE_BANDS.put(tier, builder
                    .comment(
                            "Ore density entries: itemId|topDensity|bottomDensity (percent-like weights).",
                            "Example: minecraft:coal|6.7|9.1"
                    )
                    .defineListAllowEmpty(
                            List.of("oreBands"),
                            () -> new ArrayList<>(defaultOreBandsForTier(configTier)),
                            TalraFenConfig::isValidOreBand
                    ));
            // Each push needs a matching pop, or later keys would nest inside the previous tier's
            // section.
            builder.pop();
        }
        builder.pop();
        SPEC = builder.build();
    }

    private TalraFenConfig() {
    }

    public static boolean enabled() {
        return ENABLE_TALRAFEN.get();
    }

    /** True when TalraFen is enabled and mine generation is allowed. */
    public static boolean canGenerate() {
        return enabled() && GENERATE_MINES.get();
    }

    public static boolean generationEnabled() {
        // Returns the raw flag without checking the master switch. Callers such as resetMine check
        // enabled() separately.
        return GENERATE_MINES.get();
    }

    public static void setEnabled(boolean value) {
        ENABLE_TALRAFEN.set(value);
        // save() writes the change to the file right away, so it survives a restart.
        ENABLE_TALRAFEN.save();
    }

    public static void setGenerationEnabled(boolean value) {
        GENERATE_MINES.set(value);
        GENERATE_MINES.save();
    }

    public static double mineAutoResetPercent() {
        return AUTO_RESET_PERCENT.get();
    }

    public static double mineAutoResetRatio() {
        return mineAutoResetPercent() / 100.0D;
    }

    public static int mineRegenLayersPerStep() {
        // The config already bounds this to 1..64. The extra Math.max keeps callers from ever
        // getting a value below 1.
        return Math.max(1, MINE_REGEN_LAYERS_PER_STEP.get());
    }

    public static int mineRegenTickInterval() {
        return Math.max(1, MINE_REGEN_TICK_INTERVAL.get());
    }

    public static String floorBlockId(int tier) {
        // An out-of-range tier reads the nearest tier's section. For example, tier 0 reads t1.
        // defaultFloorForTier clamps in the same way, so the fallback matches that section.
        return valueOrDefault(TIER_FLOOR_BLOCKS.get(normalizedTier(tier)), defaultFloorForTier(tier));
    }

    public static String wallBlockId(int tier) {
        return valueOrDefault(TIER_WALL_BLOCKS.get(normalizedTier(tier)), defaultWallForTier(tier));
    }

    /**
     * A configured list that yields no valid band, whether empty or all rejected, falls back to
     * the defaults for the clamped tier. Each call parses the bands again and returns a new list.
     */
    public static List<TierOreBand> oreBandsForTier(int tier) {
        int normalized = normalizedTier(tier);
        ModConfigSpec.ConfigValue<List<? extends String>> config = TIER_ORE_BANDS.get(normalized);
        List<TierOreBand> bands = new ArrayList<>();
        if (config != null) {
            for (String raw : config.get()) {
                TierOreBand parsed = parseOreBand(raw);
                if (parsed != null) {
                    bands.add(parsed);
                }
            }
        }
        if (!bands.isEmpty()) {
            return bands;
        }
        List<TierOreBand> fallback = new ArrayList<>();
        for (String raw : defaultOreBandsForTier(normalized)) {
            TierOreBand parsed = parseOreBand(raw);
            if (parsed != null) {
                fallback.add(parsed);
            }
        }
        return fallback;
    }

    private static int normalizedTier(int tier) {
        // Clamps to the range 1..TIER_COUNT. For example, -3 becomes 1, and TIER_COUNT + 5 becomes
        // TIER_COUNT.
        return Math.max(1, Math.min(TalraFen.TIER_COUNT, tier));
    }

    private static String valueOrDefault(ModConfigSpec.ConfigValue<String> value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String raw = value.get();
        // A null or blank value gives the default. Otherwise " Minecraft:Stone " becomes
        // "minecraft:stone".
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The parameter is Object because the list validator hands over raw values from the file,
     * which may not be strings.
     */
    private static boolean isValidOreBand(Object raw) {
        if (!(raw instanceof String line)) {
            return false;
        }
        return parseOreBand(line) != null;
    }

    private static TierOreBand parseOreBand(String raw) {
        if (raw == null) {
            return null;
        }
        // The pipe is escaped because split takes a regex. "minecraft:coal|7.0|10.0" yields 3
        // parts. String.split drops trailing empty strings, so "a|1|" yields 2 parts and is
        // rejected.
        String[] parts = raw.trim().split("\\|");
        if (parts.length != 3) {
            return null;
        }
        String itemId = parts[0].trim().toLowerCase(Locale.ROOT);
        if (itemId.isBlank()) {
            return null;
        }
        try {
            // Negative densities are clamped to 0, and a band whose two densities are both 0 is
            // rejected. A number that fails to parse throws NumberFormatException, which the catch
            // below turns into null.
            double top = Math.max(0.0D, Double.parseDouble(parts[1].trim()));
            double bottom = Math.max(0.0D, Double.parseDouble(parts[2].trim()));
            if (top <= 0.0D && bottom <= 0.0D) {
                return null;
            }
            return new TierOreBand(itemId, top, bottom);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String defaultFloorForTier(int tier) {
        // Cases 1..9 are listed; every tier above 9 uses the default branch.
        return switch (normalizedTier(tier)) {
            case 1 -> "minecraft:oak_planks";
            case 2 -> "minecraft:birch_planks";
            case 3 -> "minecraft:white_concrete";
            case 4 -> "minecraft:light_gray_concrete";
            case 5 -> "minecraft:gray_concrete";
            case 6 -> "minecraft:black_concrete";
            case 7 -> "minecraft:brown_concrete";
            case 8 -> "minecraft:red_concrete";
            case 9 -> "minecraft:orange_concrete";
            default -> "minecraft:magma_block";
        };
    }

    private static String defaultWallForTier(int tier) {
        return switch (normalizedTier(tier)) {
            case 1 -> "minecraft:dark_oak_planks";
            case 2 -> "minecraft:oak_planks";
            case 3 -> "minecraft:birch_planks";
            case 4 -> "minecraft:white_concrete";
            case 5 -> "minecraft:light_gray_concrete";
            case 6 -> "minecraft:gray_concrete";
            case 7 -> "minecraft:black_concrete";
            case 8 -> "minecraft:brown_concrete";
            case 9 -> "minecraft:red_concrete";
            default -> "minecraft:magma_block";
        };
    }

    private static List<String> defaultOreBandsForTier(int tier) {
        List<String> bands = new ArrayList<>();
        // Each default list is the filler block followed by three ores. The filler's first weight
        // is larger than its second, while each ore's first weight is smaller. For example, tier 1
        // stone goes from 86 to 74 while coal goes from 7 to 10.
        switch (normalizedTier(tier)) {
            case 1 -> {
                bands.add("minecraft:stone|86.0|74.0");
                bands.add("minecraft:coal|7.0|10.0");
                bands.add("minecraft:raw_copper|5.5|8.0");
                bands.add("minecraft:raw_iron|1.5|2.5");
            }
            case 2 -> {
                bands.add("minecraft:stone|76.0|62.0");
                bands.add("minecraft:coal|8.0|11.0");
                bands.add("minecraft:raw_copper|6.0|8.0");
                bands.add("minecraft:raw_iron|10.0|14.0");
            }
            case 3 -> {
                bands.add("minecraft:stone|70.0|56.0");
                bands.add("minecraft:raw_iron|14.0|18.0");
                bands.add("minecraft:coal|6.0|8.0");
                bands.add("minecraft:raw_gold|5.0|9.0");
            }
            case 4 -> {
                bands.add("minecraft:stone|66.0|52.0");
                bands.add("minecraft:raw_iron|12.0|15.0");
                bands.add("minecraft:raw_gold|10.0|14.0");
                bands.add("minecraft:emerald|4.0|7.0");
            }
            case 5 -> {
                bands.add("minecraft:stone|60.0|46.0");
                bands.add("minecraft:raw_gold|12.0|16.0");
                bands.add("minecraft:emerald|10.0|14.0");
                bands.add("minecraft:raw_iron|8.0|10.0");
            }
            case 6 -> {
                bands.add("minecraft:stone|58.0|44.0");
                bands.add("minecraft:emerald|12.0|16.0");
                bands.add("minecraft:raw_gold|10.0|12.0");
                bands.add("minecraft:diamond|4.0|7.0");
            }
            case 7 -> {
                bands.add("minecraft:deepslate|54.0|40.0");
                bands.add("minecraft:emerald|12.0|15.0");
                bands.add("minecraft:diamond|12.0|16.0");
                bands.add("minecraft:raw_gold|8.0|10.0");
            }
            case 8 -> {
                bands.add("minecraft:deepslate|52.0|38.0");
                bands.add("minecraft:diamond|14.0|18.0");
                bands.add("minecraft:emerald|10.0|12.0");
                bands.add("minecraft:ancient_debris|3.0|5.0");
            }
            case 9 -> {
                bands.add("minecraft:deepslate|48.0|34.0");
                bands.add("minecraft:diamond|16.0|20.0");
                bands.add("minecraft:ancient_debris|8.0|12.0");
                bands.add("minecraft:emerald|10.0|12.0");
            }
            default -> {
                bands.add("minecraft:deepslate|42.0|28.0");
                bands.add("minecraft:diamond|20.0|24.0");
                bands.add("minecraft:ancient_debris|14.0|18.0");
                bands.add("minecraft:emerald|10.0|12.0");
            }
        }
        return bands;
    }

    /**
     * When built by parseOreBand, itemId is trimmed and lowercased, and both densities are 0 or
     * above, with at least one of them above 0.
     */
    public record TierOreBand(String itemId, double topDensityPct, double bottomDensityPct) {
    }
}
