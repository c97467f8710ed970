/*
 * Routes UI open requests and client actions to the server's market runtime after the dimension
 * and permission checks. In a blocked dimension, the player UI and player actions are refused, but
 * a player with admin access can still run admin actions. Opening the admin UI checks permission
 * only.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.net.ClientActionPayload;

import net.minecraft.server.level.ServerPlayer;

final class MarketOpenings {
    private MarketOpenings() {
    }

    static void openPlayerUi(ServerPlayer player) {
        MarketManager.Runtime runtime = MarketManager.runtimeFor(player.server);
        String blocked = MarketDimensionPolicy.playerBlockedMessage(player, runtime.ctx.state.adminSettings());
        if (blocked != null) {
            runtime.syncService.sendPlayerAccessDenied(runtime, player, blocked);
            return;
        }
        runtime.syncService.sendPlayerState(runtime, player, "Player market ready", true);
    }

    static void openAdminUi(ServerPlayer player) {
        MarketManager.Runtime runtime = MarketManager.runtimeFor(player.server);
        if (!runtime.ctx.permissionService.canAccessAdmin(player)) {
            runtime.syncService.sendPlayerAccessDenied(runtime, player, "Permission denied");
            return;
        }
        // The admin state is sent even when the currency backend is unavailable; only the status
        // message changes.
        String message = runtime.ctx.currencyService.isNumismaticsAvailable()
                ? "Admin market ready"
                : "Currency unavailable";
        runtime.syncService.sendAdminState(runtime, player, message, true);
    }

    static void handleAction(ServerPlayer player, ClientActionPayload payload) {
        MarketManager.Runtime runtime = MarketManager.runtimeFor(player.server);
        String blocked = MarketDimensionPolicy.playerBlockedMessage(player, runtime.ctx.state.adminSettings());
        if (blocked != null) {
            // In a blocked dimension, a non-admin action, or an admin flag without permission,
            // gets the dimension message rather than a permission message.
            if (payload.admin() && runtime.ctx.permissionService.canAccessAdmin(player)) {
                runtime.handleAdminAction(player, payload.action());
            } else {
                runtime.syncService.sendPlayerAccessDenied(runtime, player, blocked);
            }
            return;
        }
        // The admin flag comes from the client payload, so it is honoured only after the
        // permission check.
        if (payload.admin()) {
            if (!runtime.ctx.permissionService.canAccessAdmin(player)) {
                runtime.syncService.sendPlayerAccessDenied(runtime, player, "Permission denied");
                return;
            }
            runtime.handleAdminAction(player, payload.action());
        } else {
            runtime.handlePlayerAction(player, payload.action());
        }
    }
}
