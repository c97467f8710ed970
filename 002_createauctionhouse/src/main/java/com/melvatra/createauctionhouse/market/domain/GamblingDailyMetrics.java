/*
 * Per-epoch-day gambling tally. withRound returns a copy with the round's net added to the running
 * total and the games count raised by one.
 */
package com.melvatra.createauctionhouse.market.domain;

public record GamblingDailyMetrics(
        long epochDay,
        long netMills,
        int gamesPlayed
) {
    public static GamblingDailyMetrics fresh(long epochDay) {
        return new GamblingDailyMetrics(epochDay, 0L, 0);
    }

    public GamblingDailyMetrics withRound(long netMills) {
        return new GamblingDailyMetrics(epochDay, this.netMills + netMills, gamesPlayed + 1);
    }
}
