/*
 * Registers the virtual spawner block and its item under mob_farm, and register attaches both
 * deferred registers to the mod bus. The item is a VirtualSpawnerItem that stacks to
 * VirtualSpawnerStack.MAX_STACK_SIZE (64). That is the same limit used to split a broken spawner's
 * count into drop stacks.
 */
package com.melvatra.mobfarm.init;

import com.melvatra.mobfarm.block.VirtualSpawnerBlock;
import com.melvatra.mobfarm.item.VirtualSpawnerItem;
import com.melvatra.mobfarm.spawner.VirtualSpawnerStack;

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

public final class MobFarmBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mob_farm");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mob_farm");

    /**
     * Metal-sounding block with hardness 5.0 and blast resistance 6.0. requiresCorrectToolForDrops
     * makes it drop nothing when mined with an unsuitable tool.
     */
    private static BlockBehaviour.Properties spawnerProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(5.0f, 6.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    /**
     * Typed as DeferredBlock<Block> although it builds a VirtualSpawnerBlock, so callers needing
     * the subclass must cast.
     */
    public static final DeferredBlock<Block> VIRTUAL_SPAWNER =
            BLOCKS.register("virtual_spawner", () -> new VirtualSpawnerBlock(spawnerProperties()));

    /**
     * Capping the stack size here keeps held stacks within the range that
     * VirtualSpawnerStack.clampStackCount produces.
     */
    public static final DeferredItem<BlockItem> VIRTUAL_SPAWNER_ITEM =
            ITEMS.register("virtual_spawner", () -> new VirtualSpawnerItem(new Item.Properties().stacksTo(VirtualSpawnerStack.MAX_STACK_SIZE)));

    private MobFarmBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
