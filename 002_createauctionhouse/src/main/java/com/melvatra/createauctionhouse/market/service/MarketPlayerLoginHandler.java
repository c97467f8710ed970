package com.melvatra.createauctionhouse.market.service;

import net.minecraft.server.level.ServerPlayer;

final class MarketPlayerLoginHandler {
    private MarketPlayerLoginHandler() {
    }

    /**
     * Login currently performs no market work.
     */
    static void onLogin(MarketManager.Runtime runtime, ServerPlayer player) {
    }
}
