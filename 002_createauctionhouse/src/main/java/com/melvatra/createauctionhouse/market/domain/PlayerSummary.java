/*
 * Flat view of one player's standing: role, spur, wallet and bank balances, open listing, order
 * and mailbox counts, trade totals, tax, last activity and warnings.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record PlayerSummary(
        UUID playerId,
        String playerName,
        String selectedRoleId,
        int unlockedProgressionCount,
        long spurBalance,
        long walletMills,
        long bankMills,
        long activeListings,
        long activeOrders,
        long mailboxEntries,
        long totalBought,
        long totalSold,
        long totalSupplied,
        long totalDemanded,
        long totalTaxPaid,
        long lastTransactionAt,
        String warnings
) {
}
