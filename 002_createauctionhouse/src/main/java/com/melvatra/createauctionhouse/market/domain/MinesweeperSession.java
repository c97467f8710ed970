/*
 * Holds one Minesweeper gamble as an immutable record: start opens it, withRevealed replaces the
 * revealed cells, and ended closes it, each returning a new copy.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.List;

/**
 * Active Minesweeper gamble game state.
 */
public record MinesweeperSession(
        long betMills,
        int gridSize,
        int mineCount,
        List<Integer> minePositions,
        List<Integer> revealedCells,
        boolean active,
        boolean lost) {

    public static MinesweeperSession start(long betMills, int gridSize, int mineCount, List<Integer> minePositions) {
        // List.copyOf detaches the session from the caller's list and throws on null entries.
        return new MinesweeperSession(betMills, gridSize, mineCount, List.copyOf(minePositions),
                List.of(), true, false);
    }

    public MinesweeperSession withRevealed(List<Integer> revealed) {
        return new MinesweeperSession(betMills, gridSize, mineCount, minePositions,
                List.copyOf(revealed), active, lost);
    }

    public MinesweeperSession ended(boolean lost) {
        // Keeps the mines and revealed cells unchanged; only active and lost change.
        return new MinesweeperSession(betMills, gridSize, mineCount, minePositions,
                revealedCells, false, lost);
    }
}
