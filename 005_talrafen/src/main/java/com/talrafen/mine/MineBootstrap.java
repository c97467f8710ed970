/*
 * Decides, per tier at server start, whether a mine is already built or needs a build. Saved plot
 * data is first applied to runtime state. A tier then counts as ready if its saved state says so,
 * or if the block at its sell spot is the configured floor block; such a tier is marked ready
 * without a rebuild. Other tiers get a non-forced build only when generation is allowed and the
 * builder is neither finished with them nor building them.
 */
package com.talrafen.mine;

import com.talrafen.TalraFen;
import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.talrafen.persistence.MinePlotSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class MineBootstrap {

    private MineBootstrap() {
    }

    public static void ensureAllMines(ServerLevel overworld) {
        if (!TalraFenConfig.enabled()) {
            TalraFen.LOGGER.info("Skipping mine bootstrap — enableTalrafen is false");
            return;
        }

        MinePlotSavedData plots = TalraFenServices.minePlots();
        if (plots != null) {
            plots.applyToRuntime();
        }

        boolean allowGenerate = TalraFenConfig.canGenerate();
        if (!allowGenerate) {
            TalraFen.LOGGER.info("Mine generation gated off (generateMines=false). Restoring ready plots only.");
        }

        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            MineLayout layout = new MineLayout(tier);
            // Without plot data, every tier starts as not ready with a zero total, so only the
            // world sample can mark it ready.
            MinePlotSavedData.TierState saved = plots == null
                ? new MinePlotSavedData.TierState(false, 0, 0)
                : plots.get(tier);
            boolean worldLooksReady = looksBuilt(overworld, layout);

            if (saved.ready() || worldLooksReady) {
                // A saved total of 0 falls back to the layout estimate for the overworld's minimum
                // build height.
                long total = saved.total() > 0 ? saved.total() : layout.estimatedBreakableBlocks(overworld.getMinBuildHeight());
                WorldEditMineBuilder.markReadyWithoutRebuild(overworld, tier, total);
                if (plots != null) {
                    plots.syncFromRuntime(tier);
                }
                TalraFen.LOGGER.info("Mine T{} already ready — skipping rebuild", tier);
            } else if (allowGenerate
                && !WorldEditMineBuilder.isReady(tier)
                && !WorldEditMineBuilder.isBuilding(tier)) {
                WorldEditMineBuilder.start(overworld, tier, false);
            }
        }
    }

    private static boolean looksBuilt(ServerLevel level, MineLayout layout) {
        BlockPos sample = layout.sellPos();
        BlockState state = level.getBlockState(sample);
        // An air or replaceable block at the sample spot counts as unbuilt, whatever the
        // configured floor is.
        if (state.isAir() || state.canBeReplaced()) {
            return false;
        }
        Block expected = resolveFloor(layout.tier());
        return state.is(expected);
    }

    private static Block resolveFloor(int tier) {
        String id = TalraFenConfig.floorBlockId(tier);
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) {
            return Blocks.OAK_PLANKS;
        }
        Block block = BuiltInRegistries.BLOCK.get(key);
        // The block registry maps unknown ids to air, so this check sends both unknown ids and air
        // to oak planks, just as an unparseable id does above.
        return block != null && block != Blocks.AIR ? block : Blocks.OAK_PLANKS;
    }
}
