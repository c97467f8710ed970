/*
 * Decides which ledger entries appear in a player's transaction history and balance chart. Both
 * checks treat gambling settlements through isGamblingTransfer, which flags entries whose item id
 * or result marks a deposit or withdrawal. The chart check handles that case itself and defers to
 * the history check for every other entry.
 */
package com.melvatra.createauctionhouse.market.domain;

/** プレイヤー履歴表示用の台帳フィルタ。バンク預入・利息・デイリー報酬・ギャンブル入出金を除外する。 */
public final class AuctionHouseHistoryFilter {
    private AuctionHouseHistoryFilter() {
    }

    public static boolean includeInPlayerHistory(LedgerEntry entry) {
        // A null entry or action type is excluded, and the chart check inherits this through its
        // fallback.
        if (entry == null || entry.actionType() == null) {
            return false;
        }
        return switch (entry.actionType()) {
            case SAVINGS_BANK_WITHDRAWN -> true;
            case SAVINGS_BANK_DEPOSITED,
                    SAVINGS_BANK_INTEREST_CLAIMED,
                    DAILY_REWARD_CLAIMED -> false;
            // Only actual bet settlements are kept; gambling fund transfers are dropped.
            case GAMBLING_BET_SETTLED -> !isGamblingTransfer(entry);
            default -> true;
        };
    }

    /** 保有額推移グラフ用。ギャンブルの入出金は除外する。 */
    public static boolean includeInPlayerBalanceChart(LedgerEntry entry) {
        if (entry != null && entry.actionType() == LedgerEntry.ActionType.GAMBLING_BET_SETTLED) {
            return !isGamblingTransfer(entry);
        }
        return includeInPlayerHistory(entry);
    }

    private static boolean isGamblingTransfer(LedgerEntry entry) {
        // Nulls become empty strings so the case-insensitive matches fail quietly instead of
        // throwing.
        String item = entry.itemId() == null ? "" : entry.itemId();
        String result = entry.result() == null ? "" : entry.result();
        return "deposit".equalsIgnoreCase(item)
                || "withdraw".equalsIgnoreCase(item)
                || "DEPOSIT".equalsIgnoreCase(result)
                || "WITHDRAW".equalsIgnoreCase(result);
    }
}
