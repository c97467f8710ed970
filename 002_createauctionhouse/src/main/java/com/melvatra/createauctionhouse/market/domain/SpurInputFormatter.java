/*
 * Thin formatting layer over SpurMoney and MarketDisplayFormat. It builds editable input strings,
 * which are empty for non-positive amounts, and display strings that use the given settings.
 */
package com.melvatra.createauctionhouse.market.domain;

/** Formatting for editable / display amount strings. */
public final class SpurInputFormatter {
    private SpurInputFormatter() {
    }

    public static String formatMillsForEditableSpurInput(long mills) {
        return SpurMoney.formatInput(mills);
    }

    public static String formatMillsForDisplay(long mills, MarketDisplayFormat settings) {
        // A null settings object falls back to MarketDisplayFormat defaults instead of failing.
        if (settings == null) {
            settings = MarketDisplayFormat.defaults();
        }
        return settings.formatSpurAmount(mills);
    }

    /** Editable form that treats non-positive amounts as empty. */
    public static String formatMillsForEditableNonNegativeSpurInput(long mills) {
        // Zero and negatives give an empty field, so the input shows a blank rather than "0".
        if (mills <= 0L) {
            return "";
        }
        return formatMillsForEditableSpurInput(mills);
    }
}
