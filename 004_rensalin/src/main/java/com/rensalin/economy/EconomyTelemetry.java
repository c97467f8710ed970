/*
 * Builds one "economy_tx" JSON event per transaction and hands it to the shared telemetry writer.
 * It silently does nothing when economy logging is off in config or no writer exists.
 */
package com.rensalin.economy;

import com.rensalin.config.AsmServerConfig;
import com.rensalin.telemetry.EventLogWriter;
import com.rensalin.telemetry.TelemetryLifecycle;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.UUID;

/** Append-only economy transaction lines. */
public final class EconomyTelemetry {
    public static final EconomyTelemetry INSTANCE = new EconomyTelemetry();

    private EconomyTelemetry() {}

    public void record(
            UUID player,
            String type,
            String currency,
            long amountMinor,
            String correlationId
    ) {
        if (!AsmServerConfig.LOG_ECONOMY.get()) {
            return;
        }
        // The writer is null before server start and after stopping, so calls outside that window
        // record nothing.
        EventLogWriter w = TelemetryLifecycle.INSTANCE.getWriter();
        if (w == null) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "economy_tx");
        o.addProperty("instant", Instant.now().toString());
        o.addProperty("nanoTime", System.nanoTime());
        o.addProperty("playerUuid", player.toString());
        o.addProperty("txType", type);
        o.addProperty("currency", currency);
        o.addProperty("amountMinor", amountMinor);
        // A null correlation id is written as an empty string, so the field is present on every
        // economy line.
        o.addProperty("correlationId", correlationId == null ? "" : correlationId);
        w.append(o);
    }
}
