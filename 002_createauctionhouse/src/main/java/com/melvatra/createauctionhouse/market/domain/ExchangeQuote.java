/*
 * A priced exchange offer for one item and side: quantity, unit price, total and fee in mills, the
 * applied multipliers and a text explanation.
 */
package com.melvatra.createauctionhouse.market.domain;

public record ExchangeQuote(
        String itemId,
        ExchangeSide side,
        long quantity,
        long unitPriceMills,
        long totalMills,
        long feeMills,
        double roleMultiplier,
        double populationMultiplier,
        double penaltyMultiplier,
        String explanation
) {
    /**
     * The direction of a quote, seen from the exchange: the player sells to it or buys from it.
     */
    public enum ExchangeSide {
        SELL_TO_EXCHANGE,
        BUY_FROM_EXCHANGE
    }

    /**
     * Old-named accessors that return the mills fields unchanged; no unit conversion is applied.
     */
    @Deprecated
    public long unitPriceSpur() { return unitPriceMills; }
    @Deprecated
    public long totalSpur() { return totalMills; }
    @Deprecated
    public long feeSpur() { return feeMills; }
}
