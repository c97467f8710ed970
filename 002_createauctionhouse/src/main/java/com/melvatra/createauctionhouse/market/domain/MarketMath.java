package com.melvatra.createauctionhouse.market.domain;

/**
 * Checked long arithmetic for market amounts: guards throw MarketException with the caller's
 * code, and any overflow throws MarketException with OVERFLOW instead of wrapping.
 */
public final class MarketMath {
    /**
     * Only static helpers; no instances.
     */
    private MarketMath() {
    }

    /** Passes values above zero; zero and below fail with the given code. */
    public static long positive(long value, MarketErrorCode code) {
        if (value <= 0L) {
            throw new MarketException(code, "Value must be positive: " + value);
        }
        return value;
    }

    /** Passes zero and above; negative values fail with the given code. */
    public static long nonNegative(long value, MarketErrorCode code) {
        if (value < 0L) {
            throw new MarketException(code, "Value must not be negative: " + value);
        }
        return value;
    }

    /**
     * The whole-number percent of an amount, rounded down. For example, 5 percent of 10,000 is
     * 500 and 5 percent of 19 is 0.
     */
    public static long percentOf(long amount, long percent) {
        // The product is checked first, so an oversized amount throws OVERFLOW. Java division
        // truncates toward zero, so 5 percent of -19 is 0, not -1.
        return multiply(amount, percent) / 100L;
    }

    public static long add(long a, long b) {
        try {
            // addExact throws ArithmeticException on overflow, which is turned into an OVERFLOW
            // MarketException.
            return Math.addExact(a, b);
        } catch (ArithmeticException ex) {
            throw new MarketException(MarketErrorCode.OVERFLOW, "Amount overflow");
        }
    }

    public static long subtract(long a, long b) {
        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException ex) {
            throw new MarketException(MarketErrorCode.OVERFLOW, "Amount overflow");
        }
    }

    public static long multiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException ex) {
            throw new MarketException(MarketErrorCode.OVERFLOW, "Amount overflow");
        }
    }
}
