/*
 * Carries one player's menu state from server to client as an NBT compound, plus a forceOpen flag
 * that reaches the client hook alongside it.
 */
package com.talrafen.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineStatePayload(CompoundTag state, boolean forceOpen) implements CustomPacketPayload {
    public static final Type<MineStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("talrafen", "state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MineStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The write order is state then flag, and the decoder reads them in the same
                // order. Changing the order on one side only would misread the stream.
                buffer.writeNbt(payload.state());
                buffer.writeBoolean(payload.forceOpen());
            },
            buffer -> new MineStatePayload(buffer.readNbt(), buffer.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
