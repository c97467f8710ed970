/*
 * Static helpers for Spur money held as long mill counts, one million per Spur. They cover
 * conversion to and from whole Spur and doubles, clamping, multiplication, rounding a charge up,
 * and input and display text. Non-positive inputs mostly give zero. Overflow in the multiplying
 * helpers gives Long.MAX_VALUE / 4 instead of throwing.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Locale;

/** Exact integer storage for one currency unit: 1,000,000 mills = 1 Spur. */
public final class SpurMoney {
    public static final int MILLS_PER_SPUR = 1_000_000;
    /** Legacy storage scale: 1,000 mills per Spur. */
    public static final int LEGACY_MILLS_PER_SPUR = 1_000;
    public static final int FRACTION_DIGITS = 6;
    public static final long MIN_PRICE_MILLS = 1L;

    private SpurMoney() {

    }

    /**
     * Non-positive whole amounts give zero; an overflowing product gives Long.MAX_VALUE / 4.
     */
    public static long toMills(long wholeSpur) {
        if (wholeSpur <= 0L) {
            return 0L;
        }
        try {
            return Math.multiplyExact(wholeSpur, MILLS_PER_SPUR);
        } catch (ArithmeticException ex) {
            return Long.MAX_VALUE / 4L;
        }
    }

    public static long millsFromSpur(double spur) {
        // NaN, infinities and non-positive values all give zero.
        if (Double.isNaN(spur) || Double.isInfinite(spur) || spur <= 0.0D) {
            return 0L;
        }

        // Rounds to the nearest mill: 0.09 Spur becomes 90,000.
        return Math.round(spur * MILLS_PER_SPUR);
    }

    public static double toSpur(long mills) {
        return mills / (double) MILLS_PER_SPUR;
    }

    public static long clampMills(long mills, long minMills, long maxMills) {
        // Reversed bounds are swapped, so clampMills(5, 10, 1) still clamps into 1..10 and returns
        // 5.
        if (minMills > maxMills) {
            long tmp = minMills;
            minMills = maxMills;
            maxMills = tmp;
        }
        return Math.max(minMills, Math.min(maxMills, mills));
    }

    /**
     * The result is zero when either factor is non-positive, and Long.MAX_VALUE / 4 on overflow.
     */
    public static long multiplyMills(long unitMills, long quantity) {
        if (quantity <= 0L || unitMills <= 0L) {
            return 0L;
        }
        try {
            return Math.multiplyExact(unitMills, quantity);
        } catch (ArithmeticException ex) {
            return Long.MAX_VALUE / 4L;
        }
    }

    public static long ceilToWholeSpur(long mills) {
        if (mills <= 0L) {
            return 0L;
        }
        // Integer ceiling division: 1 mill charges 1 Spur, 1,000,000 charges 1, and 1,000,001
        // charges 2.
        return (mills + MILLS_PER_SPUR - 1L) / MILLS_PER_SPUR;
    }

    /** Same as {@link #exchangePriceMills}. */
    public static long normalizeStoredPriceMills(long raw) {
        return exchangePriceMills(raw);
    }

    /** Preserves extreme exchange rates (for example, 0.09 Spur = 90,000 mills). */
    public static long exchangePriceMills(long raw) {
        // Only non-positive raw values are changed (to zero). Every positive value comes back as
        // given, on both branches below.
        if (raw <= 0L) {
            return 0L;
        }

        if (raw >= MILLS_PER_SPUR) {
            return raw;
        }

        return raw;
    }

    /** Non-positive becomes zero; anything else is at least {@link #MIN_PRICE_MILLS}. */
    public static long clampRolePriceMills(long mills) {
        if (mills <= 0L) {
            return 0L;
        }
        return Math.max(MIN_PRICE_MILLS, mills);
    }

    /**
     * Same one-mill tolerance rule as SpurDisplayFormat's private helper.
     */
    public static int displayFractionDigits(double spur) {
        if (Math.abs(spur - Math.rint(spur)) < Math.pow(10.0, -FRACTION_DIGITS)) {
            return 0;
        }
        return FRACTION_DIGITS;
    }

    /** @deprecated Use {@link SpurDisplayFormat#formatRaw(long, boolean)}. */
    @Deprecated
    public static String format(long mills) {
        return SpurDisplayFormat.formatRaw(mills, true);
    }

    public static String formatInput(long mills) {
        if (mills <= 0L) {
            return "";
        }
        // Locale.ROOT keeps the decimal point as "." whatever the server locale is.
        String raw = String.format(Locale.ROOT, "%." + FRACTION_DIGITS + "f", toSpur(mills));
        if (raw.contains(".")) {
            // Trailing zeros and then a bare trailing dot are stripped: 1,500,000 becomes
            // "1.500000" and then "1.5"; 2,000,000 becomes "2.000000", then "2.", then "2".
            raw = raw.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return raw;
    }

    public static String formatWhole(long wholeSpur) {
        // Takes whole Spur, not mills, and appends the unit without any scaling.
        return wholeSpur + " Spur";
    }

    /** @deprecated Use {@link SpurDisplayFormat#formatRaw(long, boolean)}. */
    @Deprecated
    public static String formatExchange(long mills) {
        // Zero and negatives both print as "0", with no minus sign.
        if (mills <= 0L) {
            return "0";
        }

        return SpurDisplayFormat.formatRaw(mills, false);
    }
}
