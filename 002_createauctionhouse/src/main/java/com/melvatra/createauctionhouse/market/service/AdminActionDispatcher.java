/*
 * Routes each admin-panel action to the handler for its area, after checking that the player may
 * use the admin panel. The constructor builds one AdminHandlerSupport and shares it with most
 * handlers. dispatch changes per-player selections in runtime maps keyed by the player's UUID, or
 * world state through the handlers. Most branches fall through to a common tail that marks the
 * runtime dirty and reports "Applied <TYPE>". Some branches return their own result, with their
 * own dirty marking where they need it. Denied permission and UNSUPPORTED return failures.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import net.minecraft.server.level.ServerPlayer;

/**
 * Package-private. Each field holds a handler built once per dispatcher and reused for every
 * action.
 */
final class AdminActionDispatcher {
    private final MarketRuntime runtime;
    private final AdminFormParser formParser;
    private final AdminHandlerSupport support;
    private final AdminFeatureActionHandler feature;
    private final AdminAuctionSettingsActionHandler auctionSettings;
    private final AdminOrderSettingsActionHandler orderSettings;
    private final AdminShopActionHandler shop;
    private final AdminSellActionHandler sell;
    private final AdminExchangeActionHandler exchange;
    private final AdminPlayerActionHandler playerActions;
    private final AdminMaintenanceActionHandler maintenance;
    private final AdminDraftUpdateHandler draftUpdates;

    AdminActionDispatcher(MarketRuntime runtime) {
        this.runtime = runtime;
        this.support = new AdminHandlerSupport(runtime);
        // The parser gets support's validateOrThrow as a callback, so support must be assigned
        // before this line.
        this.formParser = new AdminFormParser(runtime, support::validateOrThrow);
        this.feature = new AdminFeatureActionHandler(runtime);
        this.auctionSettings = new AdminAuctionSettingsActionHandler(runtime, support);
        this.orderSettings = new AdminOrderSettingsActionHandler(runtime, support);
        this.shop = new AdminShopActionHandler(runtime, support);
        this.sell = new AdminSellActionHandler(runtime, support);
        this.exchange = new AdminExchangeActionHandler(runtime, support);
        this.playerActions = new AdminPlayerActionHandler(runtime, support);
        this.maintenance = new AdminMaintenanceActionHandler(runtime, support);
        this.draftUpdates = new AdminDraftUpdateHandler(runtime);
    }

