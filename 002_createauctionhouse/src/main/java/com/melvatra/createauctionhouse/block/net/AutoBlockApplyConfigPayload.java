/*
 * Client-to-server request to apply settings to the block at a position. It carries the position,
 * the chosen shop id and the full set of configuration values in one packet.
 */
package com.melvatra.createauctionhouse.block.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AutoBlockApplyConfigPayload(
        BlockPos pos,
        String shopId,
        AutoBlockConfigValues config
) implements CustomPacketPayload {
    /**
     * Channel id create_auction_house:auto_buy_block_apply, which both sides must register for the
     * packet to be routed.
     */
    public static final Type<AutoBlockApplyConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_auction_house", "auto_buy_block_apply"));
    /**
     * Fields are written and read in exactly this order, so changing the order breaks decoding
     * between the two sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoBlockApplyConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AutoBlockApplyConfigPayload::pos,
            ByteBufCodecs.STRING_UTF8, AutoBlockApplyConfigPayload::shopId,
            AutoBlockConfigValues.STREAM_CODEC, AutoBlockApplyConfigPayload::config,
            AutoBlockApplyConfigPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
