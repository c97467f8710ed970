/*
 * Maps a command source or player to an analytics tier by permission level and answers the two
 * export gates from server config.
 */
package com.rensalin.analytics;

import com.rensalin.config.AsmServerConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class AnalyticsPermissions {
    private AnalyticsPermissions() {}

    /**
     * Checks the highest tier first: level 4 gives ADMIN, level 2 gives MODERATOR, and anything
     * lower gives PUBLIC.
     */
    public static AnalyticsTier resolve(CommandSourceStack source) {
        if (source.hasPermission(AnalyticsTier.ADMIN.minPermission())) {
            return AnalyticsTier.ADMIN;
        }
        if (source.hasPermission(AnalyticsTier.MODERATOR.minPermission())) {
            return AnalyticsTier.MODERATOR;
        }
        if (AsmServerConfig.PUBLIC_DASHBOARD_ENABLED.get()) {
            return AnalyticsTier.PUBLIC;
        }
        return AnalyticsTier.PUBLIC;
    }

    public static AnalyticsTier resolve(ServerPlayer player) {
        return resolve(player.createCommandSourceStack());
    }

    public static boolean canExport(AnalyticsTier tier) {
        int required = AsmServerConfig.EXPORT_PERMISSION_LEVEL.get();
        // Compares the tier's minimum level with the configured level; with 3 required, ADMIN (4)
        // passes and MODERATOR (2) does not.
        return tier.minPermission() >= required;
    }

    public static boolean canExportRaw(AnalyticsTier tier) {
        return tier == AnalyticsTier.ADMIN && AsmServerConfig.ALLOW_RAW_EXPORT.get();
    }
}
