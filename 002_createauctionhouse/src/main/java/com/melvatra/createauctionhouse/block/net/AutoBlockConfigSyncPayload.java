/*
 * Server-to-client snapshot of one block's settings screen. It carries the block position, the
 * enabled shop entries to pick from, the block's current shop id, its configuration values, its
 * last status text and the server's limits. Every sync sends all of these fields, not just the
 * changed ones.
 */
package com.melvatra.createauctionhouse.block.net;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AutoBlockConfigSyncPayload(
        BlockPos pos,
        List<AutoBlockCatalogEntry> catalog,
        String currentShopId,
        AutoBlockConfigValues config,
        String lastStatus,
        AutoBlockHint hint
) implements CustomPacketPayload {
    public static final Type<AutoBlockConfigSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_auction_house", "auto_buy_block_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoBlockConfigSyncPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AutoBlockConfigSyncPayload::pos,
            AutoBlockCatalogEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), AutoBlockConfigSyncPayload::catalog,
            ByteBufCodecs.STRING_UTF8, AutoBlockConfigSyncPayload::currentShopId,
            AutoBlockConfigValues.STREAM_CODEC, AutoBlockConfigSyncPayload::config,
            ByteBufCodecs.STRING_UTF8, AutoBlockConfigSyncPayload::lastStatus,
            AutoBlockHint.STREAM_CODEC, AutoBlockConfigSyncPayload::hint,
            AutoBlockConfigSyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
