/*
 * Defines the single-field packet that carries rollup JSON text to a client, the channel id it
 * travels on, and the codec that writes it as a length-limited UTF-8 string.
 */
package com.rensalin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: opens the ASM dashboard with the given rollup JSON. */
public record AsmDashboardPayload(String rollupJson) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AsmDashboardPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "advanced_server_metrics", "dashboard"));

    /**
     * Upper bound in characters for the string codec: 1024 * 1024 = 1,048,576. Longer rollup JSON
     * is rejected by the codec rather than truncated.
     */
    private static final int MAX_JSON_CHARS = 1024 * 1024;

    /**
     * composite writes and reads the one rollupJson field and rebuilds the record through its
     * canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AsmDashboardPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(MAX_JSON_CHARS),
                    AsmDashboardPayload::rollupJson,
                    AsmDashboardPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
