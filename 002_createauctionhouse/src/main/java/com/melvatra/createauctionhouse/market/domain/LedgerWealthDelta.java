package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

/**
 * Shared semantics for {@link LedgerEntry} wealth impact.
 * <p>
 * Different ledger actions mean different things for different parties:
 * - savings deposit: wallet -> bank lowers spendable wallet for the viewer
 * - savings withdrawal: bank -> wallet raises spendable wallet for the viewer
 * - gambling settlement: direct gain/loss for the viewer unless it is just a bank transfer row
 * - order fill: seller/buyer direction depends on the viewer's party slot
 * - listing buy: seller gain and buyer spend depend on the viewer's party slot
 */
public final class LedgerWealthDelta {
    private LedgerWealthDelta() {
    }

    /**
     * Wallet-side delta for the viewer; zero when the entry, its action or the viewer is null, or
     * when the viewer is neither party. ORDER_CREATED debits gross plus fee (escrow leaves the
     * wallet); a listing buy debits only the buyer.
     */
    public static long forSpendableBalance(LedgerEntry entry, UUID viewer) {
        if (entry == null || entry.actionType() == null || viewer == null) {
            return 0L;
        }
        boolean primary = viewer.equals(entry.primaryPlayerId());
        boolean secondary = viewer.equals(entry.secondaryPlayerId());
        if (!primary && !secondary) {
            return 0L;
        }
        return switch (entry.actionType()) {
            case ORDER_CREATED -> primary
                    ? -(Math.max(0L, entry.grossSpurValue()) + Math.max(0L, entry.taxOrFeeSpurValue()))
                    : 0L;
            case ORDER_CANCELED -> 0L;
            case ORDER_EXPIRED -> 0L;
            case ORDER_FULFILLED -> 0L;
            case LISTING_BOUGHT -> // primary = buyer (spends)
                    primary ? -Math.max(0L, entry.grossSpurValue()) : 0L;
            case LISTING_CREATED -> 0L;
            case LISTING_CANCELED -> 0L;
            case LISTING_EXPIRED -> 0L;
            case MAILBOX_CLAIMED -> primary ? entry.netSpurValue() : 0L;
            case GAMBLING_BET_SETTLED -> primary && !isGamblingTransfer(entry) ? entry.netSpurValue() : 0L;
            // Deposits and withdrawals use magnitude() so the sign comes from the action, not from
            // how the row stored it.
            case SAVINGS_BANK_DEPOSITED -> primary ? -magnitude(entry) : 0L;
            case SAVINGS_BANK_WITHDRAWN -> primary ? magnitude(entry) : 0L;
            case SAVINGS_BANK_INTEREST_CLAIMED -> 0L;
            // Unlisted actions fall back to the primary party's signed net value.
            default -> primary ? entry.netSpurValue() : 0L;
        };
    }

    /**
     * Realised gain or loss rather than cash movement: only the order fee counts at creation,
     * fills credit the primary party's net and debit the secondary party's gross, and bank
     * transfers and mailbox claims are neutral.
     */
    public static long forTrackedTotal(LedgerEntry entry, UUID viewer) {
        if (entry == null || entry.actionType() == null || viewer == null) {
            return 0L;
        }
        boolean primary = viewer.equals(entry.primaryPlayerId());
        boolean secondary = viewer.equals(entry.secondaryPlayerId());
        if (!primary && !secondary) {
            return 0L;
        }
        return switch (entry.actionType()) {
            case ORDER_CREATED -> primary ? -Math.max(0L, entry.taxOrFeeSpurValue()) : 0L;
            case ORDER_CANCELED -> 0L;
            case ORDER_EXPIRED -> 0L;
            case ORDER_FULFILLED -> primary
                    ? entry.netSpurValue()
                    : secondary ? -Math.max(0L, entry.grossSpurValue()) : 0L;
            // Primary is the buyer here, so the seller's proceeds arrive as net of fees on the
            // secondary slot.
            case LISTING_BOUGHT -> primary
                    ? -Math.max(0L, entry.grossSpurValue())
                    : secondary ? entry.netSpurValue() : 0L;
            case LISTING_CREATED -> 0L;
            case LISTING_CANCELED -> 0L;
            case LISTING_EXPIRED -> 0L;
            case MAILBOX_CLAIMED -> 0L;
            case GAMBLING_BET_SETTLED -> primary && !isGamblingTransfer(entry) ? entry.netSpurValue() : 0L;
            case SAVINGS_BANK_DEPOSITED -> 0L;
            case SAVINGS_BANK_WITHDRAWN -> 0L;
            case SAVINGS_BANK_INTEREST_CLAIMED -> 0L;
            default -> primary ? entry.netSpurValue() : 0L;
        };
    }

    /**
     * Absolute net value, or non-negative gross when net is zero; never negative.
     */
    private static long magnitude(LedgerEntry entry) {
        long net = Math.abs(entry.netSpurValue());
        if (net > 0L) {
            return net;
        }
        return Math.max(0L, entry.grossSpurValue());
    }

    /**
     * Gambling rows flagged deposit or withdraw by item id or result (case-insensitive) are bank
     * moves, not wins or losses; null fields count as empty.
     */
    private static boolean isGamblingTransfer(LedgerEntry entry) {
        String itemId = entry.itemId() == null ? "" : entry.itemId();
        String result = entry.result() == null ? "" : entry.result();
        return "deposit".equalsIgnoreCase(itemId)
                || "withdraw".equalsIgnoreCase(itemId)
                || "DEPOSIT".equalsIgnoreCase(result)
                || "WITHDRAW".equalsIgnoreCase(result);
    }
}
