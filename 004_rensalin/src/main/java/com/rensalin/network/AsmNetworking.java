package com.rensalin.network;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Payload registration for the ASM dashboard channel. Optional so non-ASM clients can still join.
 */
public final class AsmNetworking {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CLIENT_OPENER = "com.rensalin.client.ClientDashboard";

    private AsmNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional channel version "1" lets clients without the mod connect; senders must check
        // hasChannel first.
        PayloadRegistrar registrar = event.registrar("1").optional();

        registrar.playToClient(
                AsmDashboardPayload.TYPE,
                AsmDashboardPayload.STREAM_CODEC,
                AsmNetworking::handleDashboardPayload);
    }

    private static void handleDashboardPayload(
            AsmDashboardPayload payload,
            IPayloadContext ctx) {
        // Runs on the main thread rather than the network thread, since opening UI there is
        // required.
        ctx.enqueueWork(() -> {
            // Reflect into the client class only on the client dist so this class never
            // references client UI classes directly.
            if (!FMLEnvironment.dist.isClient()) {
                return;
            }
            // Any failure, including a missing class or method, is logged and swallowed so a bad
            // payload cannot crash the client.
            try {
                Class<?> c = Class.forName(CLIENT_OPENER);
                // The target must be a public static open(String); invoke passes null as the
                // receiver.
                Method m = c.getMethod("open", String.class);
                m.invoke(null, payload.rollupJson());
            } catch (Throwable t) {
                LOGGER.error("Failed to open Advanced Server Metrics dashboard", t);
            }
        });
    }

    /** Send the dashboard to one player. Returns false if the client has no ASM channel. */
    public static boolean sendDashboardTo(ServerPlayer player, String rollupJson) {
        // Sending to a client that never registered the optional channel is skipped, and the
        // caller is told by false.
        if (!player.connection.hasChannel(AsmDashboardPayload.TYPE)) {
            return false;
        }
        PacketDistributor.sendToPlayer(player,
                new AsmDashboardPayload(rollupJson));
        return true;
    }
}
