/*
 * Turns mill amounts and chart doubles into player-facing Spur text. Each path converts to a
 * double Spur value and picks either zero or six fraction digits. It then hands off to
 * MarketNumberFormat.formatDecimal. The compact form adds a " Spur" suffix, and amounts of 1000
 * Spur or more use the formatter's compact mode. Negative amounts are formatted by absolute value,
 * with a leading minus sign added afterwards.
 */
package com.melvatra.createauctionhouse.market.domain;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;

/**
 * Unified fractional Spur display for player-facing amounts.
 * Storage uses mills (1,000,000 per Spur); input accepts up to 6 decimal places.
 */
public final class SpurDisplayFormat {
    /** Spur amount from which the compact decimal form is used. */
    private static final double COMPACT_SPUR_THRESHOLD = 1000.0;

    private SpurDisplayFormat() {
    }

    /**
     * Fractional Spur: whole amounts have no decimals; up to 6 fraction digits for fractions.
     */
    public static String formatRaw(long mills, boolean useSeparators) {
        // Zero gets an early return, so it never picks up a sign or a suffix.
        if (mills == 0L) {
            return "0";
        }
        long abs = Math.abs(mills);
        boolean negative = mills < 0L;
        double spur = SpurMoney.toSpur(abs);
        // 1,500,000 mills is 1.5 Spur and gets six digits. 2,000,000 mills is 2.0 Spur and gets
        // none.
        int decimals = spurFractionDigits(spur);
        String body = MarketNumberFormat.formatDecimal(spur, decimals, false, useSeparators);
        return negative ? "-" + body : body;
    }

    /**
     * Player-facing amount: fractional Spur, with a " Spur" suffix in compact notation.
     */
    public static String formatAmount(long mills, boolean compact, boolean useSeparators) {
        if (mills == 0L) {
            return "0";
        }
        // The non-compact path has no " Spur" suffix.
        if (!compact) {
            return formatRaw(mills, useSeparators);
        }
        long abs = Math.abs(mills);
        boolean negative = mills < 0L;
        String body = formatPositiveCompact(abs, useSeparators);
        return negative ? "-" + body : body;
    }

    /** Chart / axis labels. */
    public static String formatChartValue(double spur, boolean compact) {
        // NaN and infinite chart values show as a dash, so an axis label never prints garbage.
        if (Double.isNaN(spur) || Double.isInfinite(spur)) {
            return "—";
        }
        // Values this close to zero print as "0" rather than as a signed tiny decimal.
        if (Math.abs(spur) < 1e-12) {
            return "0";
        }
        // The double is rounded to the nearest mill so chart labels use the same digit rules as
        // stored amounts.
        long mills = Math.round(spur * SpurMoney.MILLS_PER_SPUR);
        if (!compact) {
            // A non-zero value under half a mill rounds to zero mills. It is printed from the
            // double with six digits so the label does not show "0".
            if (mills == 0L) {
                return MarketNumberFormat.formatDecimal(spur, SpurMoney.FRACTION_DIGITS, false, false);
            }
            return formatRaw(mills, false);
        }
        if (mills == 0L) {
            return MarketNumberFormat.formatDecimal(spur, SpurMoney.FRACTION_DIGITS, false, false) + " Spur";
        }
        return formatAmount(mills, true, false);
    }

    /**
     * The chart calls back into formatChartValue with the compact flag fixed when the options are
     * built.
     */
    public static ChartOptions chartOptions(boolean compact) {
        return ChartOptions.builder()
                .valueFormatter(v -> formatChartValue(v, compact))
                .build();
    }

    private static String formatPositiveCompact(long mills, boolean useSeparators) {
        double spur = SpurMoney.toSpur(mills);
        // At 1000 Spur and above, the formatter's compact flag is set. Below that, the plain
        // fractional form is used with the suffix appended.
        if (spur >= COMPACT_SPUR_THRESHOLD) {
            int decimals = spurFractionDigits(spur);
            String amount = MarketNumberFormat.formatDecimal(spur, decimals, true, useSeparators);
            return amount + " Spur";
        }
        return formatRaw(mills, useSeparators) + " Spur";
    }

    private static int spurFractionDigits(double spur) {
        // The tolerance is one millionth of a Spur, or one mill, so floating-point noise on whole
        // amounts still counts as a whole number.
        if (Math.abs(spur - Math.rint(spur)) < Math.pow(10.0, -SpurMoney.FRACTION_DIGITS)) {
            return 0;
        }
        return SpurMoney.FRACTION_DIGITS;
    }
}
