/*
 * Chooses a display name for a player id and keeps the names in stored market profiles current.
 * resolve tries the online player, a usable stored profile name, the server profile cache, any
 * non-blank stored name, and finally the first eight characters of the id. isUsableDisplayName
 * rejects blanks, names starting with Offline: in any letter case, and either form of the id text.
 * ensureProfile and rememberResolvedName write changes through playerProfileRepository.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.PlayerMarketProfile;
import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class PlayerNameResolver {
    private PlayerNameResolver() {
    }

    static String resolve(MarketRuntime ctx, UUID playerId) {
        if (playerId == null) {
            return "—";
        }
        ServerPlayer online = ctx.server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        PlayerMarketProfile profile = ctx.state.profiles().get(playerId);
        if (profile != null && isUsableDisplayName(profile.playerName(), playerId)) {
            return profile.playerName();
        }
        Optional<GameProfile> cached = ctx.server.getProfileCache().get(playerId);
        if (cached.isPresent()) {
            String cachedName = cached.get().getName();
            if (isUsableDisplayName(cachedName, playerId)) {
                return cachedName;
            }
        }
        if (profile != null && profile.playerName() != null && !profile.playerName().isBlank()) {
            return profile.playerName();
        }
        // This is the last resort: an id whose text begins 0a1b2c3d- yields 0a1b2c3d, the same
        // short form that isUsableDisplayName treats as unusable.
        return playerId.toString().substring(0, 8);
    }

    static void ensureProfile(MarketRuntime ctx, ServerPlayer player) {
        UUID playerId = player.getUUID();
        String name = player.getGameProfile().getName();
        PlayerMarketProfile existing = ctx.state.profiles().get(playerId);
        if (existing == null) {
            ctx.playerProfileRepository.save(PlayerMarketProfile.empty(playerId, name));
            return;
        }
        // Saves only when the online name differs, so an unchanged name causes no write.
        if (!name.equals(existing.playerName())) {
            ctx.playerProfileRepository.save(existing.withPlayerName(name));
        }
    }

    static void rememberResolvedName(MarketRuntime ctx, UUID playerId, String resolvedName) {
        if (!isUsableDisplayName(resolvedName, playerId)) {
            return;
        }
        PlayerMarketProfile existing = ctx.state.profiles().get(playerId);
        if (existing == null) {
            ctx.playerProfileRepository.save(PlayerMarketProfile.empty(playerId, resolvedName));
            return;
        }
        // A stored name is replaced only if it is itself unusable, so a good stored name is never
        // overwritten by a resolved one.
        if (!resolvedName.equals(existing.playerName()) && !isUsableDisplayName(existing.playerName(), playerId)) {
            ctx.playerProfileRepository.save(existing.withPlayerName(resolvedName));
        }
    }

    static boolean isUsableDisplayName(String name, UUID playerId) {
        if (name == null || name.isBlank()) {
            return false;
        }
        if (name.regionMatches(true, 0, "Offline:", 0, "Offline:".length())) {
            return false;
        }
        String idText = playerId.toString();
        String lower = name.toLowerCase(Locale.ROOT);
        // The comparison ignores case, so id text in uppercase is rejected too.
        return !lower.equals(idText.toLowerCase(Locale.ROOT)) && !lower.equals(idText.substring(0, 8).toLowerCase(Locale.ROOT));
    }
}
