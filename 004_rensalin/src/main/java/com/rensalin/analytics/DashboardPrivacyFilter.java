/*
 * Reduces the rollup JSON to what a given viewer tier may see and returns it as a compact string
 * with the tier stamped in. Every window loses its join drill-downs, per-player engagement and
 * per-slot online lists at every tier. Dimension data is dropped or anonymised depending on
 * whether names must be hidden. Lower tiers also lose some top-level sections.
 */
package com.rensalin.analytics;

import com.rensalin.config.AsmServerConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DashboardPrivacyFilter {
    private DashboardPrivacyFilter() {}

    /**
     * The input must parse to a JSON object, otherwise Gson throws.
     */
    public static String filter(String rollupJson, AnalyticsTier tier) {
        JsonObject root = JsonParser.parseString(rollupJson).getAsJsonObject();
        root.addProperty("viewerTier", tier.name());

        // Names are hidden in privacy mode, for public viewers, and for moderators unless
        // usernames are enabled for them.
        boolean stripNames = AsmServerConfig.PRIVACY_MODE.get()
            || tier == AnalyticsTier.PUBLIC
            || (tier == AnalyticsTier.MODERATOR && !AsmServerConfig.MODERATOR_SHOW_USERNAMES.get());

        if (root.has("windows") && root.get("windows").isJsonObject()) {
            JsonObject windows = root.getAsJsonObject("windows");
            for (String key : windows.keySet()) {
                if (!windows.get(key).isJsonObject()) continue;
                stripWindowSensitive(windows.getAsJsonObject(key), stripNames, tier);
            }
        }

        if (tier == AnalyticsTier.PUBLIC) {
            root.remove("weeklyActivity");
        }

        if (tier != AnalyticsTier.ADMIN) {
            root.remove("rawEventsHint");
        }

        return root.toString();
    }

    private static void stripWindowSensitive(JsonObject win, boolean stripNames, AnalyticsTier tier) {
        win.remove("drillJoinHourUtc");
        win.remove("drillJoinDayIndexSun0");
        if (win.has("engagement") && win.get("engagement").isJsonObject()) {
            JsonObject eng = win.getAsJsonObject("engagement");
            eng.remove("perPlayer");
        }

        // When names are hidden, the dimension sections are removed entirely. Otherwise they stay,
        // but each player entry still loses its name and uuid.
        if (tier == AnalyticsTier.PUBLIC || stripNames) {
            win.remove("dimensionUsage");
            win.remove("avgPlayersByDimension");
            win.remove("dimensionUtilizationSeries");
        } else if (win.has("dimensionUsage") && win.get("dimensionUsage").isJsonObject()) {
            JsonObject usage = win.getAsJsonObject("dimensionUsage");
            if (usage.has("players") && usage.get("players").isJsonArray()) {
                JsonArray players = usage.getAsJsonArray("players");
                for (var el : players) {
                    if (!el.isJsonObject()) continue;
                    JsonObject p = el.getAsJsonObject();
                    p.remove("name");
                    p.remove("uuid");
                }
            }
        }

        // Per-slot online lists are removed for every tier; the rest of each slot stays.
        if (win.has("concurrentTimeline") && win.get("concurrentTimeline").isJsonArray()) {
            for (var slot : win.getAsJsonArray("concurrentTimeline")) {
                if (!slot.isJsonObject()) continue;
                slot.getAsJsonObject().remove("onlineDuringSlot");
            }
        }
    }
}
