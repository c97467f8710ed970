/*
 * Declares the mod's menu-type registry under the "create_auction_house" namespace, with one menu
 * for the server buy block. register must be given the mod event bus during setup, or the deferred
 * entry is never created and SERVER_BUY_BLOCK_MENU cannot resolve.
 */
package com.melvatra.createauctionhouse.init;

import com.melvatra.createauctionhouse.block.ServerBuyBlockMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AHMenus {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(
            Registries.MENU, "create_auction_house");

    /**
     * The cast picks NeoForge's IContainerFactory, whose constructor also receives the opening
     * packet's buffer.
     */
    public static final Supplier<MenuType<ServerBuyBlockMenu>> SERVER_BUY_BLOCK_MENU =
            MENU_TYPES.register("server_buy_block", () -> new MenuType<>(
                    (IContainerFactory<ServerBuyBlockMenu>) ServerBuyBlockMenu::new,
                    FeatureFlags.VANILLA_SET));

    private AHMenus() {
    }

    public static void register(IEventBus modBus) {
        MENU_TYPES.register(modBus);
    }
}
