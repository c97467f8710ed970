/*
 * Immutable player-list row with role, balances, counts of listings, orders and mailbox entries,
 * and warnings.
 */
package com.melvatra.createauctionhouse.market.ui.model;

public record MarketPlayerRow(
    String playerId,
    String playerName,
    String role,
    long spur,
    long wallet,
    long bank,
    long listings,
    long orders,
    long mailbox,
    String warnings) {}
