package com.melvatra.createauctionhouse.market.service;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks, per server, the tick until which a player is waiting to link an Exchange Node.
 */
public final class ExchangeNodeLinkSession {
    /** Default link window (5 minutes at 20 ticks per second). */
    public static final int DEFAULT_DURATION_TICKS = 20 * 60 * 5;
    /**
     * Keyed by server instance so separate servers in one JVM keep their own windows;
     * the synchronized weak-keyed map tolerates access from more than one thread and lets
     * stopped servers be collected.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> UNTIL_BY_SERVER =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ExchangeNodeLinkSession() {
    }

    public static void begin(ServerPlayer player, int durationTicks) {
        // Enforces a window of at least 20 ticks (one second), so zero or negative durations still
        // open a short window.
        long until = player.server.getTickCount() + Math.max(20, durationTicks);
        UNTIL_BY_SERVER.computeIfAbsent(player.server, s -> new ConcurrentHashMap<>())
            .put(player.getUUID(), until);
    }

    public static boolean isAwaiting(MinecraftServer server, UUID playerId) {
        Long until = map(server).get(playerId);
        if (until == null) {
            return false;
        }
        // The session is still open on the deadline tick itself and expires after it; an expired
        // entry is removed the first time it is checked.
        if (server.getTickCount() > until) {
            map(server).remove(playerId);
            return false;
        }
        return true;
    }

    public static void clear(MinecraftServer server, UUID playerId) {
        map(server).remove(playerId);
    }

    private static Map<UUID, Long> map(MinecraftServer server) {
        // Looking up an unknown server creates an empty map for it, so reads never return null.
        return UNTIL_BY_SERVER.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }
}
