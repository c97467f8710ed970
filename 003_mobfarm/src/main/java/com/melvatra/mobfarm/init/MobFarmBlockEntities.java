/*
 * Declares the virtual spawner block entity type under the mob_farm namespace, valid only on the
 * virtual spawner block. register must be called with the mod bus for the deferred entry to be
 * created.
 */
package com.melvatra.mobfarm.init;

import com.melvatra.mobfarm.block.entity.VirtualSpawnerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobFarmBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mob_farm");

    /**
     * The supplier resolves the block holder only when registration runs, not at class load.
     * build(null) attaches no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VirtualSpawnerBlockEntity>> VIRTUAL_SPAWNER =
            BLOCK_ENTITIES.register("virtual_spawner", () ->
                    BlockEntityType.Builder.of(VirtualSpawnerBlockEntity::new, MobFarmBlocks.VIRTUAL_SPAWNER.get()).build(null));

    private MobFarmBlockEntities() {
    }

    public static void register(IEventBus modBus) {
        BLOCK_ENTITIES.register(modBus);
    }
}
