/*
 * Expires listings and buy orders whose deadline has passed, either through sweepIfDue, which
 * counts its calls down between sweeps, or directly through sweepNow. A sweep walks a copy of
 * every listing ID and then every order ID. Each expiry loads the record, checks that it is ACTIVE
 * or PARTIAL and past its expiresAt, and depending on market settings mails the seller's unsold
 * items or the buyer's remaining escrow. It then saves an EXPIRED copy and writes a ledger entry,
 * and the boolean results report whether anything changed.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.ListingRepository;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.OrderRepository;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class MarketExpiryService {
    /**
     * Number of sweepIfDue calls that only count down between two sweeps.
     */
    static final int SWEEP_INTERVAL_TICKS = 40;

    private final MinecraftServer server;
    private final MarketWorldState state;
    private final ListingRepository listingRepository;
    private final OrderRepository orderRepository;
    private final InventoryService inventoryService;
    private final CurrencyService currencyService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;

    /**
     * Starts at zero, so the first sweepIfDue call sweeps at once; after that the next 40 calls
     * only count down and the one after them sweeps again.
     */
    private long ticksUntilSweep;

    public MarketExpiryService(
            MinecraftServer server,
            MarketWorldState state,
            ListingRepository listingRepository,
            OrderRepository orderRepository,
            InventoryService inventoryService,
            CurrencyService currencyService,
            MailboxService mailboxService,
            LedgerService ledgerService
    ) {
        this.server = server;
        this.state = state;
        this.listingRepository = listingRepository;
        this.orderRepository = orderRepository;
        this.inventoryService = inventoryService;
        this.currencyService = currencyService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    public boolean sweepIfDue() {
        if (ticksUntilSweep > 0) {
            ticksUntilSweep--;
            return false;
        }
        ticksUntilSweep = SWEEP_INTERVAL_TICKS;
        return sweepNow();
    }

    public boolean sweepNow() {
        // expiresAt is compared against wall-clock milliseconds, and one timestamp is taken for
        // the whole sweep so every record is judged against the same instant.
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Loops over copied ID lists rather than the live maps, which the saves below may change
        // while the loop runs.
        for (long listingId : snapshotListingIds()) {
            if (expireListing(listingId, now)) {
                changed = true;
            }
        }
        for (long orderId : snapshotOrderIds()) {
            if (expireOrder(orderId, now)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean expireListing(long listingId, long now) {
        Listing listing = listingRepository.findById(listingId).orElse(null);
        // Skips missing records and any status other than ACTIVE or PARTIAL, so a listing already
        // marked EXPIRED is not returned a second time on a later sweep.
        if (listing == null || !isActiveListing(listing)) {
            return false;
        }
        // A listing whose expiresAt equals now is expired, which matches isBuyableListing treating
        // it as no longer buyable.
        if (listing.expiresAt() > now) {
            return false;
        }
        long remaining = listing.remainingQuantity();
        // Items go back only when some quantity is unsold and auto-return is enabled, yet the
        // listing is marked EXPIRED either way; for example, a remaining quantity of 24 mails back
        // a stack of 24.
        if (remaining > 0 && state.auctionSettings().allowExpiredListingAutoReturn()) {
            StoredItemStack returns = inventoryService.withCount(listing.displayStack(), remaining);
            mailboxService.deliverItem(server, listing.sellerId(), MailboxEntry.Type.ITEM_RETURN, returns, "listing_expire");
        }
        // Rebuilds the record with only the status changed, so the unsold remaining quantity stays
        // on the expired listing.
        listingRepository.save(new Listing(
                listing.id(),
                listing.sellerId(),
                listing.itemKey(),
                listing.displayStack(),
                listing.originalQuantity(),
                remaining,
                listing.unitPriceSpur(),
                listing.createdAt(),
                listing.expiresAt(),
                Listing.Status.EXPIRED,
                listing.saleCount()
        ));
        // The ledger row logs the unsold quantity and unit price with zero money amounts, because
        // no money moves when a listing expires.
        ledgerService.record(
                listing.sellerId(),
                null,
                "auctions",
                LedgerEntry.ActionType.LISTING_EXPIRED,
                listing.itemKey().itemId(),
                remaining,
                listing.unitPriceSpur(),
                0,
                0,
                0,
                "OK",
                "expire"
        );
        return true;
    }

    public boolean expireOrder(long orderId, long now) {
        Order order = orderRepository.findById(orderId).orElse(null);
        if (order == null || !isActiveOrder(order)) {
            return false;
        }
        if (order.expiresAt() > now) {
            return false;
        }
        long refund = order.escrowRemainingSpur();
        // Escrow is mailed as spur only when some is left and the order settings enable refunds on
        // expiry.
        if (refund > 0 && state.orderSettings().refundEscrowOnExpire()) {
            mailboxService.deliverSpur(server, order.buyerId(), MailboxEntry.Type.ORDER_REFUND, refund, "order_expire");
        }
        // The saved order keeps its remaining quantity and unit offer, and its escrow is written
        // as zero with status EXPIRED.
        orderRepository.save(new Order(
                order.id(),
                order.buyerId(),
                order.itemKey(),
                order.displayStack(),
                order.originalQuantity(),
                order.remainingQuantity(),
                order.unitOfferSpur(),
                0,
                order.createdAt(),
                order.expiresAt(),
                Order.Status.EXPIRED
        ));
        // The refund amount fills two of the amount fields, so a remaining escrow of 500 is logged
        // as 500 in both.
        ledgerService.record(
                order.buyerId(),
                null,
                "orders",
                LedgerEntry.ActionType.ORDER_EXPIRED,
                order.itemKey().itemId(),
                order.remainingQuantity(),
                order.unitOfferSpur(),
                refund,
                0,
                refund,
                "OK",
                "expire"
        );
        return true;
    }

    /**
     * Lets other services test whether a listing can still be bought at time now, using the same
     * active statuses and expiry boundary as expireListing.
     */
    static boolean isBuyableListing(Listing listing, long now) {
        return isActiveListing(listing) && listing.expiresAt() > now;
    }

    static boolean isFillableOrder(Order order, long now) {
        return isActiveOrder(order) && order.expiresAt() > now;
    }

    /**
     * ACTIVE and PARTIAL count as open; expiry leaves every other status alone.
     */
    private static boolean isActiveListing(Listing listing) {
        return listing.status() == Listing.Status.ACTIVE || listing.status() == Listing.Status.PARTIAL;
    }

    private static boolean isActiveOrder(Order order) {
        return order.status() == Order.Status.ACTIVE || order.status() == Order.Status.PARTIAL;
    }

    private List<Long> snapshotListingIds() {
        return new ArrayList<>(state.listings().keySet());
    }

    private List<Long> snapshotOrderIds() {
        return new ArrayList<>(state.orders().keySet());
    }
}
