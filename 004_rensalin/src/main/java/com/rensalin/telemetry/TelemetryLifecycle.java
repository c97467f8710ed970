/*
 * Subscribes to server, player, chat and tick events and turns each into an NDJSON event through
 * one shared EventLogWriter. It also periodically rebuilds a rollup file from the events
 * directory. The writer exists from server start until stopping, and append drops events outside
 * that window. Each online player has a SessionState from login until logout or shutdown. It
 * supplies the join time for session_end and the open dimension segment, which is written as
 * dimension_time on each dimension change and on leave. Two tick counters pace the concurrency
 * samples and the rollups.
 */
package com.rensalin.telemetry;

import com.rensalin.config.AsmServerConfig;
import com.rensalin.metrics.MetricsRollupCalculator;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Writes first-party NDJSON telemetry and periodic {@code metrics_rollups.json} under the server directory.
 */
public final class TelemetryLifecycle {
    public static final TelemetryLifecycle INSTANCE = new TelemetryLifecycle();
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Concurrent map keyed by player UUID: filled on login, emptied by endSession, cleared on
     * stop.
     */
    private final Map<UUID, SessionState> sessions = new ConcurrentHashMap<>();

    private volatile EventLogWriter writer;
    /**
     * Reset at server start and advanced only in onServerTick; each returns to zero when its
     * threshold is reached.
     */
    private int sampleAccumulatorTicks;
    private int rollupAccumulatorTicks;

    private TelemetryLifecycle() {
    }

    public EventLogWriter getWriter() {
        return writer;
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        PathLike root = PathLike.from(server);
        Path eventsDir = root.dir().resolve("advanced_server_metrics").resolve("events");
        this.writer = new EventLogWriter(eventsDir);
        this.sampleAccumulatorTicks = 0;
        this.rollupAccumulatorTicks = 0;
        LOGGER.info("{} event log directory: {}", "advanced_server_metrics", eventsDir.toAbsolutePath());
        // Runs after the writer is assigned, since runRollup returns early without one.
        if (AsmServerConfig.ROLLUP_ON_STARTUP.get()) {
            runRollup(server);
            LOGGER.info("{} initial metrics rollup completed", "advanced_server_metrics");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Ends sessions before the final rollup and before the writer closes, so remaining players
        // still get session_end and dimension_time lines.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            endSession(p);
        }
        runRollup(event.getServer());
        if (this.writer != null) {
            this.writer.close();
            this.writer = null;
        }
        // Drops any session left for a player who was not in the online list.
        sessions.clear();
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.server;
        int onlineTotal = server.getPlayerList().getPlayers().size();
        // Peers are everyone else online: with 4 players listed, peers is 3. Math.max keeps it at
        // 0 if the list is empty.
        int peers = Math.max(0, onlineTotal - 1);

        Instant joinInstant = Instant.now();
        long joinNano = System.nanoTime();
        UUID sessionId = UUID.randomUUID();

        SessionState st = new SessionState(sessionId, joinInstant, joinNano, peers, onlineTotal);
        st.currentDimensionKey = player.serverLevel().dimension().location().toString();
        // A second login for the same UUID replaces the earlier state without writing its
        // session_end.
        sessions.put(player.getUUID(), st);

        JsonObject o = new JsonObject();
        o.addProperty("type", "session_start");
        o.addProperty("playerUuid", player.getUUID().toString());
        o.addProperty("playerName", player.getGameProfile().getName());
        o.addProperty("sessionId", sessionId.toString());
        o.addProperty("joinInstant", joinInstant.toString());
        o.addProperty("joinNanoTime", joinNano);
        o.addProperty("joinTimeConcurrencyPeers", peers);
        o.addProperty("onlineTotal", onlineTotal);
        append(o);
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        endSession(player);
    }

    private void endSession(ServerPlayer player) {
        // Removing first makes a later call for the same player, such as logout followed by
        // shutdown, a no-op.
        SessionState st = sessions.remove(player.getUUID());
        if (st == null) {
            return;
        }
        Instant leaveInstant = Instant.now();
        long leaveNano = System.nanoTime();
        // Closes the open dimension segment at the leave time, so its line is queued before
        // session_end.
        flushDimensionTimeSegment(player, st, st.currentDimensionKey, leaveInstant, leaveNano);
        // Measured on the monotonic nanoTime clock, so wall-clock changes do not affect it; the
        // result is clamped at zero.
        long durationNanos = Math.max(0L, leaveNano - st.joinNano);
        int onlineTotalAtLeave = player.server.getPlayerList().getPlayers().size();

        JsonObject o = new JsonObject();
        o.addProperty("type", "session_end");
        o.addProperty("playerUuid", player.getUUID().toString());
        o.addProperty("sessionId", st.sessionId.toString());
        o.addProperty("leaveInstant", leaveInstant.toString());
        o.addProperty("leaveNanoTime", leaveNano);
        o.addProperty("durationNanos", durationNanos);
        o.addProperty("onlineTotalAtLeave", onlineTotalAtLeave);
        append(o);
    }

    @SubscribeEvent
    public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Segment bookkeeping runs even when dimension-change logging is off, so dimension_time
        // stays continuous.
        SessionState st = sessions.get(player.getUUID());
        if (st != null) {
            Instant now = Instant.now();
            long nowNano = System.nanoTime();
            // The segment ends at this instant, and the next one starts at the same instant and
            // nanoTime, so no time is lost or counted twice.
            flushDimensionTimeSegment(player, st, event.getFrom().location().toString(), now, nowNano);
            st.currentDimensionKey = event.getTo().location().toString();
            st.dimensionSegmentStartInstant = now;
            st.dimensionSegmentStartNano = nowNano;
        }

