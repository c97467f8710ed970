/*
 * Turns NBT form payloads into typed listing, order and quantity values. Each parse checks every
 * field and gathers all errors into one map rather than stopping at the first, then returns either
 * the errors or the built record. The one-argument overloads allow durations from 1 to
 * Long.MAX_VALUE; callers pass narrower bounds, such as the auction settings, to the
 * three-argument forms.
 */
package com.melvatra.createauctionhouse.market.service;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

final class PlayerFormParser {
    /**
     * The price is filled by parseRequiredPositiveSpurMills, so it carries that helper's units.
     */
    record PlayerListingCreateForm(long quantity, long unitPriceSpur, long durationSeconds) {
    }

    record PlayerOrderCreateForm(String itemId, long quantity, long unitOfferSpur, long durationSeconds) {
    }

    /**
     * Default duration bounds: 1 up to Long.MAX_VALUE.
     */
    FormParseResult<PlayerListingCreateForm> parseListingCreate(CompoundTag data) {
        return parseListingCreate(data, 1, Long.MAX_VALUE);
    }

    FormParseResult<PlayerListingCreateForm> parseListingCreate(CompoundTag data, long minDurationSeconds, long maxDurationSeconds) {
        // LinkedHashMap keeps errors in field order (quantity, price, duration), so messages
        // follow the form's order.
        Map<String, String> errors = new LinkedHashMap<>();
        long quantity = MarketNbtHelper.parseRequiredPositiveLong(data, "quantity", errors);
        long unitPrice = MarketNbtHelper.parseRequiredPositiveSpurMills(data, "unitPriceSpur", errors);
        long duration = MarketNbtHelper.parseRequiredPositiveLong(data, "durationSeconds", errors);
        // The range check runs even when duration already failed to parse; the helper gets
        // whatever value came back.
        MarketNbtHelper.validateDurationRange(duration, "durationSeconds", minDurationSeconds, maxDurationSeconds, errors);
        // A record is built only when no field reported an error, so partly parsed values never
        // reach callers.
        if (!errors.isEmpty()) {
            return FormParseResult.errors(errors);
        }
        return FormParseResult.ok(new PlayerListingCreateForm(quantity, unitPrice, duration));
    }

    /**
     * Shared single-key positive parse behind the buy and fill wrappers.
     */
    FormParseResult<Long> parseQuantity(CompoundTag data, String key) {
        Map<String, String> errors = new LinkedHashMap<>();
        long quantity = MarketNbtHelper.parseRequiredPositiveLong(data, key, errors);
        if (!errors.isEmpty()) {
            return FormParseResult.errors(errors);
        }
        return FormParseResult.ok(quantity);
    }

    FormParseResult<PlayerOrderCreateForm> parseOrderCreate(CompoundTag data) {
        return parseOrderCreate(data, 1, Long.MAX_VALUE);
    }

    FormParseResult<PlayerOrderCreateForm> parseOrderCreate(CompoundTag data, long minDurationSeconds, long maxDurationSeconds) {
        Map<String, String> errors = new LinkedHashMap<>();
        // The item id is parsed first, so its error leads the map.
        String itemId = MarketNbtHelper.parseRequiredItemId(data, "itemId", errors);
        long quantity = MarketNbtHelper.parseRequiredPositiveLong(data, "quantity", errors);
        long unitOffer = MarketNbtHelper.parseRequiredPositiveSpurMills(data, "unitOfferSpur", errors);
        long duration = MarketNbtHelper.parseRequiredPositiveLong(data, "durationSeconds", errors);
        MarketNbtHelper.validateDurationRange(duration, "durationSeconds", minDurationSeconds, maxDurationSeconds, errors);
        if (!errors.isEmpty()) {
            return FormParseResult.errors(errors);
        }
        return FormParseResult.ok(new PlayerOrderCreateForm(itemId, quantity, unitOffer, duration));
    }

    /**
     * Reads the "buyQuantity" key.
     */
    FormParseResult<Long> parseBuyQuantity(CompoundTag data) {
        return parseQuantity(data, "buyQuantity");
    }

    /**
     * Reads the "fillQuantity" key.
     */
    FormParseResult<Long> parseFillQuantity(CompoundTag data) {
        return parseQuantity(data, "fillQuantity");
    }
}
