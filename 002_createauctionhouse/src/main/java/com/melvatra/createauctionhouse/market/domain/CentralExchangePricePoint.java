/*
 * Immutable pair of a signed quantity and a price in spur, with no checks.
 */
package com.melvatra.createauctionhouse.market.domain;

public record CentralExchangePricePoint(
    long signedQuantity,
    long priceSpur
) {
}
