/*
 * Balance, withdrawal and deposit of a player's currency by UUID; available reports whether the
 * backing system can be used.
 */
package com.melvatra.createauctionhouse.market.platform;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public interface SpurAdapter {
    boolean available();

    long balance(MinecraftServer server, UUID playerId);

    boolean withdraw(MinecraftServer server, UUID playerId, long amount, String reason);

    boolean deposit(MinecraftServer server, UUID playerId, long amount, String reason);
}
