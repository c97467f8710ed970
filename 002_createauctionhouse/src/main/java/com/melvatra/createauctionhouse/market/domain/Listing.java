/*
 * Immutable auction listing of an item stack at a per-unit spur price, tracking how much of the
 * original quantity remains.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record Listing(
        long id,
        UUID sellerId,
        MarketItemKey itemKey,
        StoredItemStack displayStack,
        long originalQuantity,
        long remainingQuantity,
        long unitPriceSpur,
        long createdAt,
        long expiresAt,
        Status status,
        long saleCount
) {
    public enum Status { ACTIVE, PARTIAL, SOLD, CANCELED, EXPIRED, INVALID }
    /**
     * Open only while ACTIVE or PARTIAL with stock left, so a PARTIAL listing at zero remaining
     * counts as closed.
     */
    public boolean isOpen() {
        return (status == Status.ACTIVE || status == Status.PARTIAL) && remainingQuantity > 0L;
    }
}
