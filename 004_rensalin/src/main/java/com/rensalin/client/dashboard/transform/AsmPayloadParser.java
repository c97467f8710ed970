/*
 * Turns a dashboard JSON object into the AsmDashboardModels tree that the client renders. parse is
 * the single entry point: it rejects null input, payloads carrying a parseError, and payloads
 * below schema 3 or without a windows object by returning an outdated model. Otherwise it builds
 * one window model per known window key, the weekly activity slices and, from schema 5, the
 * operator section. The private helpers each read one sub-object and return a finished model,
 * sharing no state. Missing or wrongly typed fields become zeros, empty strings, empty collections
 * or fixed defaults instead of failing the whole parse.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AsmDashboardModels;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parses dashboard JSON (schema v3 and later) into dashboard models; older payloads are reported as outdated. */
public final class AsmPayloadParser {

    /**
     * The order of this array fixes the order of the windows list, and keys outside it are
     * ignored. Absent keys are skipped, so the list holds between zero and four windows.
     */
    private static final String[] WINDOW_KEYS = {"d1", "d7", "d30", "all"};

    /**
     * Only static methods are used, so no instances are created.
     */
    private AsmPayloadParser() {}

    /**
     * Runs three guards first, then gathers windows, weekly slices, metadata strings and the
     * optional operator section into one payload model. Most nested lists are wrapped with
     * List.copyOf, so callers cannot change them.
     */
    public static AsmDashboardModels.DashboardPayloadModel parse(JsonObject root) {
        if (root == null) {
            return AsmDashboardModels.DashboardPayloadModel.outdated("null payload");
        }
        // A parseError key ends parsing, and its string becomes the outdated reason shown instead
        // of any data.
        if (root.has("parseError")) {
            return AsmDashboardModels.DashboardPayloadModel.outdated(root.get("parseError").getAsString());
        }
        // A missing schemaVersion counts as 0, which fails the v3 check below and yields an
        // outdated model.
        int schema = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 0;
        // Both conditions are needed. For example, schemaVersion 4 with windows given as an array,
        // or with no windows key, still ends in outdated(null).
        boolean v3 = schema >= 3 && root.has("windows") && root.get("windows").isJsonObject();
        // The feature flags are nested by version: schema 4 enables return metrics only, and
        // schema 5 or higher enables both return metrics and the operator dashboard.
        boolean supportsReturn = schema >= 4;
        boolean supportsOperator = schema >= 5;
        if (!v3) {
            return AsmDashboardModels.DashboardPayloadModel.outdated(null);
        }
        List<AsmDashboardModels.DashboardWindowModel> windows = new ArrayList<>();
        JsonObject wins = root.getAsJsonObject("windows");
        // Walks the fixed keys rather than the JSON keys, so output order does not depend on the
        // payload's key order. Non-object values are skipped.
        for (String key : WINDOW_KEYS) {
            if (wins.has(key) && wins.get(key).isJsonObject()) {
                windows.add(parseWindow(key, wins.getAsJsonObject(key)));
            }
        }
        List<AsmDashboardModels.WeeklyActivitySliceModel> weeks = parseWeeklySlices(root);
        String corpusStart = root.has("corpusStart") ? root.get("corpusStart").getAsString() : null;
        String generatedAt = root.has("generatedAt") ? root.get("generatedAt").getAsString() : null;
        // A missing viewerTier falls back to MODERATOR.
        String viewerTier = root.has("viewerTier") ? root.get("viewerTier").getAsString() : "MODERATOR";
        // The operator section is parsed only when schema is at least 5 and the key exists, so on
        // schema 4 an operatorDashboard key is ignored. Any other case leaves the model's operator
        // field null, and readers must allow for that.
        AsmDashboardModels.OperatorDashboardModel operator = supportsOperator && root.has("operatorDashboard")
                ? parseOperator(root.getAsJsonObject("operatorDashboard")) : null;
        return new AsmDashboardModels.DashboardPayloadModel(schema, true, supportsReturn, supportsOperator, null,
                corpusStart, generatedAt, viewerTier, List.copyOf(windows), weeks, operator);
    }

