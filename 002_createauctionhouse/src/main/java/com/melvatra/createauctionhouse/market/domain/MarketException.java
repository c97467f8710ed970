/*
 * Unchecked exception that carries a MarketErrorCode alongside its message, readable through
 * code().
 */
package com.melvatra.createauctionhouse.market.domain;

public final class MarketException extends RuntimeException {
    private final MarketErrorCode code;

    public MarketException(MarketErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public MarketErrorCode code() {
        return code;
    }
}
