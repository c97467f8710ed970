/*
 * Lists the daily reward tiers, gives a default table and looks up a tier by id.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.List;

public record DailyRewardSettings(List<DailyRewardTier> tiers) {
    /**
     * The weights are 50, 35, 10, 4 and 1, which sum to 100; the balance percents rise from 1 to
     * 25 as the weight falls.
     */
    public static DailyRewardSettings defaults() {
        return new DailyRewardSettings(List.of(
                DailyRewardTier.of("gray", "Common", 1, 50, DailyRewardTierGlow.GRAY),
                DailyRewardTier.of("blue", "Uncommon", 2, 35, DailyRewardTierGlow.BLUE),
                DailyRewardTier.of("green", "Rare", 3, 10, DailyRewardTierGlow.GREEN),
                DailyRewardTier.of("gold", "Epic", 5, 4, DailyRewardTierGlow.GOLD),
                DailyRewardTier.of("purple", "Jackpot", 25, 1, DailyRewardTierGlow.PURPLE)
        ));
    }

    /**
     * Scans the tiers in order and returns the first id match. It returns null for a null id or an
     * unknown one, and when ids repeat the earliest tier wins.
     */
    public DailyRewardTier tierById(String id) {
        if (id == null) {
            return null;
        }
        for (DailyRewardTier tier : tiers) {
            if (tier.id().equals(id)) {
                return tier;
            }
        }
        return null;
    }
}
