/*
 * Computes stress-unit intake for an exchange node. Spare capacity is read from the node's kinetic
 * network, accrued in thousandths of a unit per tick interval, then split into whole units and a
 * remainder kept for later.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.integration.create.ExchangeNodeKineticBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Pure SU accrual math and network query for the exchange node. */
public final class SuIntakeMath {
    /**
     * 20 ticks per second for 3600 seconds.
     */
    public static final long TICKS_PER_HOUR = 72_000L;

    private SuIntakeMath() {}

    public static long availableSuPerHour(ServerLevel level, BlockPos nodePos, Direction facing) {
        long spare = ExchangeNodeKineticBridge.spareCatalogSuPerHourFromNodeNetwork(level, nodePos, facing);
        if (spare > 0L) return spare;
        return 0L;
    }

    public static long accrueMilli(long suPerHourCap, long availableSuPerHour, long currentMilli, int tickInterval) {
        // The rate is the smaller of the cap (at least 1) and the available supply (at least 0).
        // With cap 600, supply 1000 and interval 20: 600*1000*20/72000 = 166, with the fraction
        // dropped.
        long rate = Math.min(Math.max(1L, suPerHourCap), Math.max(0L, availableSuPerHour));
        if (rate <= 0L) {
            return currentMilli;
        }
        return currentMilli + (rate * 1000L * tickInterval) / TICKS_PER_HOUR;
    }

    public static long wholeUnits(long milliTotal) {
        return milliTotal / 1000L;
    }

    public static long remainderMilli(long milliTotal) {
        return milliTotal % 1000L;
    }
}
