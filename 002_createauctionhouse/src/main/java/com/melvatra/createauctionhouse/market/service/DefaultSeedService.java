/*
 * Marks the first load as complete in the world state, then fills the exchange catalog.
 */
package com.melvatra.createauctionhouse.market.service;

final class DefaultSeedService {
    void seed(MarketManager.Runtime runtime) {
        runtime.ctx.state.setLastReloadStatus("Initial load complete");
        runtime.ctx.centralExchangeCatalogService.ensurePopulated(runtime.ctx.server);
    }
}
