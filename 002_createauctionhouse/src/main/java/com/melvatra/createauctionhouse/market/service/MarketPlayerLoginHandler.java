package com.melvatra.createauctionhouse.market.service;

import net.minecraft.server.level.ServerPlayer;

final class MarketPlayerLoginHandler {
    private MarketPlayerLoginHandler() {
    }

    /**
     * Login grants the one-time new player bank bonus when the admin settings enable it.
     */
    static void onLogin(MarketManager.Runtime runtime, ServerPlayer player) {
        NewPlayerBankBonusService.tryGrantOnLogin(player, runtime.ctx);
    }
}
