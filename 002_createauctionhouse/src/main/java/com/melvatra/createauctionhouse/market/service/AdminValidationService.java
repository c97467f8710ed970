/*
 * Checks a MarketWorldState against the market's configuration rules and returns every problem it
 * finds, rather than stopping at the first one. validate runs one check per section in a fixed
 * order: admin, auction, order, server shop, server sell, dynamic pricing and exchange. Each check
 * appends to the same list, so the issues come back grouped in that order. Every issue is an ERROR
 * except one WARNING, for dimension whitelist mode with an empty allow list. Shop, sell and
 * exchange entries put their id into the field key, so one rule can report once per entry, and
 * their item ids must exist in the game's built-in item registry.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.ValidationIssue;
import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class AdminValidationService {
    /**
     * The result is never null; an empty list means the state passed every check. Each check
     * method only adds to the list, so their order decides only the order of the issues.
     */
    public List<ValidationIssue> validate(MarketWorldState state) {
        List<ValidationIssue> issues = new ArrayList<>();
        validateAdminSettings(state.adminSettings(), issues);
        validateAuctionSettings(state.auctionSettings(), issues);
        validateOrderSettings(state.orderSettings(), issues);
        validateShop(state.serverShopItems().values(), issues);
        validateSell(state.serverSellItems().values(), issues);
        validateDynamicPricing(state.dynamicPricingSettings(), issues);
        validateExchange(state, issues);
        return issues;
    }

    private void validateAdminSettings(AdminSettings settings, List<ValidationIssue> issues) {
        if (settings.adminPermissionLevel() < 0) {
            issues.add(error("adminPermissionLevel", "Admin OP level must be >= 0"));
        }
        // The setting is compared with SpurMoney.MILLS_PER_SPUR, so it is read as mills, and any
        // value below one whole Spur is reported, not only zero or negative values.
        if (settings.maxTransactionSpur() < SpurMoney.MILLS_PER_SPUR) {
            issues.add(error("maxTransactionSpur", "Max transaction Spur must be positive"));
        }
        // The default must be positive and the max at least the default, and equal values pass.
        // For example, default 3600 with max 3600 passes, while max 1800 fails. Both failures
        // share the single listingDuration key.
        if (settings.defaultListingDurationSeconds() <= 0
                || settings.maxListingDurationSeconds() < settings.defaultListingDurationSeconds()) {
            issues.add(error("listingDuration", "Listing durations are invalid"));
        }
        if (settings.defaultOrderDurationSeconds() <= 0
                || settings.maxOrderDurationSeconds() < settings.defaultOrderDurationSeconds()) {
            issues.add(error("orderDuration", "Order durations are invalid"));
        }
        // Both bounds are inclusive, so 0 and 100 are accepted and 101 or -1 are reported.
        if (settings.listingSaleTaxPercent() < 0 || settings.listingSaleTaxPercent() > 100) {
            issues.add(error("listingTax", "Listing sale tax percent must be 0-100"));
        }
        if (settings.orderFulfillmentTaxPercent() < 0 || settings.orderFulfillmentTaxPercent() > 100) {
            issues.add(error("orderTax", "Order fulfillment tax percent must be 0-100"));
        }
        // Each bad id gets its own issue, and the id is appended to the key so that several bad
        // entries stay apart.
        for (String dimensionId : settings.bannedDimensionIds()) {
            if (!isValidDimensionId(dimensionId)) {
                issues.add(error("bannedDimension:" + dimensionId, "Invalid banned dimension id"));
            }
        }
        for (String dimensionId : settings.allowedDimensionIds()) {
            if (!isValidDimensionId(dimensionId)) {
                issues.add(error("allowedDimension:" + dimensionId, "Invalid allowed dimension id"));
            }
        }
        // This is reported only as a WARNING, because the configuration is well formed even though
        // it allows no dimension.
        if (settings.dimensionWhitelistMode() && settings.allowedDimensionIds().isEmpty()) {
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, "dimensionWhitelist", "Whitelist mode is on but no allowed dimensions are configured"));
        }
    }

    private boolean isValidDimensionId(String dimensionId) {
        // This checks syntax only. A blank string is rejected before parsing, and tryParse returns
        // null for malformed text instead of throwing. It does not look up whether a dimension
        // with that id is loaded.
        return dimensionId != null && !dimensionId.isBlank() && ResourceLocation.tryParse(dimensionId) != null;
    }

    private void validateAuctionSettings(AuctionSettings settings, List<ValidationIssue> issues) {
        if (settings.minUnitPriceSpur() <= 0L) {
            issues.add(error("auctionMinPrice", "Auction min price must be > 0"));
        }
        if (settings.maxUnitPriceSpur() < settings.minUnitPriceSpur()) {
            issues.add(error("auctionMaxPrice", "Auction max price must be >= min price"));
        }
        // Requires min <= default <= max. For example, min 60, default 3600 and max 86400 pass,
        // while default 30 fails. The min itself is not checked for being positive here.
        if (settings.defaultDurationSeconds() < settings.minDurationSeconds()
                || settings.maxDurationSeconds() < settings.defaultDurationSeconds()) {
            issues.add(error("auctionDuration", "Auction durations are invalid"));
        }
    }

    /**
     * Uses the same field key, orderDuration, as the admin order-duration check, so two issues in
     * the result can share that key.
     */
    private void validateOrderSettings(OrderSettings settings, List<ValidationIssue> issues) {
        if (settings.minUnitOfferSpur() <= 0L) {
            issues.add(error("orderMinOffer", "Order min offer must be > 0"));
        }
        if (settings.maxUnitOfferSpur() < settings.minUnitOfferSpur()) {
            issues.add(error("orderMaxOffer", "Order max offer must be >= min offer"));
        }
        if (settings.defaultDurationSeconds() < settings.minDurationSeconds()
                || settings.maxDurationSeconds() < settings.defaultDurationSeconds()) {
            issues.add(error("orderDuration", "Order durations are invalid"));
        }
    }

    /**
     * Base price must be positive. When it is zero or negative, the bounds check below can fire as
     * well for the same item.
     */
    private void validateShop(Iterable<ServerShopItem> items, List<ValidationIssue> issues) {
        for (ServerShopItem item : items) {
            if (item.basePriceSpur() <= 0L) {
                issues.add(error("shop:" + item.id(), "Server Shop base price must be > 0"));
            }
            // Requires min <= base <= max with equality allowed. For example, min 5, base 5 and
            // max 10 pass, but base 12 with max 10 fails.
            if (item.minPriceSpur() > item.basePriceSpur() || item.basePriceSpur() > item.maxPriceSpur()) {
                issues.add(error("shopBounds:" + item.id(), "Server Shop min/base/max are invalid"));
            }
            if (!exists(item.itemKey().itemId())) {
                issues.add(error("shopItem:" + item.id(), "Shop item id does not exist"));
            }
        }
    }

    private void validateSell(Iterable<ServerSellItem> items, List<ValidationIssue> issues) {
        for (ServerSellItem item : items) {
            if (item.basePayoutSpur() <= 0L) {
                issues.add(error("sell:" + item.id(), "Server Sell base payout must be > 0"));
            }
            // These are the same min <= base <= max rules as the shop, applied to payouts instead
            // of prices.
            if (item.minPayoutSpur() > item.basePayoutSpur() || item.basePayoutSpur() > item.maxPayoutSpur()) {
                issues.add(error("sellBounds:" + item.id(), "Server Sell min/base/max are invalid"));
            }
            if (!exists(item.itemKey().itemId())) {
                issues.add(error("sellItem:" + item.id(), "Sell item id does not exist"));
            }
        }
    }

    private void validateDynamicPricing(DynamicPricingSettings settings, List<ValidationIssue> issues) {
        if (settings.updateIntervalSeconds() < 1L) {
            issues.add(error("dynamicInterval", "Dynamic pricing interval must be >= 1 second"));
        }
        // The smoothing factor and max change per update are fractions checked inclusively in [0,
        // 1], not 0 to 100. A value of 0.25 passes and 25 fails.
        if (settings.smoothingFactor() < 0.0D || settings.smoothingFactor() > 1.0D) {
            issues.add(error("dynamicSmoothing", "Dynamic pricing smoothing must be between 0 and 1"));
        }
        if (settings.maxPercentChangePerUpdate() < 0.0D || settings.maxPercentChangePerUpdate() > 1.0D) {
            issues.add(error("dynamicMaxChange", "Dynamic pricing max change must be between 0 and 1"));
        }
        if (settings.sensitivity() < 0.0D) {
            issues.add(error("dynamicSensitivity", "Dynamic pricing sensitivity must be >= 0"));
        }
        if (settings.defaultTargetStock() < 1L) {
            issues.add(error("dynamicTargetStock", "Dynamic pricing target stock must be >= 1"));
        }
        // The negative stock limit must be zero or below. A positive value such as 5 is reported.
        if (settings.defaultNegativeStockLimit() > 0L) {
            issues.add(error("dynamicNegativeLimit", "Dynamic pricing negative stock limit must be <= 0"));
        }
    }

    private void validateExchange(MarketWorldState state, List<ValidationIssue> issues) {
        for (CentralExchangeItemState item : state.exchangeStates().values()) {
            // Unlike the shop and sell checks, a base price of zero is allowed for exchange
            // entries; only negative values fail.
            if (item.basePriceSpur() < 0L) {
                issues.add(error("exchangeBase:" + item.itemId(), "Exchange base price must be >= 0"));
            }
            if (item.minPriceSpur() < 0L) {
                issues.add(error("exchangeMin:" + item.itemId(), "Exchange min price must be >= 0"));
            }
            // Requires min <= base <= max. A negative min can trigger both this issue and the
            // exchangeMin issue above.
            if (item.basePriceSpur() < item.minPriceSpur() || item.maxPriceSpur() < item.basePriceSpur()) {
                issues.add(error("exchangeBounds:" + item.itemId(), "Exchange min/base/max are invalid"));
            }
            if (item.targetStock() < 1L) {
                issues.add(error("exchangeTarget:" + item.itemId(), "Exchange target stock must be >= 1"));
            }
            if (item.sensitivity() < 0.0D) {
                issues.add(error("exchangeSensitivity:" + item.itemId(), "Exchange sensitivity must be >= 0"));
            }
            if (item.smoothingFactor() < 0.0D || item.smoothingFactor() > 1.0D) {
                issues.add(error("exchangeSmoothing:" + item.itemId(), "Exchange smoothing must be between 0 and 1"));
            }
            if (item.maxChangePerUpdate() < 0.0D || item.maxChangePerUpdate() > 1.0D) {
                issues.add(error("exchangeMaxChange:" + item.itemId(), "Exchange max change per update must be between 0 and 1"));
            }
            if (item.negativeStockLimit() > 0L) {
                issues.add(error("exchangeNegativeLimit:" + item.itemId(), "Exchange negative stock limit must be <= 0"));
            }
            if (!exists(item.itemId())) {
                issues.add(error("exchangeItem:" + item.itemId(), "Exchange item id does not exist"));
            }
        }
    }

    /**
     * Uses tryParse, so an id with invalid syntax returns false instead of throwing.
     * That reports an issue rather than aborting validate for the whole state.
     */
    private boolean exists(String itemId) {
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        return location != null && BuiltInRegistries.ITEM.containsKey(location);
    }

    /**
     * Every issue except the dimension whitelist warning is built through this helper at ERROR
     * severity.
     */
    private ValidationIssue error(String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.ERROR, field, message);
    }
}
