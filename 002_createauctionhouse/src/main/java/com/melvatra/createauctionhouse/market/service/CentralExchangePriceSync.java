/*
 * Recomputes an item's current price and returns the item unchanged when dynamic pricing is off
 * globally or for the item, when prices are frozen, or when the item is disabled. Otherwise it
 * prices the signed bank quantity in mills through CentralExchangePricingService, falls back to
 * base-price mills when the result is non-positive, and stores whole spur via withCurrentPrice.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemStates;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;

/**
 * Recomputes an item's current price from its bank stock without mutating that stock.
 */
public final class CentralExchangePriceSync {

    private CentralExchangePriceSync() {
    }

    public static CentralExchangeItemState refresh(
            CentralExchangeItemState item,
            boolean dynamicPricingEnabled,
            DynamicPricingSettings dynamicPricing,
            CentralExchangeSettings settings
    ) {
        if (!dynamicPricingEnabled || !item.pricingSettings().enabled() || item.pricingSettings().freezeAllPrices() || !item.enabled()) {
            return item;
        }
        // A non-positive global sensitivity falls back to 0.001 before the per-item sensitivity is
        // considered.
        double globalDelta = dynamicPricing.sensitivity() > 0.0D ? dynamicPricing.sensitivity() : 0.001D;
        long stock = item.signedCentralQuantity();
        long mills = CentralExchangePricingService.bankQuantityPriceMills(item, stock, CentralExchangePricingService.perQuantityDelta(item, globalDelta), settings);
        if (mills <= 0L) {
            mills = SpurMoney.exchangePriceMills(item.basePriceSpur());
        }
        // wholeSpurFromMills drops any fractional spur.
        return CentralExchangeItemStates.withCurrentPrice(item, CentralExchangePricingService.wholeSpurFromMills(mills));
    }
}
