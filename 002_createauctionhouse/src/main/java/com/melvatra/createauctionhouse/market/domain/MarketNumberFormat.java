/*
 * Converts numbers to text with optional k, m, b, t, q or Q suffixes and comma grouping, and
 * parses such text back into doubles, longs or spur mills. Both directions index the same
 * MULTIPLIERS and SUFFIXES tables, which must stay aligned position for position.
 */
package com.melvatra.createauctionhouse.market.domain;

import java.util.Locale;

/**
 * Simple suffix-based number formatting for market quantities and spur amounts.
 */
public final class MarketNumberFormat {
    /**
     * Powers of 1000 from 10^3 to 10^18; the largest still fits below Long.MAX_VALUE.
     */
    private static final double[] MULTIPLIERS = {
            1_000D,
            1_000_000D,
            1_000_000_000D,
            1_000_000_000_000D,
            1_000_000_000_000_000D,
            1_000_000_000_000_000_000D
    };
    /**
     * For formatting, lowercase q stands for 10^15 and uppercase Q for 10^18.
     */
    private static final char[] SUFFIXES = {'k', 'm', 'b', 't', 'q', 'Q'};

    private MarketNumberFormat() {}

    /**
     * Longs take the double path with zero fraction digits, so compact output rounds the scaled
     * value half up: 1500 scales to 1.5 and prints as 2k.
     */
    public static String formatLong(long value, boolean compact, boolean separators) {
        return formatDecimal(value, 0, compact, separators);
    }

    public static String formatDecimal(double value, int maxFractionDigits, boolean compact, boolean separators) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "—";
        }
        if (Math.abs(value) < 1.0E-7D) {
            return "0";
        }
        boolean negative = value < 0D;
        double abs = Math.abs(value);
        if (compact) {
            // Scans from the largest multiplier down, so the first hit is the biggest one not
            // above abs: 2,500,000 with two fraction digits prints 2.5m.
            for (int i = SUFFIXES.length - 1; i >= 0; i--) {
                if (abs >= MULTIPLIERS[i]) {
                    double scaled = abs / MULTIPLIERS[i];
                    // Compact output keeps at most two fraction digits, and grouping applies only
                    // when the scaled part reaches 1000, which can happen only under Q.
                    String num = formatScaled(scaled, Math.min(2, maxFractionDigits), separators && scaled >= 1000D);
                    return (negative ? "-" : "") + num + SUFFIXES[i];
                }
            }
        }
        return (negative ? "-" : "") + formatScaled(abs, maxFractionDigits, separators);
    }

    /**
     * Commas and spaces are removed anywhere, and one trailing suffix multiplies the number, so "2
     * m" gives 2000000.0. Malformed text throws NumberFormatException from Double.parseDouble.
     */
    public static double parseDouble(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new NumberFormatException("empty");
        }
        String s = raw.trim().replace(",", "").replace(" ", "");
        if (s.isEmpty()) {
            throw new NumberFormatException("empty");
        }
        char last = s.charAt(s.length() - 1);
        int suffixIndex = suffixIndex(last);
        if (suffixIndex >= 0) {
            s = s.substring(0, s.length() - 1).trim();
            if (s.isEmpty()) {
                throw new NumberFormatException("missing number before suffix");
            }
            return Double.parseDouble(s) * MULTIPLIERS[suffixIndex];
        }
        return Double.parseDouble(s);
    }

    /**
     * Values outside the long range clamp to its bounds, and the rest are rounded: "2.5k" gives
     * 2500.
     */
    public static long parseLong(String raw) {
        double parsed = parseDouble(raw);
        if (parsed > (double) Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        if (parsed < (double) Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return Math.round(parsed);
    }

    /** Converts a parsed spur amount (with optional magnitude suffix) into mills. */
    public static long parseSpurMills(String raw) {
        return SpurMoney.millsFromSpur(parseDouble(raw));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark. Trailing zeros and a dangling dot are then
     * trimmed, so 2.50 becomes 2.5 and 3.00 becomes 3.
     */
    private static String formatScaled(double value, int maxFractionDigits, boolean separators) {
        int digits = Math.max(0, maxFractionDigits);
        String raw = String.format(Locale.ROOT, "%." + digits + "f", value);
        if (raw.contains(".")) {
            raw = raw.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        if (!separators) {
            return raw;
        }
        int dot = raw.indexOf('.');
        String whole = dot >= 0 ? raw.substring(0, dot) : raw;
        String fraction = dot >= 0 ? raw.substring(dot) : "";
        return addThousandsSeparators(whole) + fraction;
    }

    /**
     * The first group takes the leftover digits, so 1234567 starts with 1 and becomes 1,234,567. A
     * leading minus stays outside the groups.
     */
    private static String addThousandsSeparators(String whole) {
        if (whole == null || whole.isEmpty() || whole.length() <= 3) {
            return whole == null ? "" : whole;
        }
        boolean negative = whole.startsWith("-");
        String digits = negative ? whole.substring(1) : whole;
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / 3);
        int firstGroup = digits.length() % 3;
        if (firstGroup == 0) {
            firstGroup = 3;
        }
        out.append(digits, 0, firstGroup);
        for (int i = firstGroup; i < digits.length(); i += 3) {
            out.append(',').append(digits, i, i + 3);
        }
        if (negative) {
            out.insert(0, '-');
        }
        return out.toString();
    }

    /**
     * Returns the table index for a suffix matched case-insensitively, or -1 when the last
     * character is not a suffix.
     */
    private static int suffixIndex(char suffix) {
        char lower = Character.toLowerCase(suffix);
        for (int i = 0; i < SUFFIXES.length; i++) {
            if (SUFFIXES[i] == lower || (suffix == 'Q' && SUFFIXES[i] == 'Q')) {
                return i;
            }
        }
        return -1;
    }
}
