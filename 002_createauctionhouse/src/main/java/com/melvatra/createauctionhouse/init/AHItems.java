/*
 * Declares the mod's standalone stress unit item in its own deferred item register, which must be
 * attached to the mod bus through register.
 */
package com.melvatra.createauctionhouse.init;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AHItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_auction_house");

    /**
     * A stack size of 64 is also the vanilla default. The item has no other special properties.
     */
    public static final DeferredItem<Item> STRESS_UNIT = ITEMS.registerSimpleItem("stress_unit", new Item.Properties().stacksTo(64));

    private AHItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
