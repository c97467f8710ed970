/*
 * Runs one admin or player UI action through its dispatcher, marks state for saving and pushes
 * refreshed state to the viewers the action affects. Failures become a failed MarketResult sent to
 * the acting player, so no exception leaves either handler.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Dispatches admin and player UI actions and triggers viewer sync.
 */
final class MarketRuntimeActionBridge {
    private MarketRuntimeActionBridge() {
    }

    /**
     * markDirty and every sync run only after dispatch returns; a thrown exception skips straight
     * to the catch blocks.
     */
    static void handleAdmin(MarketManager.Runtime runtime, ServerPlayer player, AdminAction action) {
        try {
            MarketResult result = runtime.adminActionDispatcher.dispatch(player, action);
            runtime.ctx.markDirty();
            // A role change also refreshes the target player's own screen, if that player is
            // online.
            if (action.type() == AdminActionType.PLAYER_RESET_ROLE || action.type() == AdminActionType.PLAYER_SET_ROLE) {
                syncRoleChangeTargets(runtime, action.targetId());
            }
            if (action.category() == AdminActionCategory.CENTRAL_EXCHANGE) {
                runtime.syncService.syncCentralExchangeViewers(runtime);
            }
            // Selection actions get a silent refresh instead of a result message.
            if (action.type() == AdminActionType.EXCHANGE_SELECT_ITEM
                    || action.type() == AdminActionType.PLAYER_SELECT) {
                runtime.syncService.sendAdminSilent(runtime, player, "");
            } else {
                runtime.syncService.sendAdminResultState(runtime, player, result);
            }
        } catch (MarketException ex) {
            runtime.ctx.state.setLastErrorMessage(ex.getMessage());
            runtime.syncService.sendAdminResultState(runtime, player,
                    MarketResult.fail(ex.code(), ex.getMessage()));
        } catch (RuntimeException ex) {
            runtime.ctx.state.setLastErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            runtime.syncService.sendAdminResultState(runtime, player,
                    MarketResult.fail(MarketErrorCode.INTERNAL_ERROR, "Internal error"));
        }
    }

    static void handlePlayer(MarketManager.Runtime runtime, ServerPlayer player, AdminAction action) {
        try {
            MarketResult result = runtime.playerActionDispatcher.dispatch(player, action);
            runtime.ctx.markDirty();
            // Exchange actions refresh every exchange viewer; other actions refresh the other
            // market viewers, given the acting player's UUID.
            if (action.category() == AdminActionCategory.CENTRAL_EXCHANGE) {
                runtime.syncService.syncCentralExchangeViewers(runtime);
            } else {
                runtime.syncService.syncOtherMarketViewers(runtime, player.getUUID());
            }
            if (action.type() == AdminActionType.PLAYER_UPDATE_DRAFT) {
                runtime.syncService.sendPlayerSilent(runtime, player, "");
            } else {
                runtime.syncService.sendPlayerResultState(runtime, player, result);
            }
        } catch (MarketException ex) {
            runtime.syncService.sendPlayerResultState(runtime, player,
                    MarketResult.fail(ex.code(), ex.getMessage()));
        } catch (RuntimeException ex) {
            runtime.syncService.sendPlayerResultState(runtime, player,
                    MarketResult.fail(MarketErrorCode.INTERNAL_ERROR, "Internal error"));
        }
    }

    private static void syncRoleChangeTargets(MarketManager.Runtime runtime, String playerId) {
        if (playerId == null || playerId.isBlank()) {
            return;
        }
        try {
            // A target id that is not a valid UUID throws IllegalArgumentException, which is
            // ignored, so a bad id only skips the refresh.
            UUID uuid = UUID.fromString(playerId);
            ServerPlayer target = runtime.ctx.server.getPlayerList().getPlayer(uuid);
            if (target != null) {
                runtime.syncService.sendPlayerSilent(runtime, target, "");
            }
        } catch (IllegalArgumentException ignored) {
        }
    }
}
