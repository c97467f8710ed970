/*
 * Declares the mod's blocks and their block items in two deferred registers, which are attached to
 * the mod bus through register. The auction house uses plain shared properties and a simple block
 * item. Each exchange node variant gets a block built from node properties, plus an
 * ExchangeNodeBlockItem that records its variant for rendering.
 */
package com.melvatra.createauctionhouse.init;

import com.melvatra.createauctionhouse.block.AuctionHouseBlock;
import com.melvatra.createauctionhouse.block.ExchangeFluidNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeItemNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeBlock;
import com.melvatra.createauctionhouse.block.ExchangeNodeVariant;
import com.melvatra.createauctionhouse.block.ExchangeSuNodeBlock;
import com.melvatra.createauctionhouse.item.ExchangeNodeBlockItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AHBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create_auction_house");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_auction_house");

    /**
     * These are the base properties for every block in this class. The node properties below
     * extend them.
     */
    private static BlockBehaviour.Properties exchangeBlockProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(3.5F, 10.0F)
                .sound(SoundType.DEEPSLATE_TILES)
                .lightLevel(state -> 6)
                .requiresCorrectToolForDrops();
    }

    // Paused nodes glow dimmer than active ones
    private static BlockBehaviour.Properties exchangeNodeProperties() {
        // This replaces the fixed light level of 6 with one based on the block state. Every block
        // built with these properties must declare ExchangeNodeBlock.PAUSED in its state, because
        // getValue throws for a property the state does not have.
        return exchangeBlockProperties()
                .lightLevel(state -> state.getValue(ExchangeNodeBlock.PAUSED) ? 2 : 6);
    }

    /**
     * The auction house uses the base properties, so its light level stays at 6 and it needs no
     * PAUSED property.
     */
    public static final DeferredBlock<Block> AUCTION_HOUSE = BLOCKS.register("auction_house", () -> new AuctionHouseBlock(exchangeBlockProperties()));
    public static final DeferredItem<BlockItem> AUCTION_HOUSE_ITEM = ITEMS.registerSimpleBlockItem("auction_house", AUCTION_HOUSE);

    public static final DeferredBlock<Block> EXCHANGE_ITEM_NODE = BLOCKS.register("exchange_item_node", () -> new ExchangeItemNodeBlock(exchangeNodeProperties()));
    /**
     * The variant passed here is what ExchangeNodeItemGeoModel reads to pick the item's model,
     * texture and animation. It must match the block registered just above it.
     */
    public static final DeferredItem<ExchangeNodeBlockItem> EXCHANGE_ITEM_NODE_ITEM = ITEMS.register(
            "exchange_item_node",
            () -> new ExchangeNodeBlockItem(EXCHANGE_ITEM_NODE.get(), new Item.Properties(), ExchangeNodeVariant.ITEM));

    public static final DeferredBlock<Block> EXCHANGE_FLUID_NODE = BLOCKS.register("exchange_fluid_node", () -> new ExchangeFluidNodeBlock(exchangeNodeProperties()));
    public static final DeferredItem<ExchangeNodeBlockItem> EXCHANGE_FLUID_NODE_ITEM = ITEMS.register(
            "exchange_fluid_node",
            () -> new ExchangeNodeBlockItem(EXCHANGE_FLUID_NODE.get(), new Item.Properties(), ExchangeNodeVariant.FLUID));

    public static final DeferredBlock<Block> EXCHANGE_SU_NODE = BLOCKS.register("exchange_su_node", () -> new ExchangeSuNodeBlock(exchangeNodeProperties()));
    public static final DeferredItem<ExchangeNodeBlockItem> EXCHANGE_SU_NODE_ITEM = ITEMS.register(
            "exchange_su_node",
            () -> new ExchangeNodeBlockItem(EXCHANGE_SU_NODE.get(), new Item.Properties(), ExchangeNodeVariant.SU));

    private AHBlocks() {
    }

    /**
     * Both registers must be attached before the registry events fire. If they are not, the
     * DeferredBlock and DeferredItem holders in this class never resolve.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
