/*
 * Builds tiered mine pits in the world in small WorldEdit steps spread over server ticks. start
 * registers a Job per tier in the shared JOBS map. tick then advances only the lowest-numbered
 * unfinished job. It first clears the sky above the pit downward to Y 100, then fills layers from
 * the world floor upward with bedrock, depth-weighted ore and a walkable rim. finish raises a
 * wall, resets depletion tracking, notifies nearby players and teleports queued ones. isReady,
 * isBuilding and layout read the same map, and markReadyWithoutRebuild can register a finished job
 * without building anything.
 */
package com.talrafen.mine;

import com.talrafen.TalraFen;
import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.function.pattern.RandomPattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.neoforge.NeoForgeAdapter;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class WorldEditMineBuilder {
    /**
     * Holds one job per tier. A finished job stays in the map, so isReady keeps answering true
     * until clear runs or a forced start replaces it.
     */
    private static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();

    private WorldEditMineBuilder() {
    }

    public static boolean isReady(int tier) {
        Job job = JOBS.get(tier);
        return job != null && job.done;
    }

    public static boolean isBuilding(int tier) {
        Job job = JOBS.get(tier);
        return job != null && !job.done;
    }

    public static MineLayout layout(int tier) {
        Job job = JOBS.get(tier);
        // With no job yet, a fresh layout is built for the tier, so callers never get null.
        return job != null ? job.layout : new MineLayout(tier);
    }

    public static void clear() {
        JOBS.clear();
    }

    /** Register an already built mine as ready without running a WorldEdit fill. */
    public static void markReadyWithoutRebuild(ServerLevel level, int tier, long totalBreakable) {
        MineLayout layout = new MineLayout(tier);
        int minY = level.getMinBuildHeight();
        // A non-positive count means the total is unknown, so the layout's own estimate for this
        // world floor is used instead.
        long total = totalBreakable > 0 ? totalBreakable : layout.estimatedBreakableBlocks(minY);
        MineDepletionTracker.ensureTotalForTier(tier, total);
        Job job = new Job(tier, layout, level.dimension().location().toString(), minY, MineLayout.SURFACE_Y);
        job.done = true;
        // Setting currentY past maxY makes the job look fully filled, which is consistent with
        // done being true.
        job.currentY = job.maxY + 1;
        JOBS.put(tier, job);
    }

    public static void start(ServerLevel level, int tier, boolean force) {
        if (!TalraFenConfig.canGenerate()) {
            TalraFen.LOGGER.warn("Blocked mine build for T{} — need enableTalrafen=true and generateMines=true", tier);
            return;
        }
        // Without force, any existing job for the tier is left alone, whether finished or still in
        // progress. With force, the job is replaced even mid-build.
        Job existing = JOBS.get(tier);
        if (existing != null && existing.done && !force) {
            return;
        }
        if (existing != null && !existing.done && !force) {
            return;
        }

        MineLayout layout = new MineLayout(tier);
        long estimatedTotal = layout.estimatedBreakableBlocks(level.getMinBuildHeight());
        // A forced rebuild overwrites the depletion total and marks the tier reset. Otherwise the
        // estimate only goes through ensureTotalForTier.
        if (force) {
            MineDepletionTracker.setTotal(tier, estimatedTotal);
            MineDepletionTracker.markReset(tier);
        } else {
            MineDepletionTracker.ensureTotalForTier(tier, estimatedTotal);
        }

        int minY = level.getMinBuildHeight();
        Job job = new Job(tier, layout, level.dimension().location().toString(), minY, MineLayout.SURFACE_Y);
        // Sky clearing starts at the top buildable layer and works down to Y 100 before any
        // filling begins.
        job.skyClearY = level.getMaxBuildHeight() - 1;
        JOBS.put(tier, job);
        TalraFenServices.onMineRebuildStarted(tier, estimatedTotal);
        announce(level, Component.literal("Mine T" + tier + " queued for generation (south rim @ Y 100)."));
        TalraFen.LOGGER.info("WorldEdit mine build queued tier={} y {}..{}", tier, minY, MineLayout.SURFACE_Y);
    }

    public static void tick(ServerLevel level) {
        long gameTime = level.getGameTime();
        // Only the lowest unfinished tier is considered. If that job belongs to another dimension,
        // this level does nothing this call, even if later tiers are waiting.
        Job job = nextActiveJob();
        if (job == null) {
            return;
        }
        if (!level.dimension().location().toString().equals(job.dimensionId)) {
            return;
        }
        // nextStepGameTime starts at 0, so a new job's first step runs on the first matching tick.
        // Later steps wait mineRegenTickInterval ticks after the previous one.
        if (gameTime < job.nextStepGameTime) {
            return;
        }

        // Players inside the pit at or below the rim are moved out before every step, not only the
        // first.
        ejectPlayers(level, job.layout);
        try {
            advance(level, job);
            job.nextStepGameTime = gameTime + TalraFenConfig.mineRegenTickInterval();
        } catch (Exception e) {
            TalraFen.LOGGER.error("Mine build failed tier {}", job.tier, e);
            job.done = true;
            announce(level, Component.literal("Mine T" + job.tier + " build failed: " + e.getMessage()));
        }
    }

    /**
     * Scans tiers 1 to TIER_COUNT in order, so builds run one at a time, lowest tier first.
     */
    private static Job nextActiveJob() {
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            Job job = JOBS.get(tier);
            if (job != null && !job.done) {
                return job;
            }
        }
        return null;
    }

    private static void advance(ServerLevel level, Job job) throws WorldEditException {
        // The first step force-loads the chunks covering the layout before any edit is made.
        if (!job.chunksPrepared) {
            forceLoad(level, job.layout);
            job.chunksPrepared = true;
            announce(level, Component.literal("Mine T" + job.tier + " generating..."));
        }

        World weWorld = NeoForgeAdapter.adapt(level);
        // Sky clearing runs in bigger batches than the ore fill
        int layers = job.skyClearY >= 100
                ? Math.max(16, TalraFenConfig.mineRegenLayersPerStep() * 4)
                : TalraFenConfig.mineRegenLayersPerStep();

        // maxBlocks(-1) removes WorldEdit's change limit for this session. A step either clears
        // sky or fills layers, never both, because the sky branch returns before the fill loop and
        // the finish check. With mineRegenLayersPerStep 2, sky steps clear max(16, 8) = 16 layers
        // and fill steps do 2 layers.
        try (EditSession session = WorldEdit.getInstance().newEditSessionBuilder().world(weWorld).maxBlocks(-1).build()) {
            if (job.skyClearY >= 100) {
                for (int i = 0; i < layers && job.skyClearY >= 100; i++) {
                    CuboidRegion sky = new CuboidRegion(
                            BlockVector3.at(job.layout.outerMinX(), job.skyClearY, job.layout.outerMinZ()),
                            BlockVector3.at(job.layout.outerMaxX(), job.skyClearY, job.layout.outerMaxZ()));
                    session.setBlocks(sky, BlockTypes.AIR.getDefaultState());
                    // skyClearY ends at 99 once Y 100 is cleared, which switches later steps to
                    // filling.
                    job.skyClearY--;
                }
                session.flushSession();
                return;
            }
            // currentY is the next layer to fill, starting at the world floor. Once it passes
            // maxY, the finish check below completes the job.
            for (int i = 0; i < layers && job.currentY <= job.maxY; i++) {
                fillLayer(session, job.layout, job.tier, job.currentY, job.minY);
                job.currentY++;
            }
            session.flushSession();
        }

        if (job.currentY > job.maxY) {
            finish(level, job);
        }
    }

    /**
     * Chooses a layer's contents from its height. The bottom BEDROCK_LAYERS layers get bedrock,
     * layers below the surface get ore inside a bedrock ring, and the surface layer gets ore with
     * the floor rim. Layers above SURFACE_Y are left untouched.
     */
    private static void fillLayer(EditSession session, MineLayout layout, int tier, int y, int worldMinY)
            throws WorldEditException {
        // With a world floor of -64 and 3 bedrock layers, bedrockTop is -62, so Y -64 to -62
        // become bedrock.
        int bedrockTop = worldMinY + MineLayout.BEDROCK_LAYERS - 1;
        CuboidRegion mineLayer = new CuboidRegion(
                BlockVector3.at(layout.mineMinX(), y, layout.mineMinZ()),
                BlockVector3.at(layout.mineMaxX(), y, layout.mineMaxZ()));

        // The bedrock floor covers only the pit footprint; the ring between the pit and the outer
        // bounds is not written on these layers.
        if (y <= bedrockTop) {
            session.setBlocks(mineLayer, BlockTypes.BEDROCK.getDefaultState());
        } else if (y <= MineLayout.SURFACE_Y) {
            session.setBlocks(mineLayer, orePatternByDepth(tier, y, worldMinY));
            if (y == MineLayout.SURFACE_Y) {
                fillPlatformRim(session, layout, y);
            } else {
                fillBedrockCup(session, layout, y);
            }
        }
    }

    /** Walkable floor ring (oak planks unless configured) around the mine column on the top layer. */
    private static void fillPlatformRim(EditSession session, MineLayout layout, int y) throws WorldEditException {
        // An unparsable or unknown configured floor id falls back to oak planks.
        BlockState floor = resolveWorldEditBlockState(TalraFenConfig.floorBlockId(layout.tier()), BlockTypes.OAK_PLANKS.getDefaultState());

        // Four strips tile the ring without overlap: north and south span the full outer width,
        // while west and east cover only the pit's Z range between them.
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.outerMinZ()),
                BlockVector3.at(layout.outerMaxX(), y, layout.mineMinZ() - 1)), floor);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.mineMaxZ() + 1),
                BlockVector3.at(layout.outerMaxX(), y, layout.outerMaxZ())), floor);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.mineMinZ()),
                BlockVector3.at(layout.mineMinX() - 1, y, layout.mineMaxZ())), floor);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.mineMaxX() + 1, y, layout.mineMinZ()),
                BlockVector3.at(layout.outerMaxX(), y, layout.mineMaxZ())), floor);
    }

    /**
     * Uses the same four-strip ring as the platform rim, but in bedrock, so every filled layer
     * below the surface is walled in around the pit.
     */
    private static void fillBedrockCup(EditSession session, MineLayout layout, int y) throws WorldEditException {
        BlockState bedrock = BlockTypes.BEDROCK.getDefaultState();
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.outerMinZ()),
                BlockVector3.at(layout.outerMaxX(), y, layout.mineMinZ() - 1)), bedrock);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.mineMaxZ() + 1),
                BlockVector3.at(layout.outerMaxX(), y, layout.outerMaxZ())), bedrock);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.outerMinX(), y, layout.mineMinZ()),
                BlockVector3.at(layout.mineMinX() - 1, y, layout.mineMaxZ())), bedrock);
        session.setBlocks(new CuboidRegion(
                BlockVector3.at(layout.mineMaxX() + 1, y, layout.mineMinZ()),
                BlockVector3.at(layout.outerMaxX(), y, layout.mineMaxZ())), bedrock);
    }

    /**
     * Builds a weighted random pattern for one layer from the tier's ore bands. Bands whose item
     * id maps to no block are skipped, and if none map, the layer is plain stone.
     */
    private static RandomPattern orePatternByDepth(int tier, int y, int worldMinY) {
        RandomPattern pattern = new RandomPattern();
        double depth = depthFactor(y, worldMinY);
        boolean added = false;
        for (TalraFenConfig.TierOreBand band : TalraFenConfig.oreBandsForTier(tier)) {
            BlockState state = oreBlockForItem(band.itemId());
            if (state == null) {
                continue;
            }
            int weight = weight(band.topDensityPct(), band.bottomDensityPct(), depth);
            pattern.add(state, weight);
            added = true;
        }
        if (!added) {
            pattern.add(BlockTypes.STONE.getDefaultState(), 1.0);
        }
        return pattern;
    }

    /**
     * Interpolates linearly from the top density at depth 0 to the bottom density at depth 1,
     * scales by 10 and rounds, with 1 as the minimum so a band never drops out. Top 5, bottom 15
     * at depth 0.5 gives 10, so the weight is 100; top 0, bottom 0 gives 1.
     */
    private static int weight(double topWeight, double bottomWeight, double depth) {
        double blend = topWeight + (bottomWeight - topWeight) * depth;
        return Math.max(1, (int) Math.round(blend * 10.0));
    }

    /**
     * Depth is 0 at SURFACE_Y and 1 at the world floor, clamped to that range. With a surface of
     * 100 and a floor of -64, y 18 gives 82/164 = 0.5. A surface at or below the floor yields 1.
     */
    private static double depthFactor(int y, int worldMinY) {
        int maxY = MineLayout.SURFACE_Y;
        if (maxY <= worldMinY) {
            return 1.0;
        }
        double norm = (double) (maxY - y) / (double) (maxY - worldMinY);
        return Math.max(0.0, Math.min(1.0, norm));
    }

    private static void finish(ServerLevel level, Job job) {
        // The wall is placed before the job is marked done and before onMineReady is called.
        buildPerimeterWall(level, job.layout);
        MineDepletionTracker.markReset(job.tier);
        job.done = true;
        TalraFenServices.onMineReady(job.tier);
        BlockPos spawn = job.layout.spawnPos();
        // Only players inside the border or within 96 blocks of the spawn point get the ready
        // message. Of those, anyone standing in the pit column between Y 97 and 101 is moved to
        // the spawn facing yaw 180.
        for (ServerPlayer player : level.players()) {
            if (!job.layout.isInBorder(player.blockPosition()) && player.distanceToSqr(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5) > 96 * 96) {
                continue;
            }
            player.sendSystemMessage(Component.literal("Mine T" + job.tier + " ready. Sell from the south oak platform strip."));
            BlockPos feet = player.blockPosition();
            boolean inActiveMineColumn = job.layout.isInMine(feet);
            boolean nearMineTop = feet.getY() >= 97 && feet.getY() <= 101;
            if (inActiveMineColumn && nearMineTop) {
                player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0.0F);
            }
        }
        // Iterates a snapshot of the queued ids. Players no longer online are skipped, and their
        // ids are still dropped by the clear below.
        for (UUID playerId : Set.copyOf(job.pendingAutoTeleports)) {
            ServerPlayer queued = level.getServer().getPlayerList().getPlayer(playerId);
            if (queued != null) {
                queued.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0.0F);
                queued.sendSystemMessage(Component.literal("Tier " + job.tier + " mine is ready. Auto-entered."));
            }
        }
        job.pendingAutoTeleports.clear();
        announce(level, Component.literal("Mine T" + job.tier + " ready."));
    }

    /**
     * Ids are queued only when a job for the tier exists. They are teleported when that Job's
     * finish runs.
     */
    public static void queueTeleportOnReady(int tier, java.util.UUID playerId) {
        Job job = JOBS.get(tier);
        if (job != null) {
            job.pendingAutoTeleports.add(playerId);
        }
    }

    /**
     * Rings the outer edge with a wall from Y 100 to 104. It is placed block by block through the
     * level with full updates, not through WorldEdit, and corner columns are set twice. An unknown
     * id falls back to spruce planks.
     */
    private static void buildPerimeterWall(ServerLevel level, MineLayout layout) {
        Block wall = resolveMinecraftBlock(TalraFenConfig.wallBlockId(layout.tier()), Blocks.SPRUCE_PLANKS);
        int yStart = 100;
        int yEnd = 104;
        for (int y = yStart; y <= yEnd; y++) {
            for (int x = layout.outerMinX(); x <= layout.outerMaxX(); x++) {
                level.setBlock(new BlockPos(x, y, layout.outerMinZ()), wall.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(new BlockPos(x, y, layout.outerMaxZ()), wall.defaultBlockState(), Block.UPDATE_ALL);
            }
            for (int z = layout.outerMinZ(); z <= layout.outerMaxZ(); z++) {
                level.setBlock(new BlockPos(layout.outerMinX(), y, z), wall.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(new BlockPos(layout.outerMaxX(), y, z), wall.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Matches by substring in a fixed order, and the first hit wins. Any id containing diamond
     * maps to diamond ore, and redstone is checked before stone so redstone ids don't become
     * stone. Ids matching none are looked up directly as WorldEdit block ids, giving null when
     * unknown.
     */
    private static BlockState oreBlockForItem(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase();
        if (id.contains("ancient_debris")) {
            return BlockTypes.ANCIENT_DEBRIS.getDefaultState();
        }
        if (id.contains("diamond")) {
            return BlockTypes.DIAMOND_ORE.getDefaultState();
        }
        if (id.contains("emerald")) {
            return BlockTypes.EMERALD_ORE.getDefaultState();
        }
        if (id.contains("gold")) {
            return BlockTypes.GOLD_ORE.getDefaultState();
        }
        if (id.contains("redstone")) {
            return BlockTypes.REDSTONE_ORE.getDefaultState();
        }
        if (id.contains("lapis")) {
            return BlockTypes.LAPIS_ORE.getDefaultState();
        }
        if (id.contains("iron")) {
            return BlockTypes.IRON_ORE.getDefaultState();
        }
        if (id.contains("copper")) {
            return BlockTypes.COPPER_ORE.getDefaultState();
        }
        if (id.contains("coal")) {
            return BlockTypes.COAL_ORE.getDefaultState();
        }
        if (id.contains("stone")) {
            return BlockTypes.STONE.getDefaultState();
        }
        return resolveWorldEditBlockState(id, null);
    }

    /**
     * Returns the fallback when the id can't be parsed or WorldEdit has no such block type;
     * otherwise returns that type's default state.
     */
    private static BlockState resolveWorldEditBlockState(String blockId, BlockState fallback) {
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null) {
            return fallback;
        }
        BlockType type = BlockTypes.get(id.toString());
        if (type == null) {
            return fallback;
        }
        return type.getDefaultState();
    }

    /**
     * Minecraft's block registry answers unknown ids with air, so air is treated as not found and
     * replaced by the fallback.
     */
    private static Block resolveMinecraftBlock(String blockId, Block fallback) {
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null) {
            return fallback;
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        return block == null || block == Blocks.AIR ? fallback : block;
    }

    /**
     * Does the whole sky-clearing phase in one call. It force-loads the layout's chunks, then sets
     * everything from Y 100 to the top buildable layer over the outer footprint to air in a single
     * session. Failures are logged, not thrown.
     */
    public static void clearColumnAbove(ServerLevel level, MineLayout layout) {
        forceLoad(level, layout);
        int minY = 100;
        int maxY = level.getMaxBuildHeight() - 1;
        if (maxY < minY) {
            return;
        }
        try {
            World weWorld = NeoForgeAdapter.adapt(level);
            try (EditSession session = WorldEdit.getInstance().newEditSessionBuilder().world(weWorld).maxBlocks(-1).build()) {
                CuboidRegion sky = new CuboidRegion(
                        BlockVector3.at(layout.outerMinX(), minY, layout.outerMinZ()),
                        BlockVector3.at(layout.outerMaxX(), maxY, layout.outerMaxZ()));
                session.setBlocks(sky, BlockTypes.AIR.getDefaultState());
                session.flushSession();
            }
        } catch (Exception e) {
            TalraFen.LOGGER.error("Failed clearing skybox for mine T{}", layout.tier(), e);
        }
    }

    /**
     * Converts block bounds to chunk coordinates with >> 4, which floors correctly for negative
     * coordinates. The south bound is pushed 8 blocks further, so one extra chunk row may be
     * included, and each chunk is marked forced and loaded at once.
     */
    private static void forceLoad(ServerLevel level, MineLayout layout) {
        int minCx = layout.outerMinX() >> 4;
        int maxCx = layout.outerMaxX() >> 4;
        int minCz = layout.outerMinZ() >> 4;
        int maxCz = (layout.outerMaxZ() + 8) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                level.setChunkForced(cx, cz, true);
                level.getChunk(cx, cz);
            }
        }
    }

    /**
     * Only players whose feet are inside the pit footprint at or below Y 100 are moved; the notice
     * goes to the action bar.
     */
    public static void ejectPlayers(ServerLevel level, MineLayout layout) {
        BlockPos spawn = layout.spawnPos();
        for (ServerPlayer player : level.players()) {
            BlockPos feet = player.blockPosition();
            if (!layout.isInMine(feet) || feet.getY() > 100) {
                continue;
            }
            player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0.0F);
            player.sendSystemMessage(Component.literal("Mine is generating - stand on the south rim."), true);
        }
    }

    /**
     * Sends to every player in this level, regardless of distance.
     */
    private static void announce(ServerLevel level, Component msg) {
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(msg);
        }
    }

    /**
     * Sends only to players within 96 blocks of the spawn point or inside the border.
     */
    private static void broadcast(ServerLevel level, MineLayout layout, Component msg) {
        BlockPos center = layout.spawnPos();
        double maxDistSq = 96.0D * 96.0D;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5) <= maxDistSq || layout.isInBorder(player.blockPosition())) {
                player.sendSystemMessage(msg);
            }
        }
    }

    /**
     * Mutable progress of one tier's build. minY to maxY is the fill range, currentY is the next
     * layer to fill and skyClearY is the next sky layer to clear. Each moves one layer per loop
     * iteration in advance.
     */
    private static final class Job {
        final int tier;
        final MineLayout layout;
        final String dimensionId;
        final int minY;
        final int maxY;
        int currentY;
        int skyClearY;
        boolean chunksPrepared;
        boolean done;
        long nextStepGameTime;
        /**
         * Player ids to teleport into the mine once this job finishes.
         */
        final java.util.concurrent.ConcurrentHashMap.KeySetView<java.util.UUID, Boolean> pendingAutoTeleports =
                java.util.concurrent.ConcurrentHashMap.newKeySet();

        Job(int tier, MineLayout layout, String dimensionId, int minY, int maxY) {
            this.tier = tier;
            this.layout = layout;
            this.dimensionId = dimensionId;
            this.minY = minY;
            this.maxY = maxY;
            this.currentY = minY;
            this.skyClearY = maxY;
            this.chunksPrepared = false;
            this.done = false;
            this.nextStepGameTime = 0L;
        }
    }
}
