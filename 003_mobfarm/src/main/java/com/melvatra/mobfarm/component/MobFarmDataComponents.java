/*
 * Declares the mod's custom item data component types and hands them to the mod event bus for
 * registration. The single component stores a resource location and is saved with the item and
 * sent to clients.
 */
package com.melvatra.mobfarm.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobFarmDataComponents {
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "mob_farm");

    /**
     * The same ResourceLocation codec serves both disk persistence and network sync, so saved and
     * synced forms agree.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BOUND_MOB =
            DATA_COMPONENT_TYPES.register("bound_mob", () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(net.minecraft.resources.ResourceLocation.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(net.minecraft.resources.ResourceLocation.CODEC))
                    .build());

    private MobFarmDataComponents() {
    }

    /**
     * Must be called with the mod bus during mod construction, before registries freeze.
     */
    public static void register(IEventBus modBus) {
        DATA_COMPONENT_TYPES.register(modBus);
    }
}
