/*
 * Carries one menu action from client to server as two strings, the action and its argument, and
 * defines the codec that writes them in that order and reads them back in the same order.
 */
package com.talrafen.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineMenuActionPayload(String action, String argument) implements CustomPacketPayload {
    public static final Type<MineMenuActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("talrafen", "menu_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MineMenuActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Writer and reader use the same caps of 64 and 256 characters, so a longer action
                // or argument fails to encode instead of being cut short.
                buffer.writeUtf(payload.action(), 64);
                buffer.writeUtf(payload.argument(), 256);
            },
            buffer -> new MineMenuActionPayload(buffer.readUtf(64), buffer.readUtf(256))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
