/*
 * Immutable state of a coin-toss streak: the bet in mills, the number of doubling steps taken, and
 * a pending flag. start opens a session at streak 1. withStreak and withPending return changed
 * copies, and withStreak also clears pending.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * Pot streak: the pot is the bet doubled once per streak step.
 */
public record CoinTossStreakSession(long betMills, int streak, boolean pending) {

    /**
     * Negative bets and streaks are clamped to zero here, so potMills and multiplier never see
     * negative inputs.
     */
    public CoinTossStreakSession {
        if (betMills < 0L) {
            betMills = 0L;
        }
        if (streak < 0) {
            streak = 0;
        }
    }

    public static CoinTossStreakSession start(long betMills) {
        return new CoinTossStreakSession(betMills, 1, false);
    }

    public CoinTossStreakSession withStreak(int nextStreak) {
        return new CoinTossStreakSession(betMills, Math.max(0, nextStreak), false);
    }

    public CoinTossStreakSession withPending(boolean pending) {
        return new CoinTossStreakSession(betMills, streak, pending);
    }

    /**
     * Doubles the bet once per streak step, e.g. bet 100 at streak 3 gives 800. Once the pot
     * passes half of Long.MAX_VALUE, it returns Long.MAX_VALUE instead of overflowing.
     */
    public long potMills() {
        if (streak <= 0 || betMills <= 0L) {
            return 0L;
        }
        long pot = betMills;
        for (int i = 0; i < streak; i++) {
            if (pot > Long.MAX_VALUE / 2) {
                return Long.MAX_VALUE;
            }
            pot *= 2L;
        }
        return pot;
    }

    public double multiplier() {
        return streak <= 0 ? 0.0 : Math.pow(2.0, streak);
    }
}
