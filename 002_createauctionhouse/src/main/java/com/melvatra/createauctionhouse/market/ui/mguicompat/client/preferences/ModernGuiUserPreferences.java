/*
 * Holds the client's GUI preferences (theme, UI scale, density, chart kind and per-screen-family
 * overrides) in static fields backed by modern_gui/user_preferences.json in the config directory.
 * Every public accessor and setter first calls ensureLoaded, so the file is read lazily, once per
 * run. Each setter turns null or out-of-range input into a default or a valid level, returns early
 * when nothing changes, and otherwise rewrites the whole file through save. Density is kept both
 * as a legacy preset string and as three numeric levels, and the setters and load keep the string
 * in step with the main level.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.preferences;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPreferenceKind;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.scale.UiScalePreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.DensityPreset;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeRegistry;
import com.melvatra.moderngui.ModernGuiMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public final class ModernGuiUserPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "user_preferences.json";

    private static final String KEY_THEME = "themePreset";
    private static final String KEY_SCALE = "uiScalePreset";
    private static final String KEY_DENSITY = "densityPreset";
    private static final String KEY_DENSITY_LEVEL = "densityLevel";
    private static final String KEY_HORIZONTAL_DENSITY_LEVEL = "horizontalDensityLevel";
    private static final String KEY_VERTICAL_DENSITY_LEVEL = "verticalDensityLevel";
    private static final String KEY_CHART_PREFERENCE = "chartPreferenceKind";
    private static final String KEY_OVERRIDES = "screenFamilyOverrides";

    /**
     * Set at the very start of load, so a missing or unreadable file is not read again; the
     * defaults below, or whatever was read before a failure, stay in use.
     */
    private static boolean loaded;
    private static String themePreset = ThemeRegistry.EMBER.id();
    private static String uiScalePreset = UiScalePreset.MS.id();
    private static String densityPreset = "comfortable";
    private static int densityLevel = 3;
    private static int horizontalDensityLevel = 3;
    private static int verticalDensityLevel = 3;
    private static ChartPreferenceKind chartPreferenceKind = ChartPreferenceKind.AUTO;
    /**
     * Maps a screen family key to a JSON object that may carry themePreset or uiScalePreset. It is
     * filled only by load and written back unchanged by save.
     */
    private static final Map<String, JsonObject> screenFamilyOverrides = new HashMap<>();

    private ModernGuiUserPreferences() {
    }

    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    public static String themePreset() {
        ensureLoaded();
        return themePreset;
    }

    public static String uiScalePreset() {
        ensureLoaded();
        return uiScalePreset;
    }

    public static void setThemePreset(String id) {
        ensureLoaded();
        // A null or empty id falls back to the EMBER theme, so the stored value is never empty.
        String next = id != null && !id.isEmpty() ? id : ThemeRegistry.EMBER.id();
        if (next.equals(themePreset)) {
            return;
        }
        themePreset = next;
        save();
    }

    public static void setUiScalePreset(String id) {
        ensureLoaded();
        String next = id != null && !id.isEmpty() ? id : UiScalePreset.MS.id();
        if (next.equals(uiScalePreset)) {
            return;
        }
        uiScalePreset = next;
        save();
    }

    public static String densityPreset() {
        ensureLoaded();
        return densityPreset;
    }

    public static void setDensityPreset(String id) {
        ensureLoaded();
        String next = id != null && !id.isEmpty() ? id : "comfortable";
        if (next.equals(densityPreset)) {
            return;
        }
        densityPreset = next;
        // Changing the preset overwrites all three levels. For example, setDensityPreset("dense")
        // sets every level to 2, and the sync inside the migration then stores the preset as
        // "comfortable".
        migrateLegacyDensityPreset(next);
        save();
    }

    public static int densityLevel() {
        ensureLoaded();
        return densityLevel;
    }

    public static void setDensityLevel(int level) {
        ensureLoaded();
        // The level is normalized through DensityPreset.byLevel, so only levels that DensityPreset
        // returns are stored.
        int next = clampDensityLevel(level);
        if (next == densityLevel) {
            return;
        }
        densityLevel = next;
        // Only the main level drives the preset string: level 4 or above gives "compact", and
        // anything lower gives "comfortable". The horizontal and vertical setters leave the preset
        // alone.
        syncLegacyDensityPreset();
        save();
    }

    public static int horizontalDensityLevel() {
        ensureLoaded();
        return horizontalDensityLevel;
    }

    public static void setHorizontalDensityLevel(int level) {
        ensureLoaded();
        int next = clampDensityLevel(level);
        if (next == horizontalDensityLevel) {
            return;
        }
        horizontalDensityLevel = next;
        save();
    }

    public static int verticalDensityLevel() {
        ensureLoaded();
        return verticalDensityLevel;
    }

    public static void setVerticalDensityLevel(int level) {
        ensureLoaded();
        int next = clampDensityLevel(level);
        if (next == verticalDensityLevel) {
            return;
        }
        verticalDensityLevel = next;
        save();
    }

    public static ChartPreferenceKind chartPreferenceKind() {
        ensureLoaded();
        return chartPreferenceKind;
    }

    public static void setChartPreferenceKind(ChartPreferenceKind kind) {
        ensureLoaded();
        // A null kind is stored as AUTO.
        ChartPreferenceKind next = kind == null ? ChartPreferenceKind.AUTO : kind;
        if (next == chartPreferenceKind) {
            return;
        }
        chartPreferenceKind = next;
        save();
    }

    public static String themePresetForFamily(String familyKey) {
        ensureLoaded();
        // A null or empty family key always uses the global theme.
        if (familyKey == null || familyKey.isEmpty()) {
            return themePreset();
        }
        JsonObject o = screenFamilyOverrides.get(familyKey);
        // An override applies only when that family's object has the key; otherwise the global
        // value is used.
        if (o != null && o.has(KEY_THEME)) {
            return o.get(KEY_THEME).getAsString();
        }
        return themePreset();
    }

    public static String uiScalePresetForFamily(String familyKey) {
        ensureLoaded();
        if (familyKey == null || familyKey.isEmpty()) {
            return uiScalePreset();
        }
        JsonObject o = screenFamilyOverrides.get(familyKey);
        if (o != null && o.has(KEY_SCALE)) {
            return o.get(KEY_SCALE).getAsString();
        }
        return uiScalePreset();
    }

    private static Path filePath() {
        return FMLPaths.CONFIGDIR.get().resolve("modern_gui").resolve(FILE_NAME);
    }

    private static void load() {
        // The flag is set before reading, so a failure below cannot cause repeated load attempts.
        loaded = true;
        Path path = filePath();
        // With no file, every field keeps its built-in default.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here. The catch below logs it, and any
            // fields assigned before the failure keep their new values.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has(KEY_THEME)) {
                themePreset = root.get(KEY_THEME).getAsString();
            }
            if (root.has(KEY_SCALE)) {
                uiScalePreset = root.get(KEY_SCALE).getAsString();
            }
            if (root.has(KEY_DENSITY)) {
                densityPreset = root.get(KEY_DENSITY).getAsString();
            }
            if (root.has(KEY_DENSITY_LEVEL)) {
                densityLevel = clampDensityLevel(root.get(KEY_DENSITY_LEVEL).getAsInt());
            } else {
                // Files without numeric levels get them from the preset: "compact" gives 4 and
                // anything else gives 2. A file that has no density keys at all therefore yields
                // 2, not the default of 3.
                densityLevel = legacyDensityLevel(densityPreset);
            }
            if (root.has(KEY_HORIZONTAL_DENSITY_LEVEL)) {
                horizontalDensityLevel = clampDensityLevel(root.get(KEY_HORIZONTAL_DENSITY_LEVEL).getAsInt());
            } else {
                horizontalDensityLevel = legacyDensityLevel(densityPreset);
            }
            if (root.has(KEY_VERTICAL_DENSITY_LEVEL)) {
                verticalDensityLevel = clampDensityLevel(root.get(KEY_VERTICAL_DENSITY_LEVEL).getAsInt());
            } else {
                verticalDensityLevel = legacyDensityLevel(densityPreset);
            }
            if (root.has(KEY_CHART_PREFERENCE)) {
                chartPreferenceKind = ChartPreferenceKind.byId(root.get(KEY_CHART_PREFERENCE).getAsString());
            } else {
                chartPreferenceKind = ChartPreferenceKind.AUTO;
            }
            // The preset string is rebuilt from the loaded level. For example, a file with
            // "compact" and densityLevel 3 ends up with "comfortable".
            syncLegacyDensityPreset();
            // Cleared before refilling so that only the file's overrides remain.
            screenFamilyOverrides.clear();
            if (root.has(KEY_OVERRIDES) && root.get(KEY_OVERRIDES).isJsonObject()) {
                JsonObject overrides = root.getAsJsonObject(KEY_OVERRIDES);
                for (String key : overrides.keySet()) {
                    // Override entries that are not JSON objects are dropped.
                    if (overrides.get(key).isJsonObject()) {
                        screenFamilyOverrides.put(key, overrides.getAsJsonObject(key));
                    }
                }
            }
        } catch (Exception e) {
            ModernGuiMod.LOGGER.warn("Failed to load Modern GUI user preferences from {}", path, e);
        }
    }

    private static void save() {
        try {
            Path path = filePath();
            // Creates the modern_gui folder on the first save.
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            root.addProperty(KEY_THEME, themePreset);
            root.addProperty(KEY_SCALE, uiScalePreset);
            root.addProperty(KEY_DENSITY, densityPreset);
            root.addProperty(KEY_DENSITY_LEVEL, densityLevel);
            root.addProperty(KEY_HORIZONTAL_DENSITY_LEVEL, horizontalDensityLevel);
            root.addProperty(KEY_VERTICAL_DENSITY_LEVEL, verticalDensityLevel);
            root.addProperty(KEY_CHART_PREFERENCE, chartPreferenceKind.id());
            // The overrides key is written only when at least one override exists.
            if (!screenFamilyOverrides.isEmpty()) {
                JsonObject overrides = new JsonObject();
                screenFamilyOverrides.forEach(overrides::add);
                root.add(KEY_OVERRIDES, overrides);
            }
            // The writer truncates the existing file and replaces it with the full current state.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            ModernGuiMod.LOGGER.warn("Failed to save Modern GUI user preferences", e);
        }
    }

    private static void migrateLegacyDensityPreset(String preset) {
        int level = legacyDensityLevel(preset);
        densityLevel = level;
        horizontalDensityLevel = level;
        verticalDensityLevel = level;
        syncLegacyDensityPreset();
    }

    private static int legacyDensityLevel(String preset) {
        // The "compact" check ignores case, and every other preset name maps to level 2.
        return "compact".equalsIgnoreCase(preset) ? 4 : 2;
    }

    private static int clampDensityLevel(int level) {
        return DensityPreset.byLevel(level).level();
    }

    private static void syncLegacyDensityPreset() {
        // Level 4 and above maps to "compact", lower levels to "comfortable".
        densityPreset = densityLevel >= 4 ? "compact" : "comfortable";
    }
}
