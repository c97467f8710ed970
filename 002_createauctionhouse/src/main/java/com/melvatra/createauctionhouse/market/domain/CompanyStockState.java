/*
 * Pricing state of one team's company stock; its copies change pricing or the name while teamId
 * and cycleStartedAt stay fixed.
 */
package com.melvatra.createauctionhouse.market.domain;

public record CompanyStockState(
        String teamId,
        String displayName,
        long totalCompanyValue,
        double ptr,
        long priceSpur,
        long cycleStartedAt,
        long lastUpdatedAt
) {
    /**
     * Replaces value, PTR, price and update time together, so one repricing never leaves these
     * four out of step.
     */
    public CompanyStockState withPricing(long totalCompanyValue, double ptr, long priceSpur, long lastUpdatedAt) {
        return new CompanyStockState(teamId, displayName, totalCompanyValue, ptr, priceSpur, cycleStartedAt, lastUpdatedAt);
    }

    /**
     * Changes only the name; lastUpdatedAt is left as it was.
     */
    public CompanyStockState withDisplayName(String displayName) {
        return new CompanyStockState(teamId, displayName, totalCompanyValue, ptr, priceSpur, cycleStartedAt, lastUpdatedAt);
    }
}
