/*
 * One claimed daily reward: its day, tier, balance percent, amount paid and claim time.
 */
package com.melvatra.createauctionhouse.market.domain;

public record DailyRewardHistoryEntry(
        long epochDay,
        String tierId,
        int balancePercent,
        long rewardSpur,
        long claimedAtMs
) {
}
