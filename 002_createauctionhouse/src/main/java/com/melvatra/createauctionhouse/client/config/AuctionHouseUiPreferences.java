/*
 * Stores per-player client UI layout preferences in a JSON file under the client config root:
 * three pane split ratios and on/off flags for history sources. State lives in a static map from a
 * player key to a JSON object. The key is the local player's UUID string, or "local" when there is
 * no player. The map is read from disk on the first public call, and the whole map is rewritten
 * after any setter changes a value. Getters clamp stored values and fall back to defaults, so an
 * out-of-range number in the file never reaches the UI.
 */
package com.melvatra.createauctionhouse.client.config;

import com.melvatra.createauctionhouse.CreateAuctionHouseMod;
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
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class AuctionHouseUiPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String FILE_NAME = "ui_preferences.json";
    private static final String KEY_PLAYERS = "players";
    private static final String KEY_HISTORY_CHART_SPLIT = "historyChartSplitRatio";
    private static final String KEY_LEADERBOARD_PANES_SPLIT = "leaderboardPanesSplitRatio";
    private static final String KEY_WALLET_STATS_SPLIT = "walletStatsSplitRatio";
    private static final double DEFAULT_HISTORY_CHART_SPLIT = 0.5D;
    private static final double DEFAULT_LEADERBOARD_PANES_SPLIT = 0.5D;
    private static final double DEFAULT_WALLET_STATS_SPLIT = 0.5D;

    /**
     * Set at the very start of load, so a missing or unreadable file is not retried on later
     * calls.
     */
    private static boolean loaded;
    /**
     * Setters change these objects in place, and save serialises them as they stand, so nothing
     * else has to be kept in sync.
     */
    private static final Map<String, JsonObject> byPlayer = new HashMap<>();

    private AuctionHouseUiPreferences() {
    }

    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Returns the saved ratio clamped to 0 to 0.75, or 0.5 when the current player has no entry;
     * reading never creates an entry.
     */
    public static double historyChartSplitRatio() {
        ensureLoaded();
        JsonObject player = playerObject(false);
        if (player != null && player.has(KEY_HISTORY_CHART_SPLIT)) {
            return clampHistoryRatio(player.get(KEY_HISTORY_CHART_SPLIT).getAsDouble());
        }
        return DEFAULT_HISTORY_CHART_SPLIT;
    }

    public static void setHistoryChartSplitRatio(double ratio) {
        ensureLoaded();
        double next = clampHistoryRatio(ratio);
        JsonObject player = playerObject(true);
        // A new value within 0.0001 of the stored one counts as unchanged and causes no write; for
        // example, stored 0.5 with next 0.50004 skips the save, while 0.5002 rewrites the file.
        if (!player.has(KEY_HISTORY_CHART_SPLIT)
                || !(Math.abs(player.get(KEY_HISTORY_CHART_SPLIT).getAsDouble() - next) < 0.0001D)) {
            player.addProperty(KEY_HISTORY_CHART_SPLIT, next);
            save();
        }
    }

    public static double leaderboardPanesSplitRatio() {
        ensureLoaded();
        JsonObject player = playerObject(false);
        if (player != null && player.has(KEY_LEADERBOARD_PANES_SPLIT)) {
            return clampLeaderboardRatio(player.get(KEY_LEADERBOARD_PANES_SPLIT).getAsDouble());
        }
        return DEFAULT_LEADERBOARD_PANES_SPLIT;
    }

    public static void setLeaderboardPanesSplitRatio(double ratio) {
        ensureLoaded();
        double next = clampLeaderboardRatio(ratio);
        JsonObject player = playerObject(true);
        if (!player.has(KEY_LEADERBOARD_PANES_SPLIT)
                || !(Math.abs(player.get(KEY_LEADERBOARD_PANES_SPLIT).getAsDouble() - next) < 0.0001D)) {
            player.addProperty(KEY_LEADERBOARD_PANES_SPLIT, next);
            save();
        }
    }

    public static double walletStatsSplitRatio() {
        ensureLoaded();
        JsonObject player = playerObject(false);
        if (player != null && player.has(KEY_WALLET_STATS_SPLIT)) {
            return clampWalletStatsRatio(player.get(KEY_WALLET_STATS_SPLIT).getAsDouble());
        }
        return DEFAULT_WALLET_STATS_SPLIT;
    }

    public static void setWalletStatsSplitRatio(double ratio) {
        ensureLoaded();
        double next = clampWalletStatsRatio(ratio);
        JsonObject player = playerObject(true);
        if (!player.has(KEY_WALLET_STATS_SPLIT)
                || !(Math.abs(player.get(KEY_WALLET_STATS_SPLIT).getAsDouble() - next) < 0.0001D)) {
            player.addProperty(KEY_WALLET_STATS_SPLIT, next);
            save();
        }
    }

    /**
     * Sources with no saved flag count as enabled, except "gambling", which stays off until set;
     * for example, with no filters saved, "Auction" normalises to "auction" and returns true.
     */
    public static boolean historySourceEnabled(String system) {
        ensureLoaded();
        String key = normalizeHistorySource(system);
        JsonObject player = playerObject(false);
        if (player != null && player.has("historySourceFilters")) {
            JsonObject filters = player.getAsJsonObject("historySourceFilters");
            if (filters.has(key)) {
                return filters.get(key).getAsBoolean();
            }
        }
        return !"gambling".equals(key);
    }

    public static void setHistorySourceEnabled(String system, boolean enabled) {
        ensureLoaded();
        String key = normalizeHistorySource(system);
        JsonObject player = playerObject(true);
        // A newly built filters object is attached to the player only when a change is actually
        // written.
        JsonObject filters = player.has("historySourceFilters")
                ? player.getAsJsonObject("historySourceFilters")
                : new JsonObject();
        if (!filters.has(key) || filters.get(key).getAsBoolean() != enabled) {
            filters.addProperty(key, enabled);
            player.add("historySourceFilters", filters);
            save();
        }
    }

    private static String normalizeHistorySource(String system) {
        // Null or blank names share the "other" key; the trim and lowercase make " Gambling " and
        // "gambling" the same entry.
        return system == null || system.isBlank() ? "other" : system.trim().toLowerCase();
    }

    /**
     * Loads first so that, if nothing was read yet, the write keeps the file's existing entries
     * instead of replacing them with an empty map.
     */
    public static void flush() {
        ensureLoaded();
        save();
    }

    /**
     * Creates and registers an empty object only when create is true, so getters never add empty
     * entries that save would then write out.
     */
    private static JsonObject playerObject(boolean create) {
        String key = currentPlayerKey();
        JsonObject existing = byPlayer.get(key);
        if (existing != null) {
            return existing;
        }
        if (!create) {
            return null;
        }
        JsonObject created = new JsonObject();
        byPlayer.put(key, created);
        return created;
    }

    private static String currentPlayerKey() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            UUID id = mc.player.getUUID();
            if (id != null) {
                return id.toString();
            }
        }
        // With no client or no player, all reads and writes go to one shared "local" entry.
        return "local";
    }

    /**
     * History split may collapse to 0 but not exceed 0.75; for example, 0.9 becomes 0.75 and -0.1
     * becomes 0.
     */
    private static double clampHistoryRatio(double ratio) {
        return Mth.clamp(ratio, 0.0D, 0.75D);
    }

    /**
     * Leaderboard and wallet splits keep both panes visible, from 0.25 to 0.75; for example, 0.1
     * becomes 0.25.
     */
    private static double clampLeaderboardRatio(double ratio) {
        return Mth.clamp(ratio, 0.25D, 0.75D);
    }

    private static double clampWalletStatsRatio(double ratio) {
        return Mth.clamp(ratio, 0.25D, 0.75D);
    }

    private static Path filePath() {
        return CreateAuctionHouseClientConfigPaths.root().resolve(FILE_NAME);
    }

    private static void load() {
        loaded = true;
        // Clearing makes a load start empty, so a missing file yields only defaults.
        byPlayer.clear();
        CreateAuctionHouseClientConfigPaths.ensureExists();
        Path path = filePath();
        if (!Files.isRegularFile(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing or non-object "players" member leaves the map empty; non-object entries
            // under it are skipped one by one.
            if (!root.has(KEY_PLAYERS) || !root.get(KEY_PLAYERS).isJsonObject()) {
                return;
            }
            JsonObject players = root.getAsJsonObject(KEY_PLAYERS);
            for (String key : players.keySet()) {
                if (players.get(key).isJsonObject()) {
                    byPlayer.put(key, players.getAsJsonObject(key));
                }
            }
        } catch (Exception exception) {
            // Any read or parse error is only logged; entries put into the map before the error
            // remain.
            CreateAuctionHouseMod.LOGGER.warn("Failed to load Auction House UI preferences from {}", path, exception);
        }
    }

    /**
     * Rebuilds the whole file from the map each time, overwriting earlier contents; an IO failure
     * is only logged, so the value stays in memory for this session but is lost on the next load.
     */
    private static void save() {
        try {
            CreateAuctionHouseClientConfigPaths.ensureExists();
            Path path = filePath();
            JsonObject root = new JsonObject();
            JsonObject players = new JsonObject();
            byPlayer.forEach(players::add);
            root.add(KEY_PLAYERS, players);
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            CreateAuctionHouseMod.LOGGER.warn("Failed to save Auction House UI preferences", exception);
        }
    }
}
