/*
 * Outcome of one gambling round. payoutMills is the bet plus net, floored at zero.
 */
package com.melvatra.createauctionhouse.market.domain;

public record GamblingRoundResult(
        String game,
        boolean win,
        long betMills,
        long netMills,
        long atMs,
        String detail
) {
    public long payoutMills() {
        return Math.max(0L, betMills + netMills);
    }
}
