package com.melvatra.createauctionhouse.market.service;

final class MarketRuntimeTicker {
    private MarketRuntimeTicker() {
    }

    static void tick(MarketManager.Runtime runtime) {
        // tick returns true only when the scheduler changed stored state, so state is saved and
        // exchange views are not refreshed on every tick.
        if (runtime.ctx.centralExchangeSchedulerService.tick(runtime.ctx.server)) {
            runtime.ctx.markDirty();
            runtime.syncService.syncCentralExchangeViewers(runtime);
        }
        // An expiry sweep can return items and refunds across all markets, so when it runs, state
        // is saved and every open market session is refreshed.
        if (runtime.ctx.expiryService.sweepIfDue()) {
            runtime.ctx.markDirty();
            runtime.syncService.syncAllMarketViewerSessions(runtime);
        }
    }
}
