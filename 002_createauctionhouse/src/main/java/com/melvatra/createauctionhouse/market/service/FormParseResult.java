/*
 * Carries either a parsed form value or a map of error messages keyed by field, as its factories
 * never set both. Callers check hasErrors before reading value, which is null in the error case,
 * and turn errors into a MarketResult with toFailureResult.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import java.util.Map;

/** Wraps parsed value or validation errors keyed by field name */
final class FormParseResult<T> {
    private final T value;
    private final Map<String, String> fieldErrors;

    private FormParseResult(T value, Map<String, String> fieldErrors) {
        this.value = value;
        this.fieldErrors = fieldErrors;
    }

    static <T> FormParseResult<T> ok(T value) {
        return new FormParseResult<>(value, Map.of());
    }

    static <T> FormParseResult<T> errors(Map<String, String> fieldErrors) {
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map don't
        // show here, and it throws on null keys or values.
        return new FormParseResult<>(null, Map.copyOf(fieldErrors));
    }

    boolean hasErrors() {
        return !fieldErrors.isEmpty();
    }

    T value() {
        return value;
    }

    Map<String, String> fieldErrors() {
        return fieldErrors;
    }

    MarketResult toFailureResult() {
        // Messages are joined with "; " in the map's iteration order, which Map.copyOf does not
        // define.
        String message = fieldErrors.isEmpty()
                ? "Invalid form"
                : String.join("; ", fieldErrors.values());
        return new MarketResult(MarketErrorCode.CONFIG_INVALID, message, false, null, fieldErrors);
    }
}
