/*
 * Lets a slow item entity in water or lava skip the full movement routine by setting its position
 * directly, when the step is small, stays inside its current block and hits nothing. tryMove
 * returns true only when it moved the entity itself; a false result leaves the entity untouched.
 * Speed limits come from config, with the horizontal limit compared against the squared horizontal
 * distance.
 */
package com.melvatra.coreoptimizer.item;

import com.melvatra.coreoptimizer.config.CoreOptimizerConfig;
import com.melvatra.coreoptimizer.metrics.OptimizerMetrics;

import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

public final class ItemCheapMove {
    private ItemCheapMove() {
    }

    public static boolean tryMove(ItemEntity item, MoverType type, Vec3 motion) {
        if (!CoreOptimizerConfig.ITEM_CHEAP_FLUID_MOVE.get() || item.level().isClientSide || type != MoverType.SELF) return false;
        if (!isInManagedFluid(item)) return false;
        double maxHorizSqr = CoreOptimizerConfig.ITEM_CHEAP_FLUID_MAX_HORIZONTAL_SPEED_SQR.get();
        double maxVert = CoreOptimizerConfig.ITEM_CHEAP_FLUID_MAX_VERTICAL_SPEED.get();
        if (motion.horizontalDistanceSqr() > maxHorizSqr || Math.abs(motion.y) > maxVert) return false;

        double nextX = item.getX() + motion.x;
        double nextY = item.getY() + motion.y;
        double nextZ = item.getZ() + motion.z;
        // A step crossing a block boundary on any axis is refused, e.g. x 10.9 plus 0.2 reaches
        // 11.1.
        if (Mth.floor(item.getX()) != Mth.floor(nextX)
                || Mth.floor(item.getY()) != Mth.floor(nextY)
                || Mth.floor(item.getZ()) != Mth.floor(nextZ)) return false;
        if (!item.level().noCollision(item, item.getBoundingBox().move(motion))) return false;
        item.setPos(nextX, nextY, nextZ);
        OptimizerMetrics.increment(OptimizerMetrics.ITEM_CHEAP_FLUID_MOVES);
        return true;
    }

    private static boolean isInManagedFluid(ItemEntity item) {
        return (item.isInWater() && item.getFluidHeight(FluidTags.WATER) > 0.10000000149011612D)
                || (item.isInLava() && item.getFluidHeight(FluidTags.LAVA) > 0.10000000149011612D);
    }
}
