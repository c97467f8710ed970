/*
 * Grants admin access when the player holds the permission level stored in the world's admin
 * settings.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.repository.MarketWorldState;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionService {
    private final MarketWorldState state;
    public PermissionService(MarketWorldState state) { this.state = state; }
    public boolean canAccessAdmin(ServerPlayer player) { return player.hasPermissions(state.adminSettings().adminPermissionLevel()); }
}
