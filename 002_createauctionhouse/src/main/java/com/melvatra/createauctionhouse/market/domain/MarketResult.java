/*
 * Outcome of a market operation: an error code, a user message, a change flag, an optional
 * refreshed state tag and per-field validation errors.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public record MarketResult(
        MarketErrorCode code,
        String userMessage,
        boolean stateChanged,
        CompoundTag refreshedState,
        Map<String, String> validationErrors
) {
    /**
     * ok always reports a state change and fail never does; both leave the refreshed state null
     * and the validation errors empty.
     */
    public static MarketResult ok(String message) {
        return new MarketResult(MarketErrorCode.OK, message, true, null, Map.of());
    }

    public static MarketResult fail(MarketErrorCode code, String message) {
        return new MarketResult(code, message, false, null, Map.of());
    }
}
