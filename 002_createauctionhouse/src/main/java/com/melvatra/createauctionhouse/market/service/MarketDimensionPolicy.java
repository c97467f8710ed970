/*
 * Decides whether a player may use the market in their current dimension, comparing the
 * dimension's ID string against the admin settings. checkAccess returns a failed result whose
 * message names the dimension, and playerBlockedMessage turns that result into null when access is
 * allowed or into the message text when it is blocked.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Dimension gate for market access.
 */
public final class MarketDimensionPolicy {
    private MarketDimensionPolicy() {
    }

    public static MarketResult checkAccess(ServerPlayer player, AdminSettings settings) {
        String dimensionId = player.level().dimension().location().toString();
        if (settings.dimensionWhitelistMode()) {
            Set<String> allowed = settings.allowedDimensionIds();
            // An empty allow-list blocks nothing, so whitelist mode with no IDs allows every
            // dimension; the banned list is consulted only when whitelist mode is off.
            if (!allowed.isEmpty() && !allowed.contains(dimensionId)) {
                return MarketResult.fail(
                        MarketErrorCode.FEATURE_DISABLED,
                        "Auction House is not available in this dimension (" + dimensionId + ")"
                );
            }
        } else if (settings.bannedDimensionIds().contains(dimensionId)) {
            return MarketResult.fail(
                    MarketErrorCode.FEATURE_DISABLED,
                    "Auction House is disabled in this dimension (" + dimensionId + ")"
            );
        }
        return MarketResult.ok("");
    }

    public static String blockedMessage(ServerPlayer player, AdminSettings settings) {
        return playerBlockedMessage(player, settings);
    }

    /**
     * Null means the result code was OK, so callers test for null instead of inspecting the
     * result.
     */
    public static String playerBlockedMessage(ServerPlayer player, AdminSettings settings) {
        var result = checkAccess(player, settings);
        return result.code() == MarketErrorCode.OK ? null : result.userMessage();
    }
}
