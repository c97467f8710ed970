/*
 * Registers the mod's menu types in the mob_farm namespace through a deferred register. The
 * register creates nothing until register attaches it to the mod event bus, so the VIRTUAL_SPAWNER
 * holder can only be resolved after registration has run.
 */
package com.melvatra.mobfarm.init;

import com.melvatra.mobfarm.menu.VirtualSpawnerMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobFarmMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "mob_farm");

    /**
     * The client menu reads the farm position from the extra data the server writes when opening.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<VirtualSpawnerMenu>> VIRTUAL_SPAWNER =
            MENUS.register("virtual_spawner", () -> IMenuTypeExtension.create(VirtualSpawnerMenu::new));

    private MobFarmMenus() {
    }

    /**
     * Attaching the register to the mod bus is what makes its entries get created during
     * registration.
     */
    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
