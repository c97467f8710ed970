/*
 * Validates typed Spur amounts into exact mill counts. It checks in this order: blank input,
 * letter suffix, then drops commas and a leading plus, then does a BigDecimal parse, a sign check,
 * a six-decimal limit and an overflow check. Each rejection returns a failure SpurParseResult with
 * a message; nothing is thrown. It also holds conversions for stored and legacy config values,
 * round-up charging, and multiplication that checks for overflow.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.math.BigDecimal;

/** Pure parsing helpers for player-entered Spur amounts (whole or fractional). */
public final class SpurInputParser {
    private static final BigDecimal MILLS_PER_SPUR = BigDecimal.valueOf(SpurMoney.MILLS_PER_SPUR);
    private static final BigDecimal MAX_MILLS = BigDecimal.valueOf(Long.MAX_VALUE);

    private SpurInputParser() {
    }

    /**
     * Parses user input into exact mills (micro-Spur) for transactions.
     * Accepts up to 6 fractional digits; rejects suffixes (K/M/B/…) and invalid syntax.
     */
    public static SpurParseResult parseUserSpurToMills(String input) {
        // Null and whitespace-only input share the same "Enter an amount" message.
        if (input == null || input.isBlank()) {
            return SpurParseResult.failure("Enter an amount");
        }
        // Internal spaces are removed too, so "1 000" reads as 1000.
        String normalized = input.trim().replace(" ", "");
        if (normalized.isEmpty()) {
            return SpurParseResult.failure("Enter an amount");
        }
        // The suffix check runs before commas are removed and only looks at the last character, so
        // "5k" is rejected with its own message.
        if (hasEditableSuffix(normalized)) {
            return SpurParseResult.failure("Suffixes are not allowed in amount fields");
        }
        normalized = normalized.replace(",", "");
        // Only one leading plus is dropped. A leading minus is left for BigDecimal and then
        // rejected by the sign check.
        if (normalized.startsWith("+")) {
            normalized = normalized.substring(1);
        }
        // A lone "+" is empty by this point and is treated as missing input.
        if (normalized.isEmpty()) {
            return SpurParseResult.failure("Enter an amount");
        }
        BigDecimal spur;
        try {
            // BigDecimal also accepts exponent forms such as "1E3", which passes the later checks
            // as 1000 Spur.
            spur = new BigDecimal(normalized);
        } catch (NumberFormatException ex) {
            return SpurParseResult.failure("Enter a valid amount");
        }
        // "-0" has signum zero, so it passes as zero.
        if (spur.signum() < 0) {
            return SpurParseResult.failure("Must be zero or greater");
        }
        // Scale counts trailing zeros, so "1.5000000" (scale 7) is rejected even though its value
        // fits.
        if (spur.scale() > SpurMoney.FRACTION_DIGITS) {
            return SpurParseResult.failure("Use at most 6 decimal places");
        }
        // With scale at most six, multiplying by one million always gives a whole number. That
        // means longValueExact below cannot fail on a fraction once the range check passes.
        BigDecimal millsExact = spur.multiply(MILLS_PER_SPUR);
        if (millsExact.compareTo(MAX_MILLS) > 0) {
            return SpurParseResult.failure("Amount is too large");
        }
        long mills = millsExact.longValueExact();
        return SpurParseResult.success(mills);
    }

    public static SpurParseResult parseRequiredPositiveUserSpurToMills(String input) {
        SpurParseResult parsed = parseUserSpurToMills(input);
        if (!parsed.ok()) {
            return parsed;
        }
        // MIN_PRICE_MILLS is one mill, so a parsed zero fails here while any positive amount
        // passes.
        if (parsed.mills() < SpurMoney.MIN_PRICE_MILLS) {
            return SpurParseResult.failure("Minimum is 0.000001 Spur");
        }
        return parsed;
    }

    /** Converts whole-Spur config values to mills. */
    public static long parseLegacyWholeSpurSetting(long raw) {
        if (raw <= 0L) {
            return 0L;
        }
        // Values at or above one million are taken as already being in mills.
        if (raw >= SpurMoney.MILLS_PER_SPUR) {
            return raw;
        }
        return SpurMoney.toMills(raw);
    }

    /** Storage / runtime price fields (mills). Preserves sub-Spur exchange rates. */
    public static long parseStoredMills(long raw) {
        // Non-positive values become zero; positive values are returned unchanged by SpurMoney.
        return SpurMoney.exchangePriceMills(raw);
    }

    public static long wholeSpurChargeFromMills(long mills) {
        return SpurMoney.ceilToWholeSpur(mills);
    }

    /**
     * Unlike SpurMoney.multiplyMills, overflow here is reported as a failure result instead of a
     * capped value. Non-positive inputs still succeed with zero.
     */
    public static SpurParseResult multiplyMills(long unitMills, long quantity) {
        if (quantity <= 0L || unitMills <= 0L) {
            return SpurParseResult.success(0L);
        }
        try {
            return SpurParseResult.success(Math.multiplyExact(unitMills, quantity));
        } catch (ArithmeticException ex) {
            return SpurParseResult.failure("Total exceeds maximum");
        }
    }

    private static boolean hasEditableSuffix(String input) {
        // Callers must pass a non-empty string; parseUserSpurToMills checks for empty input first.
        char last = input.charAt(input.length() - 1);
        if (!Character.isLetter(last)) {
            return false;
        }
        char lower = Character.toLowerCase(last);
        return lower == 'k' || lower == 'm' || lower == 'b' || lower == 't' || lower == 'q';
    }
}
