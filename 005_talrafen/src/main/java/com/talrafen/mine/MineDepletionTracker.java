/*
 * Counts blocks broken per tier against each tier's breakable total, and turns the two into a
 * depletion ratio and an auto-reset check. Both maps are static and shared by every caller until
 * clearAll.
 */
package com.talrafen.mine;

import com.talrafen.TalraFenServices;
import com.talrafen.config.TalraFenConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MineDepletionTracker {

    private static final Map<Integer, Long> BROKEN_BY_TIER = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> TOTAL_BREAKABLE_BY_TIER = new ConcurrentHashMap<>();

    private MineDepletionTracker() {
    }

    public static void ensureTotalForTier(int tier, long breakableBlocks) {
        if (breakableBlocks <= 0) {
            return;
        }
        // putIfAbsent keeps the first positive total; only setTotal can replace it.
        TOTAL_BREAKABLE_BY_TIER.putIfAbsent(tier, breakableBlocks);
    }

    public static void recordBroken(int tier, long amount) {
        if (tier <= 0 || amount <= 0) {
            return;
        }
        BROKEN_BY_TIER.merge(tier, amount, Long::sum);
        TalraFenServices.onMineBlocksBroken(tier);
    }

    public static long broken(int tier) {
        return BROKEN_BY_TIER.getOrDefault(tier, 0L);
    }

    public static long total(int tier) {
        return TOTAL_BREAKABLE_BY_TIER.getOrDefault(tier, 0L);
    }

    /** Fraction depleted, in 0.0–1.0. */
    public static double depletionRatio(int tier) {
        long total = total(tier);
        if (total <= 0) {
            return 0.0;
        }
        // Capped at 1.0 because broken can exceed total; for example, 600 broken out of 400 gives
        // 1.0.
        return Math.min(1.0, (double) broken(tier) / total);
    }

    public static boolean shouldAutoReset(int tier) {
        // With no total recorded, the target is 0, so any broken count, even 0, meets it.
        return broken(tier) >= resetTargetBlocks(tier);
    }

    /** Broken-block target for triggering automatic tier resets (uses {@link TalraFenConfig#mineAutoResetRatio()}). */
    public static long resetTargetBlocks(int tier) {
        long total = total(tier);
        if (total <= 0) {
            return 0L;
        }
        // Rounds up so that a fractional target still needs a whole block: total 1001 at ratio 0.5
        // gives 501. The max keeps even a tiny ratio at 1 or more.
        long target = (long) Math.ceil(total * TalraFenConfig.mineAutoResetRatio());
        return Math.max(1L, target);
    }

    public static void markReset(int tier) {
        BROKEN_BY_TIER.put(tier, 0L);
    }

    public static void setBroken(int tier, long broken) {
        BROKEN_BY_TIER.put(tier, Math.max(0L, broken));
    }

    public static void setTotal(int tier, long total) {
        // Non-positive totals are ignored, leaving any existing total in place.
        if (total > 0) {
            TOTAL_BREAKABLE_BY_TIER.put(tier, total);
        }
    }

    public static void clearAll() {
        BROKEN_BY_TIER.clear();
        TOTAL_BREAKABLE_BY_TIER.clear();
    }
}
