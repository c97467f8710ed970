/*
 * Fluid variant of the exchange node block: it passes FLUID to the shared base, and CODEC rebuilds
 * the block from its properties through that same constructor.
 */
package com.melvatra.createauctionhouse.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ExchangeFluidNodeBlock extends ExchangeNodeBlock {
    public static final MapCodec<ExchangeFluidNodeBlock> CODEC =
        simpleCodec(ExchangeFluidNodeBlock::new);

    public ExchangeFluidNodeBlock(BlockBehaviour.Properties properties) {
        super(properties, ExchangeNodeVariant.FLUID);
    }

    @Override
    protected MapCodec<? extends ExchangeFluidNodeBlock> codec() {
        return CODEC;
    }
}
