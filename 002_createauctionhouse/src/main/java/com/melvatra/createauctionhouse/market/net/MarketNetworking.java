/*
 * Registers the three market payloads and routes each to its handler. Client actions go to
 * MarketManager on the server, while state snapshots and toasts go to MarketClientHooks on the
 * client. Every handler defers its work with enqueueWork, so it runs on the main game thread
 * rather than the network thread. register must be given the mod event bus so the listener
 * receives the payload registration event.
 */
package com.melvatra.createauctionhouse.market.net;

import com.melvatra.createauctionhouse.client.MarketClientHooks;
import com.melvatra.createauctionhouse.market.service.MarketManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class MarketNetworking {
    private MarketNetworking() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(MarketNetworking::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        final var registrar = event.registrar("1");
        // Client actions are the only server-bound payload; the other two travel only to clients.
        registrar.playToServer(ClientActionPayload.TYPE, ClientActionPayload.STREAM_CODEC, MarketNetworking::handleClientAction);
        registrar.playToClient(MarketStatePayload.TYPE, MarketStatePayload.STREAM_CODEC, MarketNetworking::handleMarketState);
        registrar.playToClient(ClientToastPayload.TYPE, ClientToastPayload.STREAM_CODEC, MarketNetworking::handleClientToast);
    }

    private static void handleClientAction(ClientActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer is dropped without any reply.
            if (context.player() instanceof ServerPlayer player) {
                MarketManager.handleAction(player, payload);
            }
        });
    }

    private static void handleMarketState(MarketStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MarketClientHooks.applyMarketState(payload));
    }

    private static void handleClientToast(ClientToastPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MarketClientHooks.applyClientToast(payload));
    }
}
