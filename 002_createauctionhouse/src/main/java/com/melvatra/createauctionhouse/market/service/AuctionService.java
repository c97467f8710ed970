/*
 * Runs player auction listings. Creating a listing takes items and an optional whole-Spur fee from
 * the seller, buying charges the buyer through the exchange bank and delivers both the goods and
 * the seller's proceeds by mailbox, and canceling mails the unsold items back. Each operation
 * reads the shared MarketWorldState auction settings when it is called, checks them, changes money
 * or items, saves a rebuilt Listing to the repository and records a ledger entry. Unit prices are
 * whole Spur, while the amounts actually charged are mills. Rule failures come back as
 * MarketResult.fail, and an unknown listing id throws MarketException NOT_FOUND.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.ListingRepository;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AuctionService {
    private final FeatureConfigService featureConfigService;
    private final AdminConfigService adminConfigService;
    /**
     * This is shared world state, read on every call, so changes to the auction settings apply to
     * the next operation.
     */
    private final MarketWorldState state;
    private final ValidationService validationService;
    private final ListingRepository listingRepository;
    private final InventoryService inventoryService;
    private final CurrencyService currencyService;
    private final ExchangeBankService exchangeBankService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;

    public AuctionService(
            FeatureConfigService featureConfigService,
            AdminConfigService adminConfigService,
            MarketWorldState state,
            ValidationService validationService,
            ListingRepository listingRepository,
            InventoryService inventoryService,
            CurrencyService currencyService,
            ExchangeBankService exchangeBankService,
            MailboxService mailboxService,
            LedgerService ledgerService) {
        this.featureConfigService = featureConfigService;
        this.adminConfigService = adminConfigService;
        this.state = state;
        this.validationService = validationService;
        this.listingRepository = listingRepository;
        this.inventoryService = inventoryService;
        this.currencyService = currencyService;
        this.exchangeBankService = exchangeBankService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    /**
     * All policy, limit, item and balance checks happen before anything is taken. After that, the
     * fee is withdrawn first and the items are removed second.
     */
    public MarketResult createListing(ServerPlayer seller, ItemStack stack, long quantity, long unitPrice, long durationSeconds) {
        validationService.requireFeature(featureConfigService.settings().auctionsEnabled());
        AuctionSettings auction = state.auctionSettings();
        if (!auction.allowListingCreation()) {
            return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Listing creation disabled");
        }
        validationService.requirePositiveQuantity(quantity);
        validationService.requirePositivePrice(unitPrice);
        validationService.requirePositiveDuration(durationSeconds);
        // Both ends are inclusive, so a price equal to minUnitPriceSpur or to maxUnitPriceSpur is
        // accepted.
        if (unitPrice < auction.minUnitPriceSpur() || unitPrice > auction.maxUnitPriceSpur()) {
            return MarketResult.fail(MarketErrorCode.INVALID_PRICE, "Unit price out of range");
        }
        // Uses >=, so with a limit of 10 a seller who already has 10 counted listings is refused
        // the next one.
        if (listingRepository.countBySeller(seller.getUUID()) >= adminConfigService.settings().maxActiveListingsPerPlayer()) {
            return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Listing limit reached");
        }
        MarketItemKey key = inventoryService.normalizeItemKey(stack);
        // The banned set is checked before the whitelist, so an item that is in both sets is
        // reported as banned.
        MarketResult itemPolicy = validateItemPolicy(key.itemId(), auction.whitelistMode(), auction.allowedItemIds(), auction.bannedItemIds());
        if (itemPolicy.code() != MarketErrorCode.OK) {
            return itemPolicy;
        }
        // listingCreationFeeSpur is treated as mills here. A negative value is clamped to zero,
        // and wholeSpurChargeFromMills then turns it into the whole-Spur amount charged from the
        // wallet.
        long feeMills = Math.max(0L, adminConfigService.settings().listingCreationFeeSpur());
        long fee = SpurInputParser.wholeSpurChargeFromMills(feeMills);
        // The item check runs before the funds check, and both run before any withdrawal, so
        // either failure leaves the seller unchanged.
        if (!inventoryService.hasItem(seller, key, quantity)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
        }
        if (fee > 0L && !currencyService.canWithdrawSpur(seller, fee)) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        if (fee > 0L) {
            currencyService.withdrawSpur(seller, fee, "listing_fee");
        }
        // Removal can still fail after the fee has been taken. The fee is then refunded through
        // the mailbox rather than straight back to the wallet.
        if (!inventoryService.removeItem(seller, key, quantity, "listing_create")) {
            if (fee > 0L) {
                refundFee(seller, fee);
            }
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
        }
        // Original and remaining quantity both start at quantity. Expiry is the creation time plus
        // durationSeconds * 1000; for example, 3600 seconds expires 3,600,000 ms later. The
        // display snapshot is built from the given stack at the listed quantity.
        Listing listing = new Listing(
                listingRepository.nextId(),
                seller.getUUID(),
                key,
                inventoryService.snapshot(stack, quantity, seller.serverLevel().registryAccess()),
                quantity,
                quantity,
                unitPrice,
                System.currentTimeMillis(),
                System.currentTimeMillis() + durationSeconds * 1000L,
                Listing.Status.ACTIVE,
                0L);
        listingRepository.save(listing);
        // The fee goes into the ledger slot that buyListing fills with taxMills, but here it is in
        // whole Spur, not mills.
        ledgerService.record(seller.getUUID(), null, "auctions", LedgerEntry.ActionType.LISTING_CREATED, key.itemId(), quantity, unitPrice, 0L, fee, 0L, "OK", "create");
        return MarketResult.ok("Listing created");
    }

    public MarketResult buyListing(ServerPlayer buyer, long listingId, long quantity) {
        validationService.requireFeature(featureConfigService.settings().auctionsEnabled());
        Listing listing = listingRepository.findById(listingId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Listing not found"));
        // Affordability adds the wallet balance, converted to mills, to the mills held by the
        // exchange bank. The charge itself is later made through exchangeBankService.withdraw.
        long affordableMills = SpurMoney.toMills(currencyService.getSpurBalance(buyer)) + exchangeBankService.heldMills(buyer.getUUID());
        MarketResult validation = validateBuyListing(listing, buyer.getUUID(), quantity, System.currentTimeMillis(), affordableMills);
        if (validation.code() != MarketErrorCode.OK) {
            return validation;
        }
        // Gross is the escrow amount for quantity units at the listed unit price. Tax is the admin
        // listing-sale percentage of gross, and the seller's net is gross minus tax.
        long grossMills = MarketPricing.escrowMills(listing.unitPriceSpur(), quantity);
        long taxMills = MarketMath.percentOf(grossMills, adminConfigService.settings().listingSaleTaxPercent());
        long netMills = MarketMath.subtract(grossMills, taxMills);
        // boostedSellerPayout returns netMills unchanged, so the seller receives exactly gross
        // minus tax.
        netMills = boostedSellerPayout(listing.sellerId(), netMills);
        exchangeBankService.withdraw(buyer, grossMills, "listing_buy");
        StoredItemStack delivery = inventoryService.withResolvedItemId(inventoryService.withCount(listing.displayStack(), quantity), listing.itemKey().itemId());
        // The listing is saved with its reduced quantity before either mailbox delivery is made.
        listingRepository.save(applyBuyListingState(listing, quantity));
        // The buyer receives the items by mailbox, not directly into their inventory. The stack
        // count is set to quantity, and the item id is taken from the listing key.
        mailboxService.deliverItem(buyer.server, buyer.getUUID(), MailboxEntry.Type.ORDER_DELIVERY, delivery, "listing_buy");
        mailboxService.deliverSpur(buyer.server, listing.sellerId(), MailboxEntry.Type.SALE_PROCEEDS, netMills, "listing_sale", listing.itemKey().itemId(), quantity, listing.unitPriceSpur());
        ledgerService.record(buyer.getUUID(), listing.sellerId(), "auctions", LedgerEntry.ActionType.LISTING_BOUGHT, listing.itemKey().itemId(), quantity, listing.unitPriceSpur(), grossMills, taxMills, netMills, "OK", "buy");
        return MarketResult.ok("Listing purchase completed");
    }

    /**
     * Unlike create and buy, this path does not check that auctions are enabled, and it does not
     * check expiry.
     */
    public MarketResult cancelListing(ServerPlayer requester, long listingId, boolean admin) {
        Listing listing = listingRepository.findById(listingId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Listing not found"));
        if (listing.status() != Listing.Status.ACTIVE && listing.status() != Listing.Status.PARTIAL) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Listing is no longer active");
        }
        // An admin can cancel any listing. The returned items always go to the seller, not to the
        // requester.
        if (!admin && !listing.sellerId().equals(requester.getUUID())) {
            return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Not your listing");
        }
        StoredItemStack returns = inventoryService.withCount(listing.displayStack(), listing.remainingQuantity());
        // The remaining quantity is kept as it was, not zeroed, and only the status changes to
        // CANCELED.
        listingRepository.save(new Listing(listing.id(), listing.sellerId(), listing.itemKey(), listing.displayStack(), listing.originalQuantity(), listing.remainingQuantity(), listing.unitPriceSpur(), listing.createdAt(), listing.expiresAt(), Listing.Status.CANCELED, listing.saleCount()));
        mailboxService.deliverItem(requester.server, listing.sellerId(), MailboxEntry.Type.ITEM_RETURN, returns, "listing_cancel");
        ledgerService.record(requester.getUUID(), listing.sellerId(), "auctions", LedgerEntry.ActionType.LISTING_CANCELED, listing.itemKey().itemId(), listing.remainingQuantity(), listing.unitPriceSpur(), 0L, 0L, 0L, "OK", "cancel");
        return MarketResult.ok("Listing canceled");
    }

    /**
     * This method takes now and the buyer's affordable mills as parameters and changes nothing, so
     * it can be checked apart from the live wallet and clock.
     */
    MarketResult validateBuyListing(Listing listing, UUID buyerId, long quantity, long now, long buyerAffordableMills) {
        // Picks its message by time: "Listing expired" when expiresAt <= now, and otherwise the
        // listing is unavailable for another reason.
        if (!MarketExpiryService.isBuyableListing(listing, now)) {
            return MarketResult.fail(MarketErrorCode.STALE_STATE, listing.expiresAt() <= now ? "Listing expired" : "Listing is no longer available");
        }
        AuctionSettings auction = state.auctionSettings();
        if (listing.sellerId().equals(buyerId) && !auction.allowSelfBuy()) {
            return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Self-buy disabled");
        }
        if (quantity <= 0L || quantity > listing.remainingQuantity()) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Invalid buy quantity");
        }
        // With partial purchases disabled, a buyer must take exactly the remaining quantity. For
        // example, 4 of 10 remaining is refused.
        if (!auction.allowPartialPurchases() && quantity != listing.remainingQuantity()) {
            return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Partial purchases disabled");
        }
        long grossMills = MarketPricing.escrowMills(listing.unitPriceSpur(), quantity);
        if (buyerAffordableMills < grossMills) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        return MarketResult.ok("Valid");
    }

    /**
     * Assumes quantity was already validated. For example, 10 remaining with 4 bought gives 6 and
     * PARTIAL, while buying all 6 gives 0 and SOLD. saleCount goes up by one per purchase,
     * whatever the quantity.
     */
    static Listing applyBuyListingState(Listing listing, long quantity) {
        long remaining = listing.remainingQuantity() - quantity;
        return new Listing(
                listing.id(),
                listing.sellerId(),
                listing.itemKey(),
                listing.displayStack(),
                listing.originalQuantity(),
                remaining,
                listing.unitPriceSpur(),
                listing.createdAt(),
                listing.expiresAt(),
                remaining == 0L ? Listing.Status.SOLD : Listing.Status.PARTIAL,
                listing.saleCount() + 1L);
    }

    private long boostedSellerPayout(UUID sellerId, long netMills) {
        return netMills;
    }

    /**
     * The fee is charged in whole Spur, so it is converted back to mills for the mailbox credit.
     */
    private void refundFee(ServerPlayer seller, long fee) {
        mailboxService.deliverSpur(seller.server, seller.getUUID(), MailboxEntry.Type.MONEY_RETURN, SpurMoney.toMills(fee), "listing_fee_refund");
    }

    /**
     * A null set counts as empty. So a null banned set bans nothing, and in whitelist mode a null
     * allowed set rejects every item.
     */
    private static MarketResult validateItemPolicy(String itemId, boolean whitelistMode, Set<String> allowed, Set<String> banned) {
        if (banned != null && banned.contains(itemId)) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Item is banned by market settings");
        }
        if (whitelistMode && (allowed == null || !allowed.contains(itemId))) {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Item is not allowed by whitelist settings");
        }
        return MarketResult.ok("Item allowed");
    }
}
