/*
 * Pushes market state snapshots to player and admin UIs as MarketStatePayload packets. The fan-out
 * methods walk the online player list and keep only players whose recorded UI session and selected
 * tab match. For each match they either send a silent refresh or, when the dimension policy
 * returns a message, close that player's UI. The single-player senders build the tag with
 * rt.buildPlayerTag or rt.buildAdminTag and add flags: open_ui, silent_sync, or a notification
 * code with a per-player sequence number. installMailboxSync hooks the same silent refresh into
 * mailbox changes.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.net.MarketStatePayload;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Outbound snapshot sync to player and/or admin UIs.
 */
final class MarketSyncService {

    /**
     * Same filter as syncAllMarketViewerSessions, except that the player identified by actorId is
     * skipped, so only other viewers get the silent refresh.
     */
    void syncOtherMarketViewers(MarketManager.Runtime rt, UUID actorId) {
        for (ServerPlayer other : rt.ctx.server.getPlayerList().getPlayers()) {
            if (other.getUUID().equals(actorId)) {
                continue;
            }
            if (rt.ctx.uiSession(other.getUUID()) != MarketUiSession.PLAYER) {
                continue;
            }
            // A player with no recorded tab falls back to "", which isSharedMarketTab rejects, so
            // that player is not synced.
            String tab = rt.ctx.selectedPlayerTab.getOrDefault(other.getUUID(), "");
            if (!MarketTabs.isSharedMarketTab(tab)) {
                continue;
            }
            // A non-null message means this player may not use the market here, so the UI is
            // closed instead of refreshed.
            String blocked = MarketDimensionPolicy.playerBlockedMessage(other, rt.ctx.state.adminSettings());
            if (blocked != null) {
                sendPlayerAccessDenied(rt, other, blocked);
                continue;
            }
            sendPlayerSilent(rt, other, "");
        }
    }

    /**
     * Refreshes every player session showing a shared market tab; unlike syncOtherMarketViewers,
     * it excludes no one.
     */
    void syncAllMarketViewerSessions(MarketManager.Runtime rt) {
        for (ServerPlayer player : rt.ctx.server.getPlayerList().getPlayers()) {
            if (rt.ctx.uiSession(player.getUUID()) != MarketUiSession.PLAYER) {
                continue;
            }
            String tab = rt.ctx.selectedPlayerTab.getOrDefault(player.getUUID(), "");
            if (!MarketTabs.isSharedMarketTab(tab)) {
                continue;
            }
            String blocked = MarketDimensionPolicy.playerBlockedMessage(player, rt.ctx.state.adminSettings());
            if (blocked != null) {
                sendPlayerAccessDenied(rt, player, blocked);
                continue;
            }
            sendPlayerSilent(rt, player, "");
        }
    }

