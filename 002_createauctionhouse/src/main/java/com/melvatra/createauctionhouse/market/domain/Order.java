/*
 * Immutable buy order offering a unit spur price for a quantity, with the spur still held in
 * escrow against what remains.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record Order(
        long id,
        UUID buyerId,
        MarketItemKey itemKey,
        StoredItemStack displayStack,
        long originalQuantity,
        long remainingQuantity,
        long unitOfferSpur,
        long escrowRemainingSpur,
        long createdAt,
        long expiresAt,
        Status status
) {
    public enum Status { ACTIVE, PARTIAL, FILLED, CANCELED, EXPIRED, INVALID }
    /**
     * Open only when ACTIVE or PARTIAL and units remain.
     */
    public boolean isOpen() {
        return (status == Status.ACTIVE || status == Status.PARTIAL) && remainingQuantity > 0L;
    }
}
