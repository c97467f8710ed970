/*
 * Keeps one market runtime per running server and forwards NeoForge player and tick events into
 * it. runtimeFor builds a runtime lazily the first time any entry point reaches a server. That
 * runtime is dropped from the static map when the server stops, so a later start gets a fresh one.
 * UI openings and client actions are handed to MarketOpenings, which looks up the same runtime.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.net.ClientActionPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MarketManager {
    /**
     * Keyed by server instance; an entry lives from first use until that server's stopped event.
     */
    private static final Map<MinecraftServer, Runtime> RUNTIMES = new HashMap<>();

    static {
        // Registers the stop listener when the class is first initialized, which happens before
        // any static method here can create a runtime.
        NeoForge.EVENT_BUS.addListener(MarketManager::onServerStopped);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        RUNTIMES.remove(event.getServer());
    }

    private MarketManager() {
    }

    public static void openPlayerUi(ServerPlayer player) {
        MarketOpenings.openPlayerUi(player);
    }

    public static void openAdminUi(ServerPlayer player) {
        MarketOpenings.openAdminUi(player);
    }

    public static void handleAction(ServerPlayer player, ClientActionPayload payload) {
        MarketOpenings.handleAction(player, payload);
    }

    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            runtimeFor(player.server).onPlayerLogin(player);
        }
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout only clears the UI session stored under the player's UUID.
            runtimeFor(player.server).ctx.clearUiSession(player.getUUID());
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer() != null) {
            runtimeFor(event.getServer()).onServerTick();
        }
    }

    static Runtime runtimeFor(MinecraftServer server) {
        // Runtime::new serves as the mapping function, so a missing entry builds and stores a
        // whole runtime, seeding included, inside this call.
        return RUNTIMES.computeIfAbsent(server, Runtime::new);
    }

    public static MarketRuntime marketRuntime(MinecraftServer server) {
        return runtimeFor(server).ctx;
    }

    /**
     * Holds one server's dispatchers, state builders and sync service, all sharing a single
     * MarketRuntime context.
     */
    static final class Runtime {
        final MarketRuntime ctx;
        final AdminActionDispatcher adminActionDispatcher;
        final PlayerActionDispatcher playerActionDispatcher;
        final AdminStateBuilder adminStateBuilder;
        final PlayerStateBuilder playerStateBuilder;
        final MarketSyncService syncService;

        private Runtime(MinecraftServer server) {
            // The context is created first because every dispatcher and builder below is
            // constructed with it.
            this.ctx = new MarketRuntime(server);
            this.adminActionDispatcher = new AdminActionDispatcher(ctx);
            this.playerActionDispatcher = new PlayerActionDispatcher(ctx);
            this.adminStateBuilder = new AdminStateBuilder(ctx);
            this.playerStateBuilder = new PlayerStateBuilder(ctx);
            this.syncService = new MarketSyncService();
            // Mailbox sync and seeding are handed this runtime, so they come last, after every
            // field has been assigned.
            this.syncService.installMailboxSync(this);
            new DefaultSeedService().seed(this);
        }

        void onPlayerLogin(ServerPlayer player) {
            MarketPlayerLoginHandler.onLogin(this, player);
        }

        void handleAdminAction(ServerPlayer player, AdminAction action) {
            MarketRuntimeActionBridge.handleAdmin(this, player, action);
        }

        void handlePlayerAction(ServerPlayer player, AdminAction action) {
            MarketRuntimeActionBridge.handlePlayer(this, player, action);
        }

        CompoundTag buildPlayerTag(ServerPlayer player, String message) {
            return playerStateBuilder.build(player, message);
        }

        CompoundTag buildAdminTag(ServerPlayer player, String message) {
            return adminStateBuilder.build(player, message);
        }

        private void onServerTick() {
            MarketRuntimeTicker.tick(this);
        }
    }
}
