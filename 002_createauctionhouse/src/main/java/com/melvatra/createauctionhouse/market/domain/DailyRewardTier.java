/*
 * One daily reward tier: its id, label, share of balance, selection weight and glow colour.
 */
package com.melvatra.createauctionhouse.market.domain;

public record DailyRewardTier(
        String id,
        String label,
        int balancePercent,
        int weight,
        DailyRewardTierGlow glow
) {
    /**
     * A plain factory with the same arguments as the constructor; it does not validate them.
     */
    public static DailyRewardTier of(String id, String label, int balancePercent, int weight, DailyRewardTierGlow glow) {
        return new DailyRewardTier(id, label, balancePercent, weight, glow);
    }
}
