/*
 * Value wrapper around a mill count that sends parsing to SpurInputParser and formatting to
 * SpurInputFormatter, so callers can handle one amount type instead of a raw long.
 */
package com.melvatra.createauctionhouse.market.domain;

/** One monetary amount in storage units (mills: 1/1,000,000 Spur). */
public record SpurAmount(long mills) {
    /**
     * Negative input becomes zero here; calling the record constructor directly skips this clamp.
     */
    public static SpurAmount ofMills(long mills) {
        return new SpurAmount(Math.max(0L, mills));
    }

    /**
     * Stored values pass through the parser's stored-mills rule, so non-positive raw values come
     * out as zero.
     */
    public static SpurAmount fromStoredMills(long raw) {
        return ofMills(SpurInputParser.parseStoredMills(raw));
    }

    /**
     * Small raw values count as whole Spur and are scaled to mills: 5 becomes 5,000,000. Values of
     * one million or more are kept as mills.
     */
    public static SpurAmount fromLegacyWholeSpurSetting(long raw) {
        return ofMills(SpurInputParser.parseLegacyWholeSpurSetting(raw));
    }

    public static SpurParseResult parseUserInput(String input) {
        return SpurInputParser.parseUserSpurToMills(input);
    }

    public static SpurParseResult parseRequiredPositiveUserInput(String input) {
        return SpurInputParser.parseRequiredPositiveUserSpurToMills(input);
    }

    public String formatEditable() {
        return SpurInputFormatter.formatMillsForEditableSpurInput(mills);
    }

    public String formatDisplay(MarketDisplayFormat settings) {
        return SpurInputFormatter.formatMillsForDisplay(mills, settings);
    }

    /**
     * Rounds up to the next whole Spur, so 1,500,000 mills charges 2.
     */
    public long wholeSpurCharge() {
        return SpurInputParser.wholeSpurChargeFromMills(mills);
    }
}
