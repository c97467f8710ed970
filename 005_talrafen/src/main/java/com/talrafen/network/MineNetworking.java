/*
 * Registers three payloads on the mod bus and routes each one to its handler. The client asks for
 * the menu or sends an action, and the server answers through MineStateService. State sent to the
 * client is handed by name to a client hook class. Each handler defers its work through
 * enqueueWork, so the work runs on the game's main thread and not on the network thread.
 */
package com.talrafen.network;

import com.talrafen.ui.state.MineStateService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MineNetworking {
    private MineNetworking() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(MineNetworking::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register this same version string for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(MineOpenMenuRequestPayload.TYPE, MineOpenMenuRequestPayload.STREAM_CODEC, MineNetworking::handleOpenRequest);
        registrar.playToServer(MineMenuActionPayload.TYPE, MineMenuActionPayload.STREAM_CODEC, MineNetworking::handleAction);
        registrar.playToClient(MineStatePayload.TYPE, MineStatePayload.STREAM_CODEC, MineNetworking::handleState);
    }

    private static void handleOpenRequest(MineOpenMenuRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Any context player that is not a ServerPlayer is skipped, so nothing runs unless the
            // request arrived on the server.
            if (contextPlayer instanceof ServerPlayer player) {
                MineStateService.sendState(player, true);
            }
        });
    }

    private static void handleAction(MineMenuActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                MineStateService.handleAction(player, payload);
            }
        });
    }

    private static void handleState(MineStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Because the class is resolved by name, this class has no compile-time link to
                // it. If the class or method is absent or throws, the state update is simply lost.
                Class<?> hooks = Class.forName("com.talrafen.client.MineClientHooks");
                hooks.getMethod("applyState", MineStatePayload.class).invoke(null, payload);
            } catch (Exception ignored) {
                // Client hooks are looked up by name; failures are ignored.
            }
        });
    }
}
