/*
 * Immutable mailbox entry holding an item stack or spur amount owed to a player, its kind and
 * claim status, and optional details of the sale that produced it.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.UUID;

public record MailboxEntry(
        long id,
        UUID playerId,
        Type type,
        Status status,
        StoredItemStack itemStack,
        long moneyAmountSpur,
        String source,
        long createdAt,
        String saleItemId,
        long saleQuantity,
        long saleUnitMills
) {
    /**
     * Short form for entries without sale context: the sale item id is null and the sale quantity
     * and unit are zero, so hasSaleContext returns false.
     */
    public MailboxEntry(long id, UUID playerId, Type type, Status status, StoredItemStack itemStack, long moneyAmountSpur, String source, long createdAt) {
        this(id, playerId, type, status, itemStack, moneyAmountSpur, source, createdAt, null, 0L, 0L);
    }
    public boolean hasSaleContext() {
        return saleItemId != null && !saleItemId.isBlank() && saleQuantity > 0L;
    }

    public enum Status { PENDING, CLAIMED, INVALID }
    public enum Type {
        ITEM_RETURN, MONEY_RETURN, SALE_PROCEEDS, ORDER_REFUND, ORDER_DELIVERY, SERVER_ADMIN_COMPENSATION, FAILED_DELIVERY_RECOVERY,
        CENTRAL_EXCHANGE_DELIVERY, CENTRAL_EXCHANGE_REFUND, ROLE_SWITCH_REFUND
    }
}
