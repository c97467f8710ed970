/*
 * Decides from a permission requirement string whether a player may use a server market entry, and
 * reports the answer as a MarketResult or a boolean.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import net.minecraft.server.level.ServerPlayer;

final class ServerMarketAccess {
	private ServerMarketAccess() {
	}

	/**
	 * True only when checkPermission returns OK, so an unparsable requirement counts as no access.
	 */
	static boolean canAccess(ServerPlayer player, String permissionRequirement) {
		return checkPermission(player, permissionRequirement).code() == MarketErrorCode.OK;
	}

	static MarketResult checkPermission(ServerPlayer player, String permissionRequirement) {
		if (permissionRequirement == null || permissionRequirement.isBlank()) {
			return MarketResult.ok("Access granted");
		}
		// The text after the three-character prefix is parsed as an operator level. "op:2" passes
		// only if hasPermissions(2) holds, while "op:x" yields CONFIG_INVALID.
		if (permissionRequirement.startsWith("op:")) {
			try {
				int level = Integer.parseInt(permissionRequirement.substring(3));
				if (!player.hasPermissions(level)) {
					return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Required permission: " + permissionRequirement);
				}
			} catch (NumberFormatException ex) {
				return MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Invalid permission requirement");
			}
		}
		// Requirements other than "op:<level>" are not checked here and grant access.
		return MarketResult.ok("Access granted");
	}
}
