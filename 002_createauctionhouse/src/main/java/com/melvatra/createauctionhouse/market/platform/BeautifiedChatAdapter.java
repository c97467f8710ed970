/*
 * Detects once, at construction, whether the mod with id MOD_ID is loaded, and exposes that flag
 * through isLoaded.
 */
package com.melvatra.createauctionhouse.market.platform;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class BeautifiedChatAdapter {
    private static final String MOD_ID = "beautifiedchatserver";
    /**
     * Set once and fixed for the adapter's lifetime; a null ModList counts as not loaded.
     */
    private final boolean loaded;

    public BeautifiedChatAdapter() {
        ModList modList = ModList.get();
        this.loaded = modList != null && modList.isLoaded(MOD_ID);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void ensureRoleRanks(MinecraftServer server, Collection<?> roles) {
    }

    public void syncPlayerRole(ServerPlayer player, Object role) {
    }

    public void clearPlayerRank(ServerPlayer player) {
    }

    public void clearPlayerRank(MinecraftServer server, String playerName) {
    }

    public static String rankNameFor(Object role) {
        return "";
    }
}
