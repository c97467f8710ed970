/*
 * Builds a fixed table of ten ranks when constructed. Each tier's unlock cost and block
 * requirement come from formulas keyed to a target time that doubles per tier. tryUnlockNext
 * advances a profile one tier, only when its mined blocks meet the next tier's threshold and the
 * economy debit succeeds.
 */
package com.talrafen.progression;

import com.talrafen.economy.PrisonEconomy;
import com.talrafen.player.PrisonProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class RankService {
    private final Map<Integer, RankDefinition> ranks = new LinkedHashMap<>();
    private final com.talrafen.economy.PrisonEconomy economy;

    public RankService(com.talrafen.economy.PrisonEconomy economy) {
        this.economy = economy;
        long cumulativeBlocks = 0L;
        for (int tier = 1; tier <= 10; tier++) {
            long cost = unlockCostFor(tier);
            long deltaBlocks = blockDeltaFor(tier);
            // Thresholds are cumulative. Tier 2 adds 150 blocks and tier 3 adds 330, so tier 3
            // needs 480 in total.
            cumulativeBlocks += deltaBlocks;
            ranks.put(tier, new RankDefinition(tier, "t" + tier, "Tier " + tier, cost, cumulativeBlocks));
        }
    }

    public Optional<RankDefinition> byTier(int tier) {
        return Optional.ofNullable(ranks.get(tier));
    }

    // Returns cumulative blocks needed to have unlocked rank 'tier'. Tier 1 requires 0.
    public long blocksThreshold(int tier) {
        if (tier <= 1) return 0L;
        RankDefinition def = ranks.get(tier);
        return def == null ? 0L : def.blocksRequired();
    }

    public boolean tryUnlockNext(PrisonProfile profile, long lifetimeBlocksMined) {
        int next = profile.rankTier() + 1;
        RankDefinition def = ranks.get(next);
        // A profile at tier 10 finds no tier-11 definition and stays where it is.
        if (def == null) return false;
        if (lifetimeBlocksMined < def.blocksRequired()) return false;
        // The block check runs first, so no money is taken when the block requirement is unmet.
        // The tier changes only if debit returns true.
        if (!economy.debit(profile, def.unlockCost())) return false;
        profile.setRankTier(next);
        return true;
    }

    // T1→T2 ≈ 15 min, each subsequent tier doubling.
    static double targetMinutes(int tier) {
        if (tier <= 1) return 0;
        // Tier 2 is 15 minutes, tier 3 is 30 and tier 10 is 15 × 2⁸ = 3840.
        return 15.0 * Math.pow(2.0, tier - 2);
    }

    static long unlockCostFor(int tier) {
        if (tier <= 1) return 0L;
        double minutes = targetMinutes(tier);
        double incomePerMin = 90.0 * Math.pow(1.4, tier - 2);
        // Income grows by 1.4× per tier while time doubles. Tier 2 costs 90 × 15 = 1350 and tier 3
        // costs 126 × 30 = 3780. The 500 floor does not bind for tiers 2–10.
        return Math.max(500L, Math.round(incomePerMin * minutes));
    }

    // Block delta per tier ≈ 0.2 × blocks-per-minute × target minutes, at least 100.
    static long blockDeltaFor(int tier) {
        if (tier <= 1) return 0L;
        double minutes = targetMinutes(tier);
        double blocksPerMin = 50.0 * Math.pow(1.1, tier - 2);
        // Tier 2 works out to 50 × 15 × 0.2 = 150, and tier 3 to 55 × 30 × 0.2 = 330.
        return Math.max(100L, Math.round(blocksPerMin * minutes * 0.2));
    }
}
