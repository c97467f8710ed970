/*
 * Holds one player's in-progress market form values as an immutable record: listing creation and
 * browsing filters, buy and fill quantities, order browsing filters, order creation inputs and
 * exchange state. defaults seeds a fresh draft and reads both durations from the world's admin
 * settings, and every other method returns a copy with exactly one component replaced. Because
 * nothing changes in place, a caller must store the returned copy back, as PlayerOrderActions does
 * with runtime.playerDrafts.put, or the change is lost.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

/**
 * Component order is the constructor's parameter order, so every with-method below passes all
 * eighteen values by position; adding or reordering a component means editing each of them, and
 * swapping two neighbouring long or String arguments would still compile.
 */
record PlayerMarketDraft(
        long listingQuantity,
        long listingUnitPriceSpur,
        long listingDurationSeconds,
        long buyQuantity,
        String listingSearch,
        String listingSort,
        boolean listingActiveOnly,
        long fillQuantity,
        String orderSearch,
        String orderSort,
        boolean orderActiveOnly,
        long orderQuantity,
        long orderUnitOfferSpur,
        long orderDurationSeconds,
        String orderItemId,
        boolean orderOfferTotalPrice,
        long exchangeQuantity,
        String exchangeClearQtyRowId
) {
    /**
     * Builds the starting draft: quantities of 1, zero prices and zero exchange quantity, sort key
     * newest with active-only filtering on, empty search and item text, and total-price mode off.
     */
    static PlayerMarketDraft defaults(MarketWorldState state) {
        // Durations are copied from adminSettings at this moment, so a later admin change only
        // reaches drafts built after it.
        return new PlayerMarketDraft(
                1,
                0,
                state.adminSettings().defaultListingDurationSeconds(),
                1,
                "",
                "newest",
                true,
                1,
                "",
                "newest",
                true,
                1,
                0,
                state.adminSettings().defaultOrderDurationSeconds(),
                "",
                false,
                0,
                ""
        );
    }

    /**
     * Replaces only listingQuantity, the first component; no range check happens here, so
     * validation belongs to whoever parses the value.
     */
    PlayerMarketDraft withListingQuantity(long value) {
        return new PlayerMarketDraft(value, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Stores the value as listingUnitPriceSpur, the second position, and leaves the listing
     * quantity and duration untouched.
     */
    PlayerMarketDraft withListingUnitPrice(long value) {
        return new PlayerMarketDraft(listingQuantity, value, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Overrides the admin default that defaults seeded for listings only; orderDurationSeconds
     * keeps its own value.
     */
    PlayerMarketDraft withListingDuration(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, value, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    PlayerMarketDraft withBuyQuantity(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, value, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Search text is stored as given, so a null argument yields a null listingSearch rather than
     * the empty default.
     */
    PlayerMarketDraft withListingSearch(String value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, value, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    PlayerMarketDraft withListingSort(String value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, value, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Toggles the listing active-only filter, the seventh component, which defaults starts at
     * true.
     */
    PlayerMarketDraft withListingActiveOnly(boolean value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, value,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * PlayerOrderActions.fillOrder saves this after parsing form data, so a later fill with no
     * form data and no positive action value reuses this quantity.
     */
    PlayerMarketDraft withFillQuantity(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                value, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    PlayerMarketDraft withOrderSearch(String value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, value, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Listing and order sort keys are independent; changing this leaves listingSort as it was.
     */
    PlayerMarketDraft withOrderSort(String value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, value, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    PlayerMarketDraft withOrderActiveOnly(boolean value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, value, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * createOrder writes this in one chain with item id, unit offer, duration and total-price
     * flag, and each step produces an intermediate copy.
     */
    PlayerMarketDraft withOrderQuantity(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, value, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * The value lands in orderUnitOfferSpur, the thirteenth component, which createOrder reads as
     * the unit offer it passes to orderService.
     */
    PlayerMarketDraft withOrderUnitOffer(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, value, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    PlayerMarketDraft withOrderDuration(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, value, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * When no form is sent, createOrder builds its item tag from this id, so this is the item an
     * order is created for in that case.
     */
    PlayerMarketDraft withOrderItemId(String value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, value, orderOfferTotalPrice,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * createOrder fills this from the form key orderOfferTotalPrice; defaults starts it false.
     */
    PlayerMarketDraft withOrderOfferTotalPrice(boolean value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, value,
                exchangeQuantity, exchangeClearQtyRowId);
    }

    /**
     * Sets the seventeenth component; defaults starts it at 0 rather than at 1 like the other
     * quantities.
     */
    PlayerMarketDraft withExchangeQuantity(long value) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                value, exchangeClearQtyRowId);
    }

    /**
     * A null row id is stored as the empty string that defaults and withoutExchangeClearQtyRow
     * also use, so readers of exchangeClearQtyRowId get no null from this path.
     */
    PlayerMarketDraft withExchangeClearQtyRow(String rowId) {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, rowId == null ? "" : rowId);
    }

    /**
     * Clears the row id back to its default but keeps exchangeQuantity, so the quantity survives
     * the clear.
     */
    PlayerMarketDraft withoutExchangeClearQtyRow() {
        return new PlayerMarketDraft(listingQuantity, listingUnitPriceSpur, listingDurationSeconds, buyQuantity, listingSearch, listingSort, listingActiveOnly,
                fillQuantity, orderSearch, orderSort, orderActiveOnly, orderQuantity, orderUnitOfferSpur, orderDurationSeconds, orderItemId, orderOfferTotalPrice,
                exchangeQuantity, "");
    }
}