    /**
     * Builds the operator dashboard from its sub-objects. An absent sub-object is replaced by an
     * empty JsonObject, so every has() check on it fails and each field takes its default instead
     * of a null being dereferenced.
     */
    private static AsmDashboardModels.OperatorDashboardModel parseOperator(JsonObject o) {
        AsmDashboardModels.KpiModel kpis = parseKpis(o.has("kpis") ? o.getAsJsonObject("kpis") : new JsonObject());
        List<AsmDashboardModels.DailyPointModel> daily = new ArrayList<>();
        if (o.has("dailySeries") && o.get("dailySeries").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("dailySeries")) {
                // Entries that are not objects are dropped silently, so the daily list can be
                // shorter than the JSON array.
                if (!el.isJsonObject()) continue;
                JsonObject d = el.getAsJsonObject();
                // The date comes from str and so is empty when missing or not a primitive. Every
                // count defaults to 0 and avgOnline to 0.0.
                daily.add(new AsmDashboardModels.DailyPointModel(
                        str(d, "date"),
                        d.has("avgOnline") ? d.get("avgOnline").getAsDouble() : 0.0,
                        d.has("peakOnline") ? d.get("peakOnline").getAsInt() : 0,
                        d.has("newPlayers") ? d.get("newPlayers").getAsInt() : 0,
                        d.has("returningPlayers") ? d.get("returningPlayers").getAsInt() : 0,
                        d.has("dau") ? d.get("dau").getAsInt() : 0,
                        d.has("core10h") ? d.get("core10h").getAsInt() : 0,
                        d.has("core25h") ? d.get("core25h").getAsInt() : 0,
                        d.has("core50h") ? d.get("core50h").getAsInt() : 0));
            }
        }
        List<AsmDashboardModels.CoreTrendPointModel> coreTrend = new ArrayList<>();
        if (o.has("corePlayerTrend") && o.get("corePlayerTrend").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("corePlayerTrend")) {
                if (!el.isJsonObject()) continue;
                JsonObject c = el.getAsJsonObject();
                coreTrend.add(new AsmDashboardModels.CoreTrendPointModel(str(c, "weekStart"),
                        c.has("core10h") ? c.get("core10h").getAsInt() : 0,
                        c.has("core25h") ? c.get("core25h").getAsInt() : 0,
                        c.has("core50h") ? c.get("core50h").getAsInt() : 0));
            }
        }
        List<AsmDashboardModels.CohortRowModel> cohort = new ArrayList<>();
        if (o.has("cohortTable") && o.get("cohortTable").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("cohortTable")) {
                if (!el.isJsonObject()) continue;
                JsonObject c = el.getAsJsonObject();
                // The seven rates sit at index n - 1 for key dnRatePct. For example, d3RatePct
                // lands in rates[2], and a row missing d5RatePct keeps 0.0 at rates[4].
                double[] rates = new double[7];
                for (int n = 1; n <= 7; n++) {
                    String k = "d" + n + "RatePct";
                    rates[n - 1] = c.has(k) ? c.get(k).getAsDouble() : 0.0;
                }
                cohort.add(new AsmDashboardModels.CohortRowModel(str(c, "joinWeek"),
                        c.has("cohortSize") ? c.get("cohortSize").getAsInt() : 0, rates));
            }
        }
        // These three objects feed the churn, activation and delta models below. An empty
        // replacement object makes all their values default.
        JsonObject churn = o.has("churnRisk") ? o.getAsJsonObject("churnRisk") : new JsonObject();
        JsonObject act = o.has("firstSessionVsReturn") ? o.getAsJsonObject("firstSessionVsReturn") : new JsonObject();
        JsonObject deltas = o.has("deltas") ? o.getAsJsonObject("deltas") : new JsonObject();
        List<String> summary = new ArrayList<>();
        if (o.has("operatorSummary") && o.get("operatorSummary").isJsonArray()) {
            // Unlike the object arrays, summary elements are not type-filtered. Each one is read
            // with getAsString.
            for (JsonElement el : o.getAsJsonArray("operatorSummary")) summary.add(el.getAsString());
        }
        List<AsmDashboardModels.AlertModel> alerts = new ArrayList<>();
        if (o.has("alerts") && o.get("alerts").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("alerts")) {
                if (!el.isJsonObject()) continue;
                JsonObject a = el.getAsJsonObject();
                alerts.add(new AsmDashboardModels.AlertModel(str(a, "severity"), str(a, "metric"), str(a, "message")));
            }
        }
        // The threshold defaults applied below are 7 inactive days, 30 activation minutes, 7
        // rolling-average days and 30 raw-event retention days. coreHours stays empty when
        // corePlayerHours is missing.
        JsonObject th = o.has("thresholds") ? o.getAsJsonObject("thresholds") : new JsonObject();
        List<Integer> coreHours = new ArrayList<>();
        if (th.has("corePlayerHours") && th.get("corePlayerHours").isJsonArray()) {
            for (JsonElement el : th.getAsJsonArray("corePlayerHours")) coreHours.add(el.getAsInt());
        }
        // The argument order must match the OperatorDashboardModel constructor. The three
        // histograms come from parseBins, and privacyMode is false unless the key is present and
        // true.
        return new AsmDashboardModels.OperatorDashboardModel(
                kpis,
                List.copyOf(daily),
                parseBins(o, "playtimeBins"),
                parseBins(o, "sessionLengthBins"),
                parseBins(o, "frequencyBins"),
                List.copyOf(coreTrend),
                List.copyOf(cohort),
                new AsmDashboardModels.ChurnRiskModel(
                        churn.has("recentAbsent") ? churn.get("recentAbsent").getAsInt() : 0,
                        churn.has("oneAndDone") ? churn.get("oneAndDone").getAsInt() : 0,
                        churn.has("d1OnlyReturn") ? churn.get("d1OnlyReturn").getAsInt() : 0),
                new AsmDashboardModels.ActivationModel(
                        act.has("shortSessionNoReturn") ? act.get("shortSessionNoReturn").getAsInt() : 0,
                        act.has("shortSessionTotal") ? act.get("shortSessionTotal").getAsInt() : 0,
                        act.has("longSessionReturned") ? act.get("longSessionReturned").getAsInt() : 0,
                        act.has("longSessionTotal") ? act.get("longSessionTotal").getAsInt() : 0,
                        act.has("activationThresholdMinutes") ? act.get("activationThresholdMinutes").getAsInt() : 30),
                new AsmDashboardModels.DeltaModel(
                        deltas.has("avgOnlinePct") ? deltas.get("avgOnlinePct").getAsDouble() : 0.0,
                        deltas.has("peakOnlinePct") ? deltas.get("peakOnlinePct").getAsDouble() : 0.0,
                        deltas.has("newPlayersPct") ? deltas.get("newPlayersPct").getAsDouble() : 0.0,
                        deltas.has("d1RetentionPp") ? deltas.get("d1RetentionPp").getAsDouble() : 0.0,
                        deltas.has("corePlayer25hPct") ? deltas.get("corePlayer25hPct").getAsDouble() : 0.0,
                        deltas.has("avgSessionLengthPct") ? deltas.get("avgSessionLengthPct").getAsDouble() : 0.0),
                List.copyOf(summary),
                List.copyOf(alerts),
                new AsmDashboardModels.ThresholdsModel(
                        List.copyOf(coreHours),
                        th.has("churnRiskInactiveDays") ? th.get("churnRiskInactiveDays").getAsInt() : 7,
                        th.has("activationSessionMinutes") ? th.get("activationSessionMinutes").getAsInt() : 30,
                        th.has("rollingAverageDays") ? th.get("rollingAverageDays").getAsInt() : 7,
                        th.has("rawEventRetentionDays") ? th.get("rawEventRetentionDays").getAsInt() : 30),
                o.has("privacyMode") && o.get("privacyMode").getAsBoolean());
    }

    /**
     * Counts are read as ints and averages and percentages as doubles. Given the empty object that
     * parseOperator substitutes, it returns a model of all zeros.
     */
    private static AsmDashboardModels.KpiModel parseKpis(JsonObject k) {
        return new AsmDashboardModels.KpiModel(
                k.has("currentOnline") ? k.get("currentOnline").getAsInt() : 0,
                k.has("peakOnline24h") ? k.get("peakOnline24h").getAsInt() : 0,
                k.has("avgOnline7d") ? k.get("avgOnline7d").getAsDouble() : 0.0,
                k.has("newPlayers7d") ? k.get("newPlayers7d").getAsInt() : 0,
                k.has("returningPlayers7d") ? k.get("returningPlayers7d").getAsInt() : 0,
                k.has("dau7dAvg") ? k.get("dau7dAvg").getAsDouble() : 0.0,
                k.has("d1RatePct") ? k.get("d1RatePct").getAsDouble() : 0.0,
                k.has("d3RatePct") ? k.get("d3RatePct").getAsDouble() : 0.0,
                k.has("d7RatePct") ? k.get("d7RatePct").getAsDouble() : 0.0);
    }

    /**
     * The label count sets the histogram length, and counts are fitted to it. With three labels,
     * counts [5,8] become [5,8,0] and counts [1,2,3,4] become [1,2,3]. A missing or non-object key
     * gives an empty histogram.
     */
    private static AsmDashboardModels.BinHistogramModel parseBins(JsonObject host, String key) {
        if (host.has(key) && host.get(key).isJsonObject()) {
            JsonObject b = host.getAsJsonObject(key);
            List<String> labels = new ArrayList<>();
            if (b.has("labels") && b.get("labels").isJsonArray()) {
                for (JsonElement el : b.getAsJsonArray("labels")) labels.add(el.getAsString());
            }
            int[] counts = new int[labels.size()];
            if (b.has("counts") && b.get("counts").isJsonArray()) {
                JsonArray arr = b.getAsJsonArray("counts");
                for (int i = 0; i < Math.min(arr.size(), counts.length); i++) counts[i] = arr.get(i).getAsInt();
            }
            return new AsmDashboardModels.BinHistogramModel(List.copyOf(labels), counts);
        }
        return new AsmDashboardModels.BinHistogramModel(List.of(), new int[0]);
    }

    /**
     * Returns an empty string, never null, when the key is absent or holds an object, array or
     * JSON null, since none of those is a primitive.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /**
     * An entry needs both range bounds or it is skipped. The label defaults to an empty string,
     * and the day-of-week and hour-of-day arrays are always 7 and 24 long. The list is returned as
     * built, without List.copyOf.
     */
    private static List<AsmDashboardModels.WeeklyActivitySliceModel> parseWeeklySlices(JsonObject root) {
        List<AsmDashboardModels.WeeklyActivitySliceModel> out = new ArrayList<>();
        if (!root.has("weeklyActivity") || !root.get("weeklyActivity").isJsonArray()) return out;
        for (JsonElement el : root.getAsJsonArray("weeklyActivity")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (!o.has("rangeStartInclusive") || !o.has("rangeEndExclusive")) continue;
            String label = o.has("label") ? o.get("label").getAsString() : "";
            out.add(new AsmDashboardModels.WeeklyActivitySliceModel(
                    label,
                    o.get("rangeStartInclusive").getAsString(),
                    o.get("rangeEndExclusive").getAsString(),
                    readDoubleArray(o, "avgOnlineByDayOfWeek", 7),
                    readDoubleArray(o, "avgOnlineByHourOfDay", 24),
                    parseReturnMetrics(o)));
        }
        return out;
    }

    /**
     * The window key is carried into the model, and each helper reads its own sub-object of win.
     * Helpers that find no data return empty models rather than null.
     */
    private static AsmDashboardModels.DashboardWindowModel parseWindow(String key, JsonObject win) {
        return new AsmDashboardModels.DashboardWindowModel(
                key,
                parsePlayersOnline(win),
                readDoubleArray(win, "avgOnlineByDayOfWeek", 7),
                readDoubleArray(win, "avgOnlineByHourOfDay", 24),
                parseAvgPlayersByDim(win),
                parseDimUtilization(win),
                parseDimensionUsage(win),
                parseReturnMetrics(win),
                parseEngagementByUuid(win));
    }

    /**
     * Entries without a uuid are skipped. A repeated uuid overwrites the earlier entry, so the
     * last one in the array wins.
     */
    private static Map<String, AsmDashboardModels.PlayerEngagementModel> parseEngagementByUuid(JsonObject win) {
        Map<String, AsmDashboardModels.PlayerEngagementModel> out = new HashMap<>();
        if (!win.has("engagement") || !win.get("engagement").isJsonObject()) return out;
        JsonObject eng = win.getAsJsonObject("engagement");
        if (!eng.has("perPlayer") || !eng.get("perPlayer").isJsonArray()) return out;
        for (JsonElement el : eng.getAsJsonArray("perPlayer")) {
            if (!el.isJsonObject()) continue;
            JsonObject p = el.getAsJsonObject();
            if (!p.has("uuid")) continue;
            String uuid = p.get("uuid").getAsString();
            out.put(uuid, new AsmDashboardModels.PlayerEngagementModel(
                    p.has("sessionStarts") ? p.get("sessionStarts").getAsInt() : 0,
                    p.has("playtimeSeconds") ? p.get("playtimeSeconds").getAsLong() : 0L,
                    p.has("endedSessions") ? p.get("endedSessions").getAsInt() : 0,
                    p.has("chatMessages") ? p.get("chatMessages").getAsInt() : 0));
        }
        return out;
    }

    /**
     * Pairs xs with ys up to the shorter length. For example, 5 xs and 3 ys give 3 points. Fewer
     * than 2 pairs produce the empty series, since no line can be drawn.
     */
    private static AsmDashboardModels.ChartSeriesModel parsePlayersOnline(JsonObject win) {
        if (!win.has("playersOnlineSeries") || !win.get("playersOnlineSeries").isJsonObject())
            return emptySeries();
        JsonObject s = win.getAsJsonObject("playersOnlineSeries");
        double[] xs = readDoubleArrayFromArray(s, "xs");
        double[] ys = readDoubleArrayFromArray(s, "ys");
        int n = Math.min(xs.length, ys.length);
        if (n < 2) return emptySeries();
        double[] xOut = new double[n];
        double[] yOut = new double[n];
        // The copies trim the longer input array down to n, so xs, ys and labels all share one
        // length.
        System.arraycopy(xs, 0, xOut, 0, n);
        System.arraycopy(ys, 0, yOut, 0, n);
        String[] labels = new String[n];
        // Each tick label comes from AsmMetricFormatter.utcLabelForEpochMs applied to the x value
        // of that point.
        for (int i = 0; i < n; i++) labels[i] = AsmMetricFormatter.utcLabelForEpochMs(xOut[i]);
        return new AsmDashboardModels.ChartSeriesModel(xOut, yOut, labels, null, null, "plot_total_players");
    }

    /**
     * Builds a multi-series chart whose x axis is the slot index 0..n-1, where n is the labels
     * length. Every series is padded or trimmed to n values, and fewer than 2 labels give the
     * empty series.
     */
    private static AsmDashboardModels.ChartSeriesModel parseDimUtilization(JsonObject win) {
        if (!win.has("dimensionUtilizationSeries") || !win.get("dimensionUtilizationSeries").isJsonObject())
            return emptySeries();
        JsonObject du = win.getAsJsonObject("dimensionUtilizationSeries");
        if (!du.has("labels") || !du.get("labels").isJsonArray() || !du.has("series")
                || !du.get("series").isJsonArray())
            return emptySeries();
        JsonArray labels = du.getAsJsonArray("labels");
        JsonArray series = du.getAsJsonArray("series");
        int n = labels.size();
        if (n < 2) return emptySeries();
        double[] xs = new double[n];
        for (int i = 0; i < n; i++) xs[i] = i;
        String[] xLabs = slotLabels(du, labels, n);
        int sc = series.size();
        double[][] ys = new double[sc][n];
        String[] names = new String[sc];
        for (int s = 0; s < sc; s++) {
            JsonElement el = series.get(s);
            // A non-object series still takes a row so indexes stay aligned. For example, a bad
            // third element is named "#3" and keeps a row of zeros.
            if (!el.isJsonObject()) { names[s] = "#" + (s + 1); continue; }
            JsonObject o = el.getAsJsonObject();
            String dim = o.has("dimension") ? o.get("dimension").getAsString() : "";
            // The series name is AsmMetricFormatter.shortDim of the dimension string, or of an
            // empty string when that is absent.
            names[s] = AsmMetricFormatter.shortDim(dim);
            JsonArray arr = o.has("ys") && o.get("ys").isJsonArray() ? o.getAsJsonArray("ys") : new JsonArray();
            for (int i = 0; i < n; i++) {
                // Missing positions and non-primitive values become 0.0, so a series with 2 ys
                // over 4 labels reads [a,b,0,0].
                ys[s][i] = i < arr.size() && arr.get(i).isJsonPrimitive() ? arr.get(i).getAsDouble() : 0.0;
            }
        }
        // The single y array is null here, and the per-series rows and names carry the data
        // instead.
        return new AsmDashboardModels.ChartSeriesModel(xs, null, xLabs, ys, names, "plot_dim_series");
    }

    /** Tick labels prefer the slot's own label, then the plain label, then the index. */
    private static String[] slotLabels(JsonObject du, JsonArray labels, int n) {
        String[] xTickLabels = new String[n];
        // Slot metadata is optional. Without it, every tick uses the plain label or the index.
        JsonArray slots = du.has("slots") && du.get("slots").isJsonArray() ? du.getAsJsonArray("slots") : null;
        for (int i = 0; i < n; i++) {
            String fromSlot = null;
            if (slots != null && i < slots.size() && slots.get(i).isJsonObject()) {
                JsonObject meta = slots.get(i).getAsJsonObject();
                // A JSON null label is treated as absent, so the tick falls back to the next
                // choice.
                if (meta.has("label") && !meta.get("label").isJsonNull()) fromSlot = meta.get("label").getAsString();
            }
            // An empty slot label also falls through. For example, slot label "" with plain label
            // "Mon" gives "Mon", and neither gives "2" at index 2.
            if (fromSlot != null && !fromSlot.isEmpty()) {
                xTickLabels[i] = fromSlot;
            } else if (i < labels.size() && !labels.get(i).isJsonNull()) {
                xTickLabels[i] = labels.get(i).getAsString();
            } else {
                xTickLabels[i] = String.valueOf(i);
            }
        }
        return xTickLabels;
    }

    /**
     * Keeps rows in input order that carry both fields and a positive average, up to 16 rows.
     */
    private static List<AsmDashboardModels.DimensionAvgModel> parseAvgPlayersByDim(JsonObject win) {
        List<AsmDashboardModels.DimensionAvgModel> out = new ArrayList<>();
        if (!win.has("avgPlayersByDimension") || !win.get("avgPlayersByDimension").isJsonArray()) return out;
        int added = 0;
        for (JsonElement el : win.getAsJsonArray("avgPlayersByDimension")) {
            if (!el.isJsonObject()) continue;
            JsonObject row = el.getAsJsonObject();
            if (!row.has("dimension") || !row.has("avgPlayers")) continue;
            double v = row.get("avgPlayers").getAsDouble();
            // The negated comparison rejects zero, negative values and NaN, because NaN > 0 is
            // false.
            if (!(v > 0)) continue;
            out.add(new AsmDashboardModels.DimensionAvgModel(row.get("dimension").getAsString(), v));
            // The counter rises only for kept rows, so the loop stops right after the 16th
            // accepted row no matter how many were skipped.
            if (++added >= 16) break;
        }
        return out;
    }

    /**
     * Players need both uuid and name to be kept. Within each player, dimensions with no positive
     * whole seconds are dropped, and the global total defaults to 0.
     */
    private static AsmDashboardModels.DimensionUsageModel parseDimensionUsage(JsonObject win) {
        if (!win.has("dimensionUsage") || !win.get("dimensionUsage").isJsonObject())
            return new AsmDashboardModels.DimensionUsageModel(0L, List.of());
        JsonObject usage = win.getAsJsonObject("dimensionUsage");
        long gtot = usage.has("globalTotalSeconds") ? usage.get("globalTotalSeconds").getAsLong() : 0L;
        List<AsmDashboardModels.PlayerUsageModel> players = new ArrayList<>();
        if (usage.has("players") && usage.get("players").isJsonArray()) {
            for (JsonElement el : usage.getAsJsonArray("players")) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                if (!p.has("uuid") || !p.has("name")) continue;
                List<AsmDashboardModels.DimensionDwellModel> dims = new ArrayList<>();
                if (p.has("dims") && p.get("dims").isJsonArray()) {
                    for (JsonElement dEl : p.getAsJsonArray("dims")) {
                        if (!dEl.isJsonObject()) continue;
                        JsonObject d = dEl.getAsJsonObject();
                        if (!d.has("dimension") || !d.has("seconds")) continue;
                        // Seconds are read as a double and truncated, so 12.9 becomes 12, and 0.5
                        // becomes 0 and is then dropped by the check below.
                        long sec = (long) d.get("seconds").getAsDouble();
                        if (sec <= 0) continue;
                        double pct = d.has("pctOfPlayer") ? d.get("pctOfPlayer").getAsDouble() : 0.0;
                        dims.add(new AsmDashboardModels.DimensionDwellModel(
                                d.get("dimension").getAsString(), sec, pct));
                    }
                }
                players.add(new AsmDashboardModels.PlayerUsageModel(
                        p.get("uuid").getAsString(),
                        p.get("name").getAsString(),
                        p.has("primaryDimension") ? p.get("primaryDimension").getAsString() : "",
                        p.has("totalSeconds") ? p.get("totalSeconds").getAsLong() : 0L,
                        List.copyOf(dims)));
            }
        }
        // Sorts players by totalSeconds with the largest first. List.sort is stable, so players
        // with equal totals keep their input order.
        players.sort(Comparator.comparingLong(AsmDashboardModels.PlayerUsageModel::totalSeconds).reversed());
        return new AsmDashboardModels.DimensionUsageModel(gtot, List.copyOf(players));
    }

    /**
     * Shared by windows and weekly slices. A null host or missing returnMetrics gives
     * ReturnMetricsModel.empty(). Only keys d1 to d7 are read, in ascending order.
     */
    public static AsmDashboardModels.ReturnMetricsModel parseReturnMetrics(JsonObject host) {
        if (host == null || !host.has("returnMetrics") || !host.get("returnMetrics").isJsonObject())
            return AsmDashboardModels.ReturnMetricsModel.empty();
        JsonObject rm = host.getAsJsonObject("returnMetrics");
        int cohort = rm.has("cohortNewPlayers") ? rm.get("cohortNewPlayers").getAsInt() : 0;
        // The definition stays null when it is absent or not a primitive.
        String def = rm.has("definition") && rm.get("definition").isJsonPrimitive()
                ? rm.get("definition").getAsString() : null;
        List<AsmDashboardModels.ReturnDayModel> days = new ArrayList<>();
        if (rm.has("byDay") && rm.get("byDay").isJsonObject()) {
            JsonObject by = rm.getAsJsonObject("byDay");
            for (int n = 1; n <= 7; n++) {
                String k = "d" + n;
                // Missing days are skipped rather than padded, so list positions need not match
                // day numbers. Each model carries its own n. For example, only d1 and d7 give a
                // two-element list.
                if (!by.has(k) || !by.get(k).isJsonObject()) continue;
                JsonObject d = by.getAsJsonObject(k);
                int el = d.has("eligible") ? d.get("eligible").getAsInt() : 0;
                int ret = d.has("returned") ? d.get("returned").getAsInt() : 0;
                double rp = d.has("ratePct") ? d.get("ratePct").getAsDouble() : 0.0;
                days.add(new AsmDashboardModels.ReturnDayModel(n, el, ret, rp));
            }
        }
        return new AsmDashboardModels.ReturnMetricsModel(cohort, def, List.copyOf(days));
    }

    /**
     * Always returns exactly cap values. With cap 7, three JSON values are followed by four zeros,
     * and ten values keep only the first seven.
     */
    private static double[] readDoubleArray(JsonObject o, String key, int cap) {
        double[] vals = new double[cap];
        if (!o.has(key) || !o.get(key).isJsonArray()) return vals;
        double[] raw = readDoubleArrayFromArray(o, key);
        int n = Math.min(raw.length, cap);
        System.arraycopy(raw, 0, vals, 0, n);
        return vals;
    }

    /**
     * The result is as long as the JSON array. Any element that getAsDouble cannot convert is
     * caught and stored as 0.0, so a single bad entry does not stop the parse.
     */
    private static double[] readDoubleArrayFromArray(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return new double[0];
        JsonArray arr = o.getAsJsonArray(key);
        double[] out = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            try {
                out[i] = arr.get(i).getAsDouble();
            } catch (Exception ignored) {
                out[i] = 0.0;
            }
        }
        return out;
    }

    /**
     * Zero-length x, y and label arrays with no series and a null final key. Chart parsers return
     * this for missing or too-short data.
     */
    private static AsmDashboardModels.ChartSeriesModel emptySeries() {
        return new AsmDashboardModels.ChartSeriesModel(
                new double[0], new double[0], new String[0], null, null, null);
    }
}
