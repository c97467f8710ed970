/*
 * Writes timestamped export files under the server's advanced_server_metrics folder. The aggregate
 * export reads the rollup file, passes it through the tier privacy filter and drops per-window
 * detail. The raw export concatenates the event logs into one NDJSON file. Both names use the
 * current UTC second, so two exports in the same second share a name and the later one overwrites
 * the earlier.
 */
package com.rensalin.analytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class AnalyticsExportService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AnalyticsExportService() {}

    public static Path exportAggregate(Path serverRoot, AnalyticsTier tier) throws Exception {
        Path rollup = serverRoot.resolve("advanced_server_metrics").resolve("metrics_rollups.json");
        String json = Files.readString(rollup, StandardCharsets.UTF_8);
        String filtered = DashboardPrivacyFilter.filter(json, tier);
        JsonObject root = JsonParser.parseString(filtered).getAsJsonObject();
        // Removed after filtering, so the export keeps only top-level aggregates whatever the
        // tier.
        root.remove("windows");
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        Path out = serverRoot.resolve("advanced_server_metrics").resolve("export-aggregate-" + stamp + ".json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, GSON.toJson(root), StandardCharsets.UTF_8);
        return out;
    }

    public static Path exportRawEvents(Path eventsDir, Path serverRoot) throws Exception {
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        Path out = serverRoot.resolve("advanced_server_metrics").resolve("export-raw-" + stamp + ".ndjson");
        Files.createDirectories(out.getParent());
        if (!Files.isDirectory(eventsDir)) {
            // An empty file is still created when the events directory is absent, so callers
            // always receive a path to an existing file.
            Files.writeString(out, "", StandardCharsets.UTF_8);
            return out;
        }
        try (BufferedWriter writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8);
             var paths = Files.list(eventsDir)) {
            // Only events-*.ndjson files are included, in lexicographic path order.
            paths.filter(p -> p.getFileName().toString().startsWith("events-") && p.getFileName().toString().endsWith(".ndjson"))
                .sorted()
                .forEach(p -> {
                    try {
                        String content = Files.readString(p, StandardCharsets.UTF_8);
                        writer.write(content);
                        // The newline keeps the last record of one file from merging with the
                        // first record of the next. A file that fails is skipped, and the rest are
                        // still copied.
                        if (!content.endsWith("\n") && !content.isEmpty()) writer.write("\n");
                    } catch (Exception ignored) {
                    }
                });
        }
        return out;
    }
}
