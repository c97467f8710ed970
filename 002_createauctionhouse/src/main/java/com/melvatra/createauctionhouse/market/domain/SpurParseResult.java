/*
 * Outcome of parsing or multiplying an amount. Success carries mills and an empty error; failure
 * carries zero mills and a message that defaults to "Invalid amount" when null.
 */
package com.melvatra.createauctionhouse.market.domain;

public record SpurParseResult(boolean ok, long mills, String error) {
    public static SpurParseResult success(long mills) {
        return new SpurParseResult(true, mills, "");
    }

    public static SpurParseResult failure(String error) {
        return new SpurParseResult(false, 0L, error == null ? "Invalid amount" : error);
    }
}
