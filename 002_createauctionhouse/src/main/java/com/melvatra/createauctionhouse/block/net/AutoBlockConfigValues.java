/*
 * Configuration values of one block, shared by both payloads so the client receives and sends back
 * the same shape.
 */
package com.melvatra.createauctionhouse.block.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record AutoBlockConfigValues(
        String intervalUnit,
        int intervalValue,
        int quantity,
        long moneyCutoffMills,
        boolean running
) {
    /**
     * The ints and the long use variable-length encoding, so a quantity of 5 takes one byte and
     * 300 takes two.
     */
    public static final StreamCodec<ByteBuf, AutoBlockConfigValues> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AutoBlockConfigValues::intervalUnit,
            ByteBufCodecs.VAR_INT, AutoBlockConfigValues::intervalValue,
            ByteBufCodecs.VAR_INT, AutoBlockConfigValues::quantity,
            ByteBufCodecs.VAR_LONG, AutoBlockConfigValues::moneyCutoffMills,
            ByteBufCodecs.BOOL, AutoBlockConfigValues::running,
            AutoBlockConfigValues::new);
}
