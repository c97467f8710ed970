/*
 * Thin static facade over MobDropRegistry.get(). Each call fetches the registry again, so results
 * follow whatever the registry holds at that moment.
 */
package com.melvatra.mobfarm.production;

import com.melvatra.mobfarm.config.MobDropRegistry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Producible mobs, drops, and production cadence, delegated to the drop registry.
 */
public final class MobProductionTables {
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second. productionCycleTicks does
     * not read this constant; it returns the registry's value.
     */
    public static final int DEFAULT_CYCLE_TICKS = 6000;

    private MobProductionTables() {
    }

    public static int productionCycleTicks() {
        return MobDropRegistry.get().productionCycleTicks();
    }

    public static boolean isProducible(EntityType<?> type) {
        return MobDropRegistry.get().isAllowedMob(type);
    }

    /**
     * Level, position and random source are passed through unchanged to the registry.
     */
    public static Optional<ItemStack> rollDrop(EntityType<?> type, ServerLevel level, BlockPos pos, RandomSource random) {
        return MobDropRegistry.get().rollDrop(type, level, pos, random);
    }
}
