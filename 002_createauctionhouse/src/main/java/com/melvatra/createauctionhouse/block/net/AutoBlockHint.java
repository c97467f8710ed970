/*
 * Server-side limits sent to the client with each sync: buy tax percent, minimum and maximum
 * interval in ticks, and maximum quantity per cycle. AutoBlockNetworking.sendConfigSync fills them
 * from AutoBlockSettings.
 */
package com.melvatra.createauctionhouse.block.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record AutoBlockHint(int buyTaxPercent, int minIntervalTicks, int maxIntervalTicks, long maxQuantityPerCycle) {
    public static final StreamCodec<ByteBuf, AutoBlockHint> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AutoBlockHint::buyTaxPercent,
            ByteBufCodecs.VAR_INT, AutoBlockHint::minIntervalTicks,
            ByteBufCodecs.VAR_INT, AutoBlockHint::maxIntervalTicks,
            ByteBufCodecs.VAR_LONG, AutoBlockHint::maxQuantityPerCycle,
            AutoBlockHint::new);
}
