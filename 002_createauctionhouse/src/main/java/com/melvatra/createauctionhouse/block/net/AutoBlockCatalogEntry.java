/*
 * One selectable shop entry sent to the client, encoded as three UTF-8 strings in a fixed order:
 * id, display name, item id.
 */
package com.melvatra.createauctionhouse.block.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record AutoBlockCatalogEntry(String id, String displayName, String itemId) {
    public static final StreamCodec<ByteBuf, AutoBlockCatalogEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AutoBlockCatalogEntry::id,
            ByteBufCodecs.STRING_UTF8, AutoBlockCatalogEntry::displayName,
            ByteBufCodecs.STRING_UTF8, AutoBlockCatalogEntry::itemId,
            AutoBlockCatalogEntry::new);
}
