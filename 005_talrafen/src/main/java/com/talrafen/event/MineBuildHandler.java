/*
 * On every post-tick of the server overworld, while the mod is enabled, advances the mine builder
 * one step and then removes players from each tier whose mine is still being built. The builder is
 * ticked before the ejection loop, so ejection sees each tier's building state after this tick's
 * step.
 */
package com.talrafen.event;

import com.talrafen.TalraFen;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class MineBuildHandler {

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!TalraFenConfig.enabled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        WorldEditMineBuilder.tick(level);

        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            if (!WorldEditMineBuilder.isBuilding(tier)) {
                continue;
            }
            MineLayout layout = WorldEditMineBuilder.layout(tier);
            WorldEditMineBuilder.ejectPlayers(level, layout);
        }
    }
}
