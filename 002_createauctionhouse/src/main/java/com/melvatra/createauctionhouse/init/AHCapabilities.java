/*
 * Connects the mod's block entities to NeoForge's item and fluid handler capabilities. This runs
 * during the mod-bus capability event, which the annotation subscribes to automatically.
 */
package com.melvatra.createauctionhouse.init;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "create_auction_house", bus = EventBusSubscriber.Bus.MOD)
public final class AHCapabilities {
    private AHCapabilities() {
    }

    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // The auction house returns the same item handler whatever side is queried, and also when
        // no side is given.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                AHBlockEntities.AUCTION_HOUSE.get(),
                (be, side) -> be.itemHandler());

        // For exchange nodes, the block entity decides per side which handler to return. The side
        // can be null when a query has no direction.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                AHBlockEntities.EXCHANGE_NODE.get(),
                (be, side) -> be.itemHandlerForSide(side));

        // The fluid capability is registered for every exchange node variant, not only the fluid
        // node.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                AHBlockEntities.EXCHANGE_NODE.get(),
                (be, side) -> be.fluidHandlerForSide(side));
    }
}
