/*
 * Derives every bound of a tier's mine from its grid origin: an 80-by-80 pit inside an 11-block
 * rim, 102 blocks across. The other methods test positions against these bounds, find the sell and
 * spawn spots on the south rim, and estimate how many blocks the pit holds.
 */
package com.talrafen.mine;

import net.minecraft.core.BlockPos;

/**
 * Block bounds of one tier's mine pit and the platform rim around it.
 */
public final class MineLayout {
    public static final int PLATFORM_RIM = 11;
    public static final int SURFACE_Y = 99;
    public static final int BEDROCK_LAYERS = 3;
    public static final int WALL_HEIGHT = 5;
    public static final int LAYERS_PER_TICK = 8;

    private final int tier;
    private final int mineMinX;
    private final int mineMinZ;
    private final int mineMaxX;
    private final int mineMaxZ;
    private final int outerMinX;
    private final int outerMinZ;
    private final int outerMaxX;
    private final int outerMaxZ;

    public MineLayout(int tier) {
        this.tier = tier;
        int mineBlocks = 80;
        int originX = MineGrid.originX(tier);
        int originZ = MineGrid.originZ(tier);
        this.outerMinX = originX;
        this.outerMinZ = originZ;
        // Tier 1 has origin 0, so outer X runs from 0 to 101 and the pit from 11 to 90. The -1
        // makes both maxima inclusive.
        this.outerMaxX = originX + mineBlocks + PLATFORM_RIM + PLATFORM_RIM - 1;
        this.outerMaxZ = originZ + mineBlocks + PLATFORM_RIM + PLATFORM_RIM - 1;
        this.mineMinX = originX + PLATFORM_RIM;
        this.mineMinZ = originZ + PLATFORM_RIM;
        this.mineMaxX = originX + PLATFORM_RIM + mineBlocks - 1;
        this.mineMaxZ = originZ + PLATFORM_RIM + mineBlocks - 1;
    }

    public int tier() {
        return tier;
    }

    public int mineMinX() {
        return mineMinX;
    }

    public int mineMinZ() {
        return mineMinZ;
    }

    public int mineMaxX() {
        return mineMaxX;
    }

    public int mineMaxZ() {
        return mineMaxZ;
    }

    public int outerMinX() {
        return outerMinX;
    }

    public int outerMinZ() {
        return outerMinZ;
    }

    public int outerMaxX() {
        return outerMaxX;
    }

    public int outerMaxZ() {
        return outerMaxZ;
    }

    public int mineBlocks() {
        return 80;
    }

    public long estimatedBreakableBlocks(int minBuildY) {
        int topBreakableY = SURFACE_Y;
        int firstBreakableY = minBuildY + BEDROCK_LAYERS;
        // Counts layers from three above the minimum build height up to SURFACE_Y inclusive, with
        // a minimum of one. With minBuildY -64 that is 161 layers of 6400 blocks, or 1,030,400 in
        // all.
        int layers = Math.max(1, topBreakableY - firstBreakableY + 1);
        long area = (long) mineBlocks() * mineBlocks();
        return area * layers;
    }

    public BlockPos sellPos() {
        // The centre of the outer X range, 5 blocks in from the south outer edge; tier 1 gives
        // (50, 99, 96).
        int x = (outerMinX + outerMaxX) / 2;
        int z = outerMaxZ - 5;
        return new BlockPos(x, SURFACE_Y, z);
    }

    public BlockPos spawnPos() {
        BlockPos sell = sellPos();
        // One block above the surface and 2 blocks further south, which is (50, 100, 98) for tier
        // 1.
        return new BlockPos(sell.getX(), SURFACE_Y + 1, sell.getZ() + 2);
    }

    public BlockPos holdingPos() {
        return spawnPos();
    }

    public boolean isInMine(BlockPos pos) {
        return pos.getX() >= mineMinX && pos.getX() <= mineMaxX
            && pos.getZ() >= mineMinZ && pos.getZ() <= mineMaxZ;
    }

    public boolean isInBorder(BlockPos pos) {
        return pos.getX() >= outerMinX && pos.getX() <= outerMaxX
            && pos.getZ() >= outerMinZ && pos.getZ() <= outerMaxZ;
    }

    public boolean isNearSell(BlockPos pos, double radius) {
        // Measures to the block above the sell spot and must be strictly closer than radius.
        return pos.closerThan(sellPos().above(), radius);
    }

    /** South rim strip between the pit and the outer edge. */
    public boolean isInSellZone(BlockPos pos) {
        // Allows Y from 99 to 101. The band spans the full outer X width, and in Z runs from just
        // south of the pit to the outer edge, 91 to 101 for tier 1.
        if (pos.getY() < SURFACE_Y || pos.getY() > SURFACE_Y + 2) {
            return false;
        }
        int sellBandStartZ = mineMaxZ + 1;
        int sellBandEndZ = outerMaxZ;
        return pos.getX() >= outerMinX && pos.getX() <= outerMaxX
            && pos.getZ() >= sellBandStartZ && pos.getZ() <= sellBandEndZ;
    }

    public boolean isOnPlatformSurface(BlockPos pos) {
        if (pos.getY() != SURFACE_Y && pos.getY() != SURFACE_Y + 1) {
            return false;
        }
        // Only the surface layer and the one above it count, so both the rim's own blocks and a
        // player standing on them match.
        return isInBorder(pos) && !isInMine(pos);
    }
}
