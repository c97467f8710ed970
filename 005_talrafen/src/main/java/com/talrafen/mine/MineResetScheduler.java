/*
 * Triggers mine regeneration through MineGenerator in two ways: on demand, or on each tick whose
 * game time is an exact multiple of the region's reset interval. A non-positive interval turns off
 * the periodic reset.
 */
package com.talrafen.mine;

import net.minecraft.server.level.ServerLevel;

public final class MineResetScheduler {
    private final MineGenerator generator;

    public MineResetScheduler(MineGenerator generator) {
        this.generator = generator;
    }

    public void tick(MineRegion region, ServerLevel level, long gameTime) {
        long intervalTicks = region.definition().resetIntervalTicks();
        if (intervalTicks <= 0) {
            return;
        }
        if (gameTime % intervalTicks == 0) {
            generator.generate(region, level, true);
        }
    }

    public void forceReset(MineRegion region, ServerLevel level) {
        generator.generate(region, level, true);
    }
}
