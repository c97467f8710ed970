/*
 * An empty client-to-server request asking the server to open the menu. Its codec writes and reads
 * no bytes, so the payload type alone carries the meaning, and each decode yields a new instance.
 */
package com.talrafen.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineOpenMenuRequestPayload() implements CustomPacketPayload {
    public static final Type<MineOpenMenuRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("talrafen", "open_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MineOpenMenuRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
            },
            buffer -> new MineOpenMenuRequestPayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
