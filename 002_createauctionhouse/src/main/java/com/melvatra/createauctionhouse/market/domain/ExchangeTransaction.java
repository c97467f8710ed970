/*
 * A completed exchange trade by one player: item, side, quantity, prices, fee, experience awarded
 * and completion time.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record ExchangeTransaction(
        UUID playerId,
        String itemId,
        ExchangeQuote.ExchangeSide side,
        long quantity,
        long unitPriceSpur,
        long totalSpur,
        long feeSpur,
        long xpAwarded,
        long completedAt
) {
}
