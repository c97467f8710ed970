/*
 * Carries a toast from server to client as a title key, a message key and one argument. They are
 * written as three UTF strings and read back in that same order.
 */
package com.melvatra.createauctionhouse.market.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientToastPayload(String titleKey, String messageKey, String messageArg) implements CustomPacketPayload {
    public static final Type<ClientToastPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_auction_house", "client_toast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientToastPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeUtf(payload.titleKey());
            buffer.writeUtf(payload.messageKey());
            // A null argument is written as an empty string, so a decoded payload never holds a
            // null messageArg.
            buffer.writeUtf(payload.messageArg() == null ? "" : payload.messageArg());
        },
        buffer -> new ClientToastPayload(buffer.readUtf(), buffer.readUtf(), buffer.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
