/*
 * Item variant of the exchange node block: it passes ITEM to the shared base, and CODEC rebuilds
 * the block from its properties through that same constructor.
 */
package com.melvatra.createauctionhouse.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ExchangeItemNodeBlock extends ExchangeNodeBlock {
    public static final MapCodec<ExchangeItemNodeBlock> CODEC =
        simpleCodec(ExchangeItemNodeBlock::new);

    public ExchangeItemNodeBlock(BlockBehaviour.Properties properties) {
        super(properties, ExchangeNodeVariant.ITEM);
    }

    @Override
    protected MapCodec<? extends ExchangeItemNodeBlock> codec() {
        return CODEC;
    }
}
