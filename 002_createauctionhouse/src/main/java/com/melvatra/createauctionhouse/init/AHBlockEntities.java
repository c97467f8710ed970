/*
 * Declares the mod's block entity types in a deferred register, which is attached to the mod event
 * bus through register. One type serves the auction house block. A second type is shared by the
 * item, fluid and SU exchange node blocks.
 */
package com.melvatra.createauctionhouse.init;

import com.melvatra.createauctionhouse.block.AuctionHouseBlockEntity;
import com.melvatra.createauctionhouse.block.entity.ExchangeNodeBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AHBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_auction_house");

    /**
     * build(null) registers the type without a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AuctionHouseBlockEntity>> AUCTION_HOUSE = BLOCK_ENTITIES.register(
            "auction_house",
            () -> BlockEntityType.Builder.of(AuctionHouseBlockEntity::new, AHBlocks.AUCTION_HOUSE.get()).build(null));

    /**
     * All three node blocks create the same ExchangeNodeBlockEntity class. Any behaviour that
     * differs between the blocks has to come from the entity's own variant, not from the type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExchangeNodeBlockEntity>> EXCHANGE_NODE = BLOCK_ENTITIES.register(
            "exchange_node",
            () -> BlockEntityType.Builder.of(
                    ExchangeNodeBlockEntity::new,
                    AHBlocks.EXCHANGE_ITEM_NODE.get(),
                    AHBlocks.EXCHANGE_FLUID_NODE.get(),
                    AHBlocks.EXCHANGE_SU_NODE.get()).build(null));

    private AHBlockEntities() {
    }

    public static void register(IEventBus modBus) {
        BLOCK_ENTITIES.register(modBus);
    }
}
