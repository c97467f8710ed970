/*
 * SU variant of the exchange node block: it passes SU to the shared base, and CODEC rebuilds the
 * block from its properties through that same constructor.
 */
package com.melvatra.createauctionhouse.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ExchangeSuNodeBlock extends ExchangeNodeBlock {
    public static final MapCodec<ExchangeSuNodeBlock> CODEC =
        simpleCodec(ExchangeSuNodeBlock::new);

    public ExchangeSuNodeBlock(BlockBehaviour.Properties properties) {
        super(properties, ExchangeNodeVariant.SU);
    }

    @Override
    protected MapCodec<? extends ExchangeSuNodeBlock> codec() {
        return CODEC;
    }
}
