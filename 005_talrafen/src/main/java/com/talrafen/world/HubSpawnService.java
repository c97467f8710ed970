/*
 * Prepares the hub once per run: it makes sure all mines exist in the overworld and, when
 * generation is allowed or the builder reports mine 1 ready, moves the world spawn to mine 1's
 * spawn position. Teleporting to the hub runs this setup first, then tries to enter mine 1.
 */
package com.talrafen.world;

import com.talrafen.config.TalraFenConfig;
import com.talrafen.mine.MineAccessService;
import com.talrafen.mine.MineBootstrap;
import com.talrafen.mine.MineGrid;
import com.talrafen.mine.MineLayout;
import com.talrafen.mine.WorldEditMineBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HubSpawnService {
    private static boolean padEnsured = false;

    private HubSpawnService() {}

    public static BlockPos hubOrigin() {
        return MineGrid.hubOrigin();
    }

    public static void ensureHubPad(ServerLevel overworld) {
        if (padEnsured) return;
        // Returning here leaves the flag unset, so setup runs on the first call made while
        // enabled.
        if (!TalraFenConfig.enabled()) return;
        MineBootstrap.ensureAllMines(overworld);
        if (TalraFenConfig.canGenerate() || WorldEditMineBuilder.isReady(1)) {
            BlockPos spawn = new MineLayout(1).spawnPos();
            overworld.setDefaultSpawnPos(spawn, 180.0F);
        }
        // Set even when the spawn was not moved, so no retry happens until resetPadFlag.
        padEnsured = true;
    }

    public static void teleportToHub(ServerPlayer player) {
        ServerLevel overworld = DimensionKeys.hub(player.server);
        ensureHubPad(overworld);
        MineAccessService.tryEnter(player, 1);
    }

    public static void resetPadFlag() {
        padEnsured = false;
    }

    public static int surfaceY(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }
}
