/*
 * Resolves a player's tier from their command source and filters the rollup JSON to that tier's
 * view.
 */
package com.rensalin.analytics;

import net.minecraft.server.level.ServerPlayer;

public final class DashboardQueryService {
    private DashboardQueryService() {}

    public static String preparePayload(ServerPlayer player, String rollupJson) {
        AnalyticsTier tier = AnalyticsPermissions.resolve(player);
        return DashboardPrivacyFilter.filter(rollupJson, tier);
    }
}
