/*
 * Immutable detailed player summary: balances, whether the wallet value is stale, counts of
 * listings, orders and mailbox entries, trade totals, tax, progression and warnings.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketPlayerDetail(
    String playerId,
    String playerName,
    String role,
    long spur,
    long wallet,
    long bank,
    long liveWallet,
    boolean walletStale,
    long listings,
    long orders,
    long mailbox,
    long bought,
    long sold,
    long supplied,
    long demanded,
    long tax,
    long lastTransactionAt,
    int progression,
    String warnings) {}
