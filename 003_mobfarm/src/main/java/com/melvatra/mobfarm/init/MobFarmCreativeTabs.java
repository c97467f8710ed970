/*
 * Registers one creative tab, titled by the itemGroup.mob_farm translation key, under mob_farm;
 * register must be called with the mod bus.
 */
package com.melvatra.mobfarm.init;

import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobFarmCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "mob_farm");

    /**
     * The icon and the single listed entry each come from a fresh createEmpty call, giving an
     * unbound spawner of count 1. Bound variants are not listed here.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.mob_farm"))
                    .icon(VirtualSpawnerStack::createEmpty)
                    .displayItems((params, output) -> output.accept(VirtualSpawnerStack.createEmpty()))
                    .build());

    private MobFarmCreativeTabs() {
    }

    public static void register(IEventBus modBus) {
        CREATIVE_TABS.register(modBus);
    }
}
