/*
 * Sends a market state snapshot from server to client as one NBT compound followed by a forceOpen
 * flag. The decoder reads them in the same order, so the two writes must stay in step with it.
 */
package com.melvatra.createauctionhouse.market.net;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MarketStatePayload(CompoundTag state, boolean forceOpen) implements CustomPacketPayload {
    public static final Type<MarketStatePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_auction_house", "state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketStatePayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeNbt(payload.state());
            buffer.writeBoolean(payload.forceOpen());
        },
        buffer -> new MarketStatePayload(buffer.readNbt(), buffer.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
