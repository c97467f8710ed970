/*
 * Toggles and steps individual fields of the world's order settings held on runtime.state. Each
 * call reads the current OrderSettings and builds a full replacement with one component changed
 * according to a string key. It copies every other field across, including whitelist mode and item
 * id lists, and writes the result back. Numeric steps add the raw signed delta with no SpurMoney
 * conversion and clamp it, to a floor or, for the tax, to 0..100. Unknown keys leave the settings
 * as they were.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

final class AdminOrderSettingsActionHandler {
    private final MarketRuntime runtime;
    private final AdminHandlerSupport support;

    AdminOrderSettingsActionHandler(MarketRuntime runtime, AdminHandlerSupport support) {
        this.runtime = runtime;
        this.support = support;
    }

    /**
     * "create", "cancel", "partial" and "selfFill" flip allowOrderCreation,
     * allowOrderCancellation, allowPartialFulfillment and allowSelfFill respectively. The escrow
     * and refund flags have no key here.
     */
    void toggleOrderSetting(String key) {
        MarketWorldState state = runtime.state;
        OrderSettings s = state.orderSettings();
        state.setOrderSettings(switch (key) {
            case "create" -> new OrderSettings(!s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "cancel" -> new OrderSettings(s.allowOrderCreation(), !s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "partial" -> new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), !s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            case "selfFill" -> new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), !s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            // For an unknown key the current OrderSettings is written back unchanged.
            default -> s;
        });
    }

    /**
     * Delta is added directly here, unlike the fee steps in AdminFeatureActionHandler, which pass
     * it through SpurMoney.toMills.
     */
    void adjustOrderLong(String key, long delta) {
        MarketWorldState state = runtime.state;
        OrderSettings s = state.orderSettings();
        state.setOrderSettings(switch (key) {
            // The minimum offer floors at 1: from 3 with delta -5 the sum -2 becomes 1.
            case "minOffer" -> new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), Math.max(1L, s.minUnitOfferSpur() + delta), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            // The maximum offer floors at the current minimum, so it cannot be stepped below it:
            // with min 10, max 15 and delta -20, the sum -5 becomes 10.
            case "maxOffer" -> new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), Math.max(s.minUnitOfferSpur(), s.maxUnitOfferSpur() + delta), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            // The creation fee floors at 0, so a large negative step leaves no fee.
            case "fee" -> new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), Math.max(0, s.orderCreationFeeSpur() + delta), s.fulfillmentTaxPercent(), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds());
            default -> s;
        });
    }

    /**
     * Only the "tax" key is handled. Any other key returns without calling setOrderSettings at
     * all, whereas the switch-based methods write back the unchanged object.
     */
    void adjustOrderInt(String key, long delta) {
        OrderSettings s = runtime.state.orderSettings();
        if ("tax".equals(key)) {
            // Fulfillment tax is clamped to 0..100 in long arithmetic before the int cast, so 98 +
            // 5 = 103 is stored as 100 and 2 - 5 = -3 as 0.
            runtime.state.setOrderSettings(new OrderSettings(s.allowOrderCreation(), s.allowOrderCancellation(), s.allowPartialFulfillment(), s.allowSelfFill(), s.requireEscrowUpfront(), s.refundEscrowOnCancel(), s.refundEscrowOnExpire(), s.maxActiveOrdersPerPlayer(), s.minUnitOfferSpur(), s.maxUnitOfferSpur(), s.minDurationSeconds(), s.defaultDurationSeconds(), s.maxDurationSeconds(), s.orderCreationFeeSpur(), (int) Math.max(0, Math.min(100, s.fulfillmentTaxPercent() + delta)), s.whitelistMode(), s.bannedItemIds(), s.allowedItemIds()));
        }
    }
}