    /**
     * Nothing here catches exceptions, so anything a handler throws leaves this method before
     * markDirty. In plain branches, any value a handler returns is not used.
     */
    MarketResult dispatch(ServerPlayer player, AdminAction action) {
        // The check runs before any state is touched, including the default tab seeding below.
        if (!runtime.permissionService.canAccessAdmin(player)) {
            return MarketResult.fail(MarketErrorCode.PERMISSION_DENIED, "Permission denied");
        }
        // Seeds "General" only when the player has no tab yet, so an existing selection survives
        // every action.
        runtime.selectedAdminTab.putIfAbsent(player.getUUID(), "General");
        switch (action.type()) {
            // targetId is stored as given, without being checked against known tabs.
            case SELECT_TAB -> runtime.selectedAdminTab.put(player.getUUID(), action.targetId());
            case APPLY_GENERAL_FORM -> formParser.applyGeneralForm(action.data());
            case APPLY_DAILY_REWARD_SETTINGS -> formParser.applyDailyRewardSettings(action.data());
            case RESET_DAILY_REWARD_CLAIMS -> runtime.dailyRewardService.resetAllClaims(runtime.dailyRewardPendingReveal, runtime.dailyRewardTodayReveal);
            case APPLY_RANKING_SETTINGS -> formParser.applyRankingSettings(action.data());
            case APPLY_AUCTION_FORM -> formParser.applyAuctionForm(action.data());
            case APPLY_ORDER_FORM -> formParser.applyOrderForm(action.data());
            case APPLY_SHOP_EDITOR -> formParser.applyShopEditor(player, action.data());
            case APPLY_SELL_EDITOR -> formParser.applySellEditor(player, action.data());
            case APPLY_EXCHANGE_EDITOR -> formParser.applyExchangeEditor(player, action.data());
            case APPLY_EXCHANGE_GLOBAL_SETTINGS -> formParser.applyExchangeGlobalSettings(action.data());
            case TOGGLE_FEATURE -> feature.toggleFeature(action.targetId());
            case ADJUST_GENERAL_LONG -> feature.adjustGeneralLong(action.targetId(), action.longValue());
            case ADJUST_GENERAL_INT -> feature.adjustGeneralInt(action.targetId(), action.longValue());
            case TOGGLE_AUCTION_SETTING -> auctionSettings.toggleAuctionSetting(action.targetId());
            case ADJUST_AUCTION_LONG -> auctionSettings.adjustAuctionLong(action.targetId(), action.longValue());
            case ADJUST_AUCTION_INT -> auctionSettings.adjustAuctionInt(action.targetId(), action.longValue());
            case TOGGLE_ORDER_SETTING -> orderSettings.toggleOrderSetting(action.targetId());
            case ADJUST_ORDER_LONG -> orderSettings.adjustOrderLong(action.targetId(), action.longValue());
            case ADJUST_ORDER_INT -> orderSettings.adjustOrderInt(action.targetId(), action.longValue());
            case SHOP_ADD_HELD -> shop.addShopFromHeld(player);
            case SHOP_ADD_TEST -> shop.addShopTest();
            // SHOP_SELECT, SELL_SELECT and the grouped selects below all write the same
            // selectedTarget map. Each player therefore has one selection shared across editors.
            case SHOP_SELECT -> runtime.selectedTarget.put(player.getUUID(), action.targetId());
            case SHOP_TOGGLE_ENABLED -> shop.toggleShopItem(action.targetId());
            case SHOP_ADJUST_PRICE -> shop.adjustShopPrice(action.targetId(), action.longValue());
            // Removes straight from the state map. An id that is not present leaves the map
            // unchanged and still reports success.
            case SHOP_REMOVE -> runtime.state.serverShopItems().remove(action.targetId());
            case SELL_ADD_HELD -> sell.addSellFromHeld(player);
            case SELL_ADD_TEST -> sell.addSellTest();
            case SELL_SELECT -> runtime.selectedTarget.put(player.getUUID(), action.targetId());
            case SELL_TOGGLE_ENABLED -> sell.toggleSellItem(action.targetId());
            case SELL_ADJUST_PAYOUT -> sell.adjustSellPayout(action.targetId(), action.longValue());
            case SELL_REMOVE -> runtime.state.serverSellItems().remove(action.targetId());
            // All four types only record the selection. PLAYER_SELECT also refreshes that player's
            // balance so the panel shows a current figure.
            case ROLE_SELECT, PROGRESSION_SELECT_NODE, EXCHANGE_SELECT_ITEM, PLAYER_SELECT -> {
                runtime.selectedTarget.put(player.getUUID(), action.targetId());
                if (action.type() == AdminActionType.PLAYER_SELECT) {
                    playerActions.refreshPlayerBalance(action.targetId());
                }
            }
            case EXCHANGE_ADJUST_PRICE -> exchange.adjustExchangePrice(action.targetId(), action.longValue());
            case EXCHANGE_RESET_QUANTITY -> exchange.resetExchangeQuantity(action.targetId());
            case EXCHANGE_RESET_ALL_QUANTITY -> exchange.resetAllExchangeQuantities();
            // This branch returns early, past the common tail, so it marks the runtime dirty
            // itself. The same holds for the other early-return branches.
            case EXCHANGE_RESET_ALL_METRICS -> {
                exchange.resetAllExchangeMetrics();
                runtime.markDirty();
                return MarketResult.ok("Cleared all exchange metrics: stock, 24h volumes, snapshots, OHLCV candles, synthetic counters, and deferred participation");
            }
            case EXCHANGE_RESET_ITEM_METRICS -> {
                exchange.resetExchangeMetrics(action.targetId());
                runtime.markDirty();
                return MarketResult.ok("Cleared exchange metrics for " + action.targetId());
            }
            // The amount is clamped to at least 1: a longValue of 0 or -5 becomes 1, while 30
            // stays 30.
            case EXCHANGE_SIMULATE_SUPPLY -> {
                var r = exchange.simulateSupply(action.targetId(), Math.max(1, action.longValue()));
                runtime.markDirty();
                return r;
            }
            case EXCHANGE_SIMULATE_DEMAND -> {
                var r = exchange.simulateDemand(action.targetId(), Math.max(1, action.longValue()));
                runtime.markDirty();
                return r;
            }
            case EXCHANGE_RUN_SYNTHESIS -> {
                var batch = exchange.runSynthesisNow();
                runtime.markDirty();
                // This switch expression has no default, so it must name every constant
                // runSynthesisNow can return.
                String msg = switch (batch) {
                    case APPLIED -> "Synthetic model tick applied (stock updated where enabled)";
                    case SYNTHESIS_OFF -> "Demand/supply synthesis are Off in saved settings — use Apply tuning first";
                    case NO_ITEMS_UPDATED -> "No enabled exchange items were updated (check synthesis modes)";
                };
                return MarketResult.ok(msg);
            }
            case EXCHANGE_ADJUST_STOCK -> exchange.adjustExchangeStock(action.targetId(), action.longValue());
            case EXCHANGE_RESET_SNAPSHOTS -> exchange.resetExchangeSnapshots(action.targetId());
            case DYNAMIC_TOGGLE -> exchange.toggleDynamic(action.targetId());
            case DYNAMIC_ADJUST -> exchange.adjustDynamic(action.targetId(), action.longValue());
            case PLAYER_CLEAR_LISTINGS -> playerActions.clearPlayerListings(player, action.targetId());
            case PLAYER_CLEAR_ORDERS -> playerActions.clearPlayerOrders(player, action.targetId());
            case PLAYER_CLEAR_MAILBOX -> playerActions.clearPlayerMailbox(action.targetId());
            // Builds the plural from the count: 1 gives "entry", while 0 or 3 give "entries".
            case CLEAR_ALL_MAILBOXES -> {
                int cleared = playerActions.clearAllPendingMailboxes();
                runtime.markDirty();
                return MarketResult.ok("Cleared " + cleared + " pending mailbox entr" + (cleared == 1 ? "y" : "ies"));
            }
            // Compensation and deduction are clamped to at least 1. A wallet set below is clamped
            // to at least 0, so -50 sets the wallet to 0.
            case PLAYER_COMPENSATE -> playerActions.compensatePlayer(action.targetId(), Math.max(1, action.longValue()));
            case PLAYER_DEDUCT -> playerActions.deductPlayer(action.targetId(), Math.max(1, action.longValue()));
            case PLAYER_REFRESH_BALANCE -> playerActions.refreshPlayerBalance(action.targetId());
            case PLAYER_SET_WALLET -> playerActions.setPlayerWallet(action.targetId(), Math.max(0, action.longValue()));
            case PLAYER_RESET_EXCHANGE_BANK -> playerActions.resetExchangeBank(action.targetId());
            case LEDGER_CLEAR -> maintenance.clearLedger();
            case VALIDATE -> maintenance.validate();
            case SAVE -> maintenance.save();
            case RELOAD -> maintenance.reload();
            case REBUILD_INDEXES -> maintenance.rebuildIndexes();
            case CLEAR_BROKEN_ENTRIES -> maintenance.clearBrokenEntries();
            case APPEND_EXCHANGE_SNAPSHOT -> exchange.appendExchangeSnapshot(action.targetId());
            case APPLY_CENTRAL_EXCHANGE_SETTINGS -> exchange.applyCentralExchangeSettings(action.data());
            case RESET_PTR -> exchange.resetPtr();
            case RESET_EXCHANGE_CANDLES -> exchange.resetExchangeCandles(action.targetId());
            case RESET_COMPANY_STOCK_HISTORY -> exchange.resetCompanyStockHistory();
            case COMPANY_SYNC_FROM_TEAMS -> exchange.syncCompaniesFromTeams();
            // If the data carries a "playerAdminOp" key, the action goes to the player handler;
            // otherwise it is a view-draft update. Either way this branch returns the handler's
            // result without marking dirty itself. AdminDraftUpdateHandler.update marks it on its
            // own path.
            case PLAYER_UPDATE_DRAFT -> {
                    if (action.data().contains("playerAdminOp")) {
                        return playerActions.handleAdminPlayerOp(action);
                    }
                    return draftUpdates.update(player, action);
                }
            // A null or blank action value is reported as "unknown". The failure returns without
            // marking the runtime dirty.
            case UNSUPPORTED -> {
                String real = (action.value() == null || action.value().isBlank()) ? "unknown" : action.value();
                return MarketResult.fail(
                    MarketErrorCode.INTERNAL_ERROR,
                    "Server mod is missing action " + real + ". Update create_auction_house on the server."
                );
            }
        }
        // Common tail for every branch that did not return above. The success message uses the
        // enum constant name.
        runtime.markDirty();
        return MarketResult.ok("Applied " + action.type().name());
    }

}