        if (!AsmServerConfig.LOG_DIMENSION_CHANGES.get()) {
            return;
        }

        JsonObject o = new JsonObject();
        o.addProperty("type", "dimension_change");
        o.addProperty("instant", Instant.now().toString());
        o.addProperty("nanoTime", System.nanoTime());
        o.addProperty("playerUuid", player.getUUID().toString());
        o.addProperty("from", event.getFrom().location().toString());
        o.addProperty("to", event.getTo().location().toString());
        append(o);
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        if (!AsmServerConfig.LOG_CHAT_META.get()) {
            return;
        }
        ServerPlayer sender = event.getPlayer();
        if (sender == null) {
            return;
        }
        // Only the character length of the plain text is logged, never the text.
        String plain = event.getMessage().getString();
        int len = plain.length();

        JsonObject o = new JsonObject();
        o.addProperty("type", "chat_message_meta");
        o.addProperty("instant", Instant.now().toString());
        o.addProperty("nanoTime", System.nanoTime());
        o.addProperty("playerUuid", sender.getUUID().toString());
        o.addProperty("charLength", len);
        append(o);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int sampleSeconds = AsmServerConfig.CONCURRENCY_SAMPLE_SECONDS.get();
        if (sampleSeconds > 0) {
            sampleAccumulatorTicks++;
            // Converts seconds to ticks at 20 per second: 30 seconds needs 600 ticks. A value of 0
            // or less disables sampling and leaves the counter alone.
            int needTicks = sampleSeconds * 20;
            if (sampleAccumulatorTicks >= needTicks) {
                sampleAccumulatorTicks = 0;
                int online = server.getPlayerList().getPlayers().size();
                JsonObject o = new JsonObject();
                o.addProperty("type", "concurrency_sample");
                o.addProperty("instant", Instant.now().toString());
                o.addProperty("nanoTime", System.nanoTime());
                o.addProperty("onlineTotal", online);
                Map<String, Integer> dimCounts = new HashMap<>();
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    String k = p.level().dimension().location().toString();
                    // Counts players per dimension id; dimensions with nobody online are absent
                    // from perDimension.
                    dimCounts.merge(k, 1, Integer::sum);
                }
                JsonObject perDim = new JsonObject();
                for (Map.Entry<String, Integer> e : dimCounts.entrySet()) {
                    perDim.addProperty(e.getKey(), e.getValue());
                }
                o.add("perDimension", perDim);
                append(o);
            }
        }

        // Given directly in ticks; 0 or less disables periodic rollups.
        int rollupEvery = AsmServerConfig.ROLLUP_INTERVAL_TICKS.get();
        if (rollupEvery > 0) {
            rollupAccumulatorTicks++;
            if (rollupAccumulatorTicks >= rollupEvery) {
                rollupAccumulatorTicks = 0;
                runRollup(server);
            }
        }
    }

    private void append(JsonObject o) {
        // Reads the volatile field once, so a concurrent stop cannot null it between the check and
        // the call.
        EventLogWriter w = this.writer;
        if (w != null) {
            w.append(o);
        }
    }

    private void flushDimensionTimeSegment(
            ServerPlayer player,
            SessionState st,
            String dimensionKey,
            Instant endInstant,
            long endNano
    ) {
        // dimension_time lines carry the player name and are written only with the
        // sensitive-detail option on. Callers still advance the segment start either way.
        if (!AsmServerConfig.COLLECT_SENSITIVE_DETAIL.get()) {
            return;
        }
        if (dimensionKey == null || dimensionKey.isEmpty()) {
            return;
        }
        long dur = endNano - st.dimensionSegmentStartNano;
        // Segments of zero or negative length are skipped.
        if (dur <= 0) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "dimension_time");
        o.addProperty("playerUuid", player.getUUID().toString());
        o.addProperty("playerName", player.getGameProfile().getName());
        o.addProperty("dimension", dimensionKey);
        o.addProperty("durationNanos", dur);
        o.addProperty("segmentStart", st.dimensionSegmentStartInstant.toString());
        o.addProperty("segmentEnd", endInstant.toString());
        append(o);
    }

    public void runRollup(MinecraftServer server) {
        EventLogWriter w = this.writer;
        if (w == null) {
            return;
        }
        try {
            Path root = PathLike.from(server).dir().resolve("advanced_server_metrics")
                    .resolve("metrics_rollups.json");
            // Passes the writer's events directory, the rollup file path and the configured
            // lookback days to the calculator. Any exception is logged, so a failed rollup never
            // propagates into the tick or stop handler.
            MetricsRollupCalculator.writeRollups(w.getEventsDirectory(), root, AsmServerConfig.ROLLUP_LOOKBACK_DAYS.get());
        } catch (Exception e) {
            LOGGER.warn("Rollup failed", e);
        }
    }

    /** Records an ops intervention marker. */
    public void recordIntervention(String label, String notes, Instant windowStart, Instant windowEnd) {
        // Written only while a writer exists. The label is written as given; notes and window
        // bounds appear only when supplied.
        JsonObject o = new JsonObject();
        o.addProperty("type", "intervention");
        o.addProperty("instant", Instant.now().toString());
        o.addProperty("nanoTime", System.nanoTime());
        o.addProperty("label", label);
        if (notes != null && !notes.isEmpty()) {
            o.addProperty("notes", notes);
        }
        if (windowStart != null) {
            o.addProperty("windowStart", windowStart.toString());
        }
        if (windowEnd != null) {
            o.addProperty("windowEnd", windowEnd.toString());
        }
        append(o);
    }

    private record PathLike(Path dir) {
        /**
         * Every output path is resolved from the server directory through this one helper.
         */
        static PathLike from(MinecraftServer server) {
            return new PathLike(server.getServerDirectory());
        }
    }
}