    /**
     * When openUi is true, the PLAYER session is recorded before sending, so this player is picked
     * up by later fan-out syncs and by the mailbox listener.
     */
    void sendPlayerState(MarketManager.Runtime rt, ServerPlayer player, String message, boolean openUi) {
        if (openUi) {
            rt.ctx.setUiSession(player.getUUID(), MarketUiSession.PLAYER);
        }
        CompoundTag tag = rt.buildPlayerTag(player, message);
        if (openUi) {
            // The open flag is carried both inside the tag and as the payload's boolean.
            tag.putBoolean("open_ui", true);
        }
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, openUi));
    }

    void sendPlayerSilent(MarketManager.Runtime rt, ServerPlayer player, String message) {
        CompoundTag tag = rt.buildPlayerTag(player, message);
        // Marks the snapshot as a background refresh; no session change and no notification
        // sequence is consumed.
        tag.putBoolean("silent_sync", true);
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, false));
    }

    void sendPlayerResultState(MarketManager.Runtime rt, ServerPlayer player, MarketResult result) {
        CompoundTag tag = rt.buildPlayerTag(player, result.userMessage());
        tag.putString("notification_code", result.code().name());
        // Each result send takes a fresh sequence value from ctx for this player, so two results
        // with the same code still carry different numbers.
        tag.putLong("notification_seq", rt.ctx.nextNotificationSeq(player.getUUID()));
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, false));
    }

    void sendAdminState(MarketManager.Runtime rt, ServerPlayer player, String message, boolean openUi) {
        if (openUi) {
            // Mirrors sendPlayerState but records an ADMIN session and builds the admin tag.
            rt.ctx.setUiSession(player.getUUID(), MarketUiSession.ADMIN);
        }
        CompoundTag tag = rt.buildAdminTag(player, message);
        if (openUi) {
            tag.putBoolean("open_ui", true);
        }
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, openUi));
    }

    void sendAdminSilent(MarketManager.Runtime rt, ServerPlayer player, String message) {
        CompoundTag tag = rt.buildAdminTag(player, message);
        tag.putBoolean("silent_sync", true);
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, false));
    }

    void syncCentralExchangeViewers(MarketManager.Runtime rt) {
        for (ServerPlayer player : rt.ctx.server.getPlayerList().getPlayers()) {
            // An admin session is refreshed only when its admin tab is "Central Exchange", and it
            // gets no dimension check; the continue keeps admin sessions out of the player checks
            // below.
            if (rt.ctx.uiSession(player.getUUID()) == MarketUiSession.ADMIN) {
                String tab = rt.ctx.selectedAdminTab.getOrDefault(player.getUUID(), "");
                if ("Central Exchange".equals(tab)) {
                    sendAdminSilent(rt, player, "");
                }
                continue;
            }
            if (rt.ctx.uiSession(player.getUUID()) != MarketUiSession.PLAYER) {
                continue;
            }
            String tab = rt.ctx.selectedPlayerTab.getOrDefault(player.getUUID(), "");
            // Players match on either "Exchange" or "Central Exchange".
            if (!MarketTabs.isCentralExchangeTab(tab)) {
                continue;
            }
            String blocked = MarketDimensionPolicy.playerBlockedMessage(player, rt.ctx.state.adminSettings());
            if (blocked != null) {
                sendPlayerAccessDenied(rt, player, blocked);
                continue;
            }
            sendPlayerSilent(rt, player, "");
        }
    }

    void sendAdminResultState(MarketManager.Runtime rt, ServerPlayer player, MarketResult result) {
        CompoundTag tag = rt.buildAdminTag(player, result.userMessage());
        tag.putString("notification_code", result.code().name());
        tag.putLong("notification_seq", rt.ctx.nextNotificationSeq(player.getUUID()));
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, false));
    }

    void sendPlayerAccessDenied(MarketManager.Runtime rt, ServerPlayer player, String message) {
        // The session is cleared first, so the player drops out of every later fan-out sync and
        // mailbox refresh until a UI is opened again.
        rt.ctx.clearUiSession(player.getUUID());
        // The denial appears both as a chat message and in the closing payload.
        player.sendSystemMessage(Component.literal(message));
        CompoundTag tag = accessDeniedTag(rt, player, message);
        PacketDistributor.sendToPlayer(player, new MarketStatePayload(tag, false));
    }

    void installMailboxSync(MarketManager.Runtime rt) {
        rt.ctx.setMailboxChangeListener(playerId -> {
            // The listener gets only a player id; players without an open PLAYER session are
            // ignored.
            if (rt.ctx.uiSession(playerId) != MarketUiSession.PLAYER) {
                return;
            }
            // The lookup returns null for a player who is not online, and then nothing is sent.
            ServerPlayer player = rt.ctx.server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                sendPlayerSilent(rt, player, "");
            }
        });
    }

    /**
     * Built from scratch rather than from buildPlayerTag, so it carries no market data, only the
     * close flags, the message, a FEATURE_DISABLED code and a new sequence number.
     */
    private static CompoundTag accessDeniedTag(MarketManager.Runtime rt, ServerPlayer player, String message) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("admin", false);
        tag.putBoolean("access_denied", true);
        tag.putBoolean("close_ui", true);
        tag.putString("title", "Auction House");
        tag.putString("message", message);
        tag.putString("notification_code", MarketErrorCode.FEATURE_DISABLED.name());
        tag.putLong("notification_seq", rt.ctx.nextNotificationSeq(player.getUUID()));
        return tag;
    }
}
