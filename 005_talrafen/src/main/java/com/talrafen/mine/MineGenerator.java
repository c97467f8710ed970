/*
 * Hands mine builds to WorldEditMineBuilder by the region's tier. Two-argument generate starts a
 * non-forced build, and clearFillFlags clears the builder.
 */
package com.talrafen.mine;

import net.minecraft.server.level.ServerLevel;

public final class MineGenerator {

    public void generate(MineRegion region, ServerLevel level) {
        generate(region, level, false);
    }

    public void generate(MineRegion region, ServerLevel level, boolean force) {
        WorldEditMineBuilder.start(level, region.definition().tier(), force);
    }

    public void clearFillFlags() {
        WorldEditMineBuilder.clear();
    }
}
