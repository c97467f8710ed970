/*
 * Reports Central Exchange configuration as valid: validate returns an ok result whatever flag it
 * receives.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketResult;

public final class CentralExchangeConfigService {
    public MarketResult validate(boolean exchangeEnabled) {
        return MarketResult.ok("Central Exchange config valid");
    }
}
