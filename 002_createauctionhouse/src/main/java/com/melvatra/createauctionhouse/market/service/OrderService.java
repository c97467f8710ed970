/*
 * Runs the lifecycle of buy orders: a buyer escrows currency for a requested item, sellers hand
 * over items against that escrow, and the buyer or an admin can cancel to get the remaining escrow
 * back. Each public method runs its checks and returns a failed MarketResult before touching
 * balances or inventory. It then saves the new Order, sends items or payouts through the mailbox
 * service and writes one ledger entry. Orders are replaced rather than edited: applyFillOrderState
 * and applyCancelOrderState build the next Order from the current one. Settings come from both the
 * world state's order settings and the admin config.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketItemKey;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;
import com.melvatra.createauctionhouse.market.repository.OrderRepository;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class OrderService {
    private final FeatureConfigService featureConfigService;
    private final AdminConfigService adminConfigService;
    private final MarketWorldState state;
    private final ValidationService validationService;
    private final OrderRepository orderRepository;
    private final InventoryService inventoryService;
    private final CurrencyService currencyService;
    private final ExchangeBankService exchangeBankService;
    private final MailboxService mailboxService;
    private final LedgerService ledgerService;

    public OrderService(FeatureConfigService featureConfigService, AdminConfigService adminConfigService, MarketWorldState state, ValidationService validationService, OrderRepository orderRepository, InventoryService inventoryService, CurrencyService currencyService, ExchangeBankService exchangeBankService, MailboxService mailboxService, LedgerService ledgerService) {
        this.featureConfigService = featureConfigService;
        this.adminConfigService = adminConfigService;
        this.state = state;
        this.validationService = validationService;
        this.orderRepository = orderRepository;
        this.inventoryService = inventoryService;
        this.currencyService = currencyService;
        this.exchangeBankService = exchangeBankService;
        this.mailboxService = mailboxService;
        this.ledgerService = ledgerService;
    }

    /**
     * Checks run in a fixed order: feature flag, creation switch, positive quantity, price and
     * duration, offer range, per-buyer limit, then item policy. Funds are checked last, so a
     * rejected request never withdraws anything.
     */
    public MarketResult createOrder(ServerPlayer buyer, ItemStack requestedStack, long quantity, long unitOffer, long durationSeconds) {
        validationService.requireFeature(featureConfigService.settings().ordersEnabled());
        OrderSettings orderSettings = state.orderSettings();
        if (!orderSettings.allowOrderCreation()) return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Order creation disabled");
        validationService.requirePositiveQuantity(quantity);
        validationService.requirePositivePrice(unitOffer);
        validationService.requirePositiveDuration(durationSeconds);
        if (unitOffer < orderSettings.minUnitOfferSpur() || unitOffer > orderSettings.maxUnitOfferSpur()) return MarketResult.fail(MarketErrorCode.INVALID_PRICE, "Unit offer out of range");
        // The limit is inclusive: with maxActiveOrdersPerPlayer at 5, a buyer who already has 5
        // orders counted by countByBuyer is refused a sixth.
        if (orderRepository.countByBuyer(buyer.getUUID()) >= adminConfigService.settings().maxActiveOrdersPerPlayer()) return MarketResult.fail(MarketErrorCode.LIMIT_REACHED, "Order limit reached");
        MarketItemKey key = inventoryService.normalizeItemKey(requestedStack);
        MarketResult itemPolicy = validateItemPolicy(key.itemId(), orderSettings.whitelistMode(), orderSettings.allowedItemIds(), orderSettings.bannedItemIds());
        if (itemPolicy.code() != MarketErrorCode.OK) return itemPolicy;
        long escrowMills = MarketPricing.escrowMills(unitOffer, quantity);
        // A negative fee setting is clamped to zero before it goes through
        // wholeSpurChargeFromMills, and the fee is charged only when that result is positive.
        long feeMills = Math.max(0, adminConfigService.settings().orderCreationFeeSpur());
        long fee = SpurInputParser.wholeSpurChargeFromMills(feeMills);
        // Both escrow and fee are checked before either is withdrawn, so a buyer who can cover one
        // but not the other loses nothing. Each is tested against the service it is later
        // withdrawn from.
        if (!exchangeBankService.canAfford(buyer, escrowMills) || (fee > 0 && !currencyService.canWithdrawSpur(buyer, fee))) {
            return MarketResult.fail(MarketErrorCode.INSUFFICIENT_FUNDS, "Not enough Spur");
        }
        exchangeBankService.withdraw(buyer, escrowMills, "order_escrow");
        if (fee > 0) currencyService.withdrawSpur(buyer, fee, "order_create_fee");
        // Original and remaining quantity both start at quantity, and the remaining escrow starts
        // at the full escrow. Expiry is creation time plus durationSeconds in milliseconds, so
        // 3600 seconds puts it 3,600,000 ms later.
        Order order = new Order(orderRepository.nextId(), buyer.getUUID(), key, inventoryService.snapshot(requestedStack, quantity, buyer.serverLevel().registryAccess()), quantity, quantity, unitOffer, escrowMills, System.currentTimeMillis(), System.currentTimeMillis() + durationSeconds * 1000L, Order.Status.ACTIVE);
        orderRepository.save(order);
        // The entry has no second player and records the escrow as both gross and net, with the
        // fee between them.
        ledgerService.record(buyer.getUUID(), null, "orders", LedgerEntry.ActionType.ORDER_CREATED, order.itemKey().itemId(), quantity, unitOffer, escrowMills, fee, escrowMills, "OK", "create");
        return MarketResult.ok("Order created");
    }

    public MarketResult fillOrder(ServerPlayer seller, long orderId, long quantity) {
        validationService.requireFeature(featureConfigService.settings().ordersEnabled());
        Order order = orderRepository.findById(orderId).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Order not found"));
        // hasItem is evaluated here so that validateFillOrder needs no inventory access. Its
        // result is the last check made there.
        MarketResult validation = validateFillOrder(order, seller.getUUID(), quantity, System.currentTimeMillis(), inventoryService.hasItem(seller, order.itemKey(), quantity));
        if (validation.code() != MarketErrorCode.OK) return validation;
        // Items are taken before any state is saved or paid out, so a failed removal returns with
        // the order and balances untouched.
        if (!inventoryService.removeItem(seller, order.itemKey(), quantity, "order_fill")) return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
        long grossMills = MarketPricing.escrowMills(order.unitOfferSpur(), quantity);
        // Tax comes only out of the seller's proceeds. The buyer's escrow still drops by the full
        // gross in applyFillOrderState.
        long taxMills = MarketMath.percentOf(grossMills, adminConfigService.settings().orderFulfillmentTaxPercent());
        long netMills = MarketMath.subtract(grossMills, taxMills);
        // The delivered stack is the order's stored display stack resized to the filled quantity,
        // with its item id taken from the order key.
        StoredItemStack delivery = inventoryService.withResolvedItemId(inventoryService.withCount(order.displayStack(), quantity), order.itemKey().itemId());
        orderRepository.save(applyFillOrderState(order, quantity));
        mailboxService.deliverItem(seller.server, order.buyerId(), MailboxEntry.Type.ORDER_DELIVERY, delivery, "order_fill");
        mailboxService.deliverSpur(seller.server, seller.getUUID(), MailboxEntry.Type.SALE_PROCEEDS, netMills, "order_fill", order.itemKey().itemId(), quantity, order.unitOfferSpur());
        ledgerService.record(seller.getUUID(), order.buyerId(), "orders", LedgerEntry.ActionType.ORDER_FULFILLED, order.itemKey().itemId(), quantity, order.unitOfferSpur(), grossMills, taxMills, netMills, "OK", "fill");
        return MarketResult.ok("Order filled");
    }

    /**
     * Checks a fill against the order, the given time and the seller's item check, reading only
     * the order settings and changing nothing. Checks run as fillable, self-fill, quantity range,
     * partial rule, escrow, items, and the first failure is returned.
     */
    MarketResult validateFillOrder(Order order, UUID sellerId, long quantity, long now, boolean sellerHasItems) {
        if (!MarketExpiryService.isFillableOrder(order, now)) {
            // An order whose expiresAt equals now already gets the expired message, and any other
            // unfillable order gets the generic one.
            return MarketResult.fail(MarketErrorCode.STALE_STATE, order.expiresAt() <= now ? "Order expired" : "Order is no longer available");
        }
        OrderSettings orderSettings = state.orderSettings();
        if (order.buyerId().equals(sellerId) && !orderSettings.allowSelfFill()) return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Self-fill disabled");
        // With 10 remaining, 0 and 11 are rejected and 1 to 10 pass. If partial fulfillment is
        // off, only 10 passes the next check.
        if (quantity <= 0 || quantity > order.remainingQuantity()) return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Invalid fill quantity");
        if (!orderSettings.allowPartialFulfillment() && quantity != order.remainingQuantity()) return MarketResult.fail(MarketErrorCode.INVALID_QUANTITY, "Partial fulfillment disabled");
        long gross = MarketPricing.escrowMills(order.unitOfferSpur(), quantity);
        // The escrow must cover the gross for this fill, which is the same amount
        // applyFillOrderState subtracts. A validated fill therefore never drives the remaining
        // escrow below zero.
        if (order.escrowRemainingSpur() < gross) return MarketResult.fail(MarketErrorCode.STALE_STATE, "Escrow unavailable");
        if (!sellerHasItems) return MarketResult.fail(MarketErrorCode.INSUFFICIENT_ITEMS, "Not enough items");
        return MarketResult.ok("Valid");
    }

    /**
     * Nothing here checks bounds, so callers validate the fill first. With 10 remaining, a fill of
     * 4 gives 6 and PARTIAL, and a fill of all 10 gives 0 and FILLED.
     */
    static Order applyFillOrderState(Order order, long quantity) {
        long gross = MarketPricing.escrowMills(order.unitOfferSpur(), quantity);
        long remainingQty = order.remainingQuantity() - quantity;
        long remainingEscrow = order.escrowRemainingSpur() - gross;
        return new Order(order.id(), order.buyerId(), order.itemKey(), order.displayStack(), order.originalQuantity(), remainingQty, order.unitOfferSpur(), remainingEscrow, order.createdAt(), order.expiresAt(), remainingQty == 0 ? Order.Status.FILLED : Order.Status.PARTIAL);
    }

    /**
     * Keeps the unfilled quantity on record but zeroes the escrow, which cancelOrder refunds
     * separately.
     */
    static Order applyCancelOrderState(Order order) {
        return new Order(order.id(), order.buyerId(), order.itemKey(), order.displayStack(), order.originalQuantity(), order.remainingQuantity(), order.unitOfferSpur(), 0, order.createdAt(), order.expiresAt(), Order.Status.CANCELED);
    }

    /**
     * With admin true the ownership check is skipped. The refund always goes to the order's buyer,
     * not the requester, and the zero-escrow state is saved before it is sent.
     */
    public MarketResult cancelOrder(ServerPlayer requester, long orderId, boolean admin) {
        Order order = orderRepository.findById(orderId).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Order not found"));
        if (order.status() != Order.Status.ACTIVE && order.status() != Order.Status.PARTIAL) return MarketResult.fail(MarketErrorCode.STALE_STATE, "Order is no longer active");
        if (!admin && !order.buyerId().equals(requester.getUUID())) return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Not your order");
        long refund = order.escrowRemainingSpur();
        orderRepository.save(applyCancelOrderState(order));
        if (refund > 0) mailboxService.deliverSpur(requester.server, order.buyerId(), MailboxEntry.Type.ORDER_REFUND, refund, "order_cancel");
        // The requester is the primary player and the buyer the secondary, so an admin cancel is
        // recorded under both.
        ledgerService.record(requester.getUUID(), order.buyerId(), "orders", LedgerEntry.ActionType.ORDER_CANCELED, order.itemKey().itemId(), order.remainingQuantity(), order.unitOfferSpur(), refund, 0, refund, "OK", "cancel");
        return MarketResult.ok("Order canceled");
    }

    /**
     * Bans win over the whitelist because they are checked first. A null banned set bans nothing,
     * while in whitelist mode a null allowed set rejects every item.
     */
    private static MarketResult validateItemPolicy(String itemId, boolean whitelistMode, Set<String> allowed, Set<String> banned) {
        if (banned != null && banned.contains(itemId)) return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Item is banned by market settings");
        if (whitelistMode && (allowed == null || !allowed.contains(itemId))) return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Item is not allowed by whitelist settings");
        return MarketResult.ok("Item allowed");
    }
}
