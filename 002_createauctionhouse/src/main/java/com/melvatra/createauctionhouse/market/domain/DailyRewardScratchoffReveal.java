/*
 * Result of a scratch-off daily reward: the picked cell, the winning tier and payout, and each
 * cell's tier and reward.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.List;

public record DailyRewardScratchoffReveal(
        int pickedCell,
        String wonTierId,
        long rewardSpur,
        List<String> cellTierIds,
        List<Long> cellRewardSpurs
) {
    /**
     * Turns a null list into an empty one and copies the others into unmodifiable lists, so later
     * edits to the caller's list never show here.
     */
    public DailyRewardScratchoffReveal {
        cellTierIds = cellTierIds == null ? List.of() : List.copyOf(cellTierIds);
        cellRewardSpurs = cellRewardSpurs == null ? List.of() : List.copyOf(cellRewardSpurs);
    }
}
