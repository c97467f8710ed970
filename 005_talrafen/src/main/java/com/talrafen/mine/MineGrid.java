/*
 * Lays tiers out on a square-ish grid in the overworld and maps a position back to a tier by
 * scanning every tier's MineLayout bounds. Tiers fill a row by increasing X, then move to the next
 * row in Z.
 */
package com.talrafen.mine;

import com.talrafen.TalraFen;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Tier → overworld layout for the auto-generated mine grid. */
public final class MineGrid {
    public static final int GAP = 1;

    private MineGrid() {
    }

    public static int outerSide() {
        // Matches MineLayout's 80-block pit plus an 11-block rim on each side.
        return 102;
    }

    public static int pitch() {
        return outerSide() + GAP;
    }

    public static int columns() {
        // For example, with 10 tiers, ceil(sqrt(10)) gives 4 columns.
        return Math.max(1, (int) Math.ceil(Math.sqrt(TalraFen.TIER_COUNT)));
    }

    public static int rows() {
        return Math.max(1, (int) Math.ceil(10.0 / columns()));
    }

    public static int originX(int tier) {
        // Tiers below 1 clamp to index 0 and share tier 1's spot. With 4 columns, tier 6 is index
        // 5, which is column 1, so its X origin is 103.
        int index = Math.max(0, tier - 1);
        int col = index % columns();
        return col * pitch();
    }

    public static int originZ(int tier) {
        int index = Math.max(0, tier - 1);
        int row = index / columns();
        return row * pitch();
    }

    /** Tier-1 spawn on the sell rim. */
    public static BlockPos hubOrigin() {
        return new MineLayout(1).spawnPos();
    }

    public static boolean isOverworld(Level level) {
        return level != null && level.dimension() == Level.OVERWORLD;
    }

    /**
     * Checks X and Z only, so any height matches, and the first tier in order wins.
     */
    public static OptionalInt resolveTier(Level level, BlockPos pos) {
        if (!isOverworld(level) || pos == null) {
            return OptionalInt.empty();
        }
        // Match by each tier's outer bounds, platform rim included.
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            MineLayout layout = new MineLayout(tier);
            if (layout.isInBorder(pos)) {
                return OptionalInt.of(tier);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Tier whose mine interior contains {@code pos}; the platform rim does not count.
     */
    public static OptionalInt resolveDigTier(Level level, BlockPos pos) {
        if (!isOverworld(level) || pos == null) {
            return OptionalInt.empty();
        }
        for (int tier = 1; tier <= TalraFen.TIER_COUNT; tier++) {
            MineLayout layout = new MineLayout(tier);
            if (layout.isInMine(pos)) {
                return OptionalInt.of(tier);
            }
        }
        return OptionalInt.empty();
    }
}
