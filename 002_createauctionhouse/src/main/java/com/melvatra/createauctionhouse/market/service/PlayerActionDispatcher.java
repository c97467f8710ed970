/*
 * Routes each player market action to its handler and returns the outcome as a MarketResult.
 * Selection actions only record the chosen tab or target per player in the runtime's maps. Trading
 * actions go either to the listing, order, exchange and mailbox helpers built once in the
 * constructor, or straight to runtime services. Before any action, a player with no stored tab
 * gets a default one, chosen partly by whether they have pending mail. A MarketException with
 * FEATURE_DISABLED becomes a failed result, and any other MarketException is rethrown.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class PlayerActionDispatcher {
    private final MarketRuntime runtime;
    private final PlayerDraftUpdateHandler draftUpdates;
    private final PlayerListingActions listingActions;
    private final PlayerOrderActions orderActions;
    private final PlayerExchangeTradeActions exchangeTradeActions;
    private final PlayerMailboxActions mailboxActions;

    PlayerActionDispatcher(MarketRuntime runtime) {
        this.runtime = runtime;
        // One form parser is shared by the listing and order helpers.
        PlayerFormParser formParser = new PlayerFormParser();
        this.draftUpdates = new PlayerDraftUpdateHandler(runtime);
        this.listingActions = new PlayerListingActions(runtime, formParser);
        this.orderActions = new PlayerOrderActions(runtime, formParser);
        this.exchangeTradeActions = new PlayerExchangeTradeActions(runtime);
        this.mailboxActions = new PlayerMailboxActions(runtime);
    }

    MarketResult dispatch(ServerPlayer player, AdminAction action) {
        // putIfAbsent keeps an existing choice. The default depends on feature and admin settings
        // and on pending mailbox entries, and its arguments are still evaluated on every call.
        runtime.selectedPlayerTab.putIfAbsent(player.getUUID(), runtime.tabStateBuilder.defaultPlayerTab(runtime.state.featureSettings(), runtime.state.adminSettings(), runtime.mailboxService.pendingCount(player.getUUID()) > 0));
        try {
            return switch (action.type()) {
                // Tab and target are separate maps. Every select action below writes the same
                // per-player target slot, so picking an order replaces a previously picked
                // listing.
                case SELECT_TAB, PLAYER_SELECT_TAB -> { runtime.selectedPlayerTab.put(player.getUUID(), action.targetId()); yield MarketResult.ok("Tab selected"); }
                case PLAYER_UPDATE_DRAFT -> draftUpdates.update(player, action);
                case PLAYER_LISTING_SELECT -> { runtime.selectedPlayerTarget.put(player.getUUID(), action.targetId()); yield MarketResult.ok("Listing selected"); }
                case PLAYER_LISTING_BUY -> listingActions.buyListing(player, action);
                case PLAYER_LISTING_CREATE -> listingActions.createListing(player, action);
                case PLAYER_LISTING_CANCEL -> listingActions.cancelListing(player, action);
                case PLAYER_ORDER_SELECT -> { runtime.selectedPlayerTarget.put(player.getUUID(), action.targetId()); yield MarketResult.ok("Order selected"); }
                case PLAYER_ORDER_FILL -> orderActions.fillOrder(player, action);
                case PLAYER_ORDER_CREATE -> orderActions.createOrder(player, action);
                case PLAYER_ORDER_CANCEL -> orderActions.cancelOrder(player, action);
                case PLAYER_EXCHANGE_SELECT -> { runtime.selectedPlayerTarget.put(player.getUUID(), action.targetId()); yield MarketResult.ok("Exchange item selected"); }
                case PLAYER_EXCHANGE_SUPPLY -> exchangeTradeActions.supplyExchange(player, action);
                case PLAYER_EXCHANGE_DEMAND -> exchangeTradeActions.demandExchange(player, action);
                case PLAYER_EXCHANGE_LINK_NODE -> runtime.exchangePlayerContractService.beginLink(player);
                case PLAYER_EXCHANGE_NODE_SELECT -> runtime.exchangePlayerContractService.selectNode(player, action.targetId());
                case PLAYER_EXCHANGE_SCHEDULE_ADD -> runtime.exchangePlayerContractService.addSchedule(player);
                // The index from longValue is clamped at zero before the int cast, so a negative
                // index becomes 0.
                case PLAYER_EXCHANGE_SCHEDULE_REMOVE -> runtime.exchangePlayerContractService.removeSchedule(player, (int) Math.max(0, action.longValue()));
                case PLAYER_EXCHANGE_SCHEDULE_TOGGLE -> runtime.exchangePlayerContractService.toggleSchedule(player, (int) Math.max(0, action.longValue()));
                case PLAYER_EXCHANGE_CONTRACT_BIND -> {
                    // The draft carried by the action is applied first so that bindContract works
                    // from the values just sent.
                    PlayerActionSupport.applyContractDraftFromBind(runtime, player, action);
                    yield runtime.exchangeNodeContractService().bindContract(player);
                }
                case PLAYER_EXCHANGE_CONTRACT_HALT -> runtime.exchangeNodeContractService().haltContract(player);
                case PLAYER_EXCHANGE_CONTRACT_DELETE -> runtime.exchangeNodeContractService().deleteContract(player);
                case PLAYER_EXCHANGE_FUNNEL_TOGGLE -> {
                    // A null target is treated as blank. The literal unlink_node unlinks the
                    // selected node and any other non-blank target is a port to toggle. A blank
                    // target toggles the funnel using value as a boolean, where anything but true
                    // in any case means false.
                    String port = action.targetId() == null ? "" : action.targetId().trim();
                    yield "unlink_node".equals(port) ? runtime.exchangePlayerContractService.unlinkSelectedNode(player) : (!port.isBlank() ? runtime.exchangePlayerContractService.togglePort(player, port) : runtime.exchangePlayerContractService.toggleFunnel(player, Boolean.parseBoolean(action.value())));
                }
                case PLAYER_SHOP_SELECT, PLAYER_SELL_SELECT, PLAYER_MAILBOX_SELECT -> { runtime.selectedPlayerTarget.put(player.getUUID(), action.targetId()); yield MarketResult.ok("Selected"); }
                // A quantity below 1 is raised to 1.
                case PLAYER_SHOP_BUY -> runtime.serverShopService.buy(player, action.targetId(), Math.max(1, action.longValue()), null);
                case PLAYER_SELL_EXECUTE -> {
                    long quantity = action.longValue();
                    // A negative quantity or "max" sells every matching item in the inventory
                    if (quantity < 0 || "max".equalsIgnoreCase(action.value())) {
                        ServerSellItem item = runtime.serverSellRepository.findById(action.targetId()).orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Sell item not found"));
                        quantity = runtime.inventoryService.countItem(player, item.itemKey());
                    }
                    // If the player holds none of the item, the count is 0 and the sell is still
                    // asked for 1.
                    yield runtime.serverSellService.sell(player, action.targetId(), Math.max(1, quantity), null);
                }
                // Returns success without changing anything.
                case PLAYER_ROLE_SELECT_ACTION -> MarketResult.ok("Roles removed");
                case PLAYER_MAILBOX_CLAIM -> runtime.mailboxService.claim(player, PlayerActionSupport.mailboxEntryId(action));
                case PLAYER_MAILBOX_CLAIM_ALL -> mailboxActions.claimAll(player);
                case PLAYER_CLEAR_HISTORY -> {
                    UUID playerId = player.getUUID();
                    // Removes the ledger entries that are the player's alone. An entry shared with
                    // another player stays for that player and is only hidden from this one's
                    // history by the time of the clear.
                    runtime.state.ledger().entrySet().removeIf(entry -> {
                        UUID primary = entry.getValue().primaryPlayerId();
                        UUID secondary = entry.getValue().secondaryPlayerId();
                        // For example, an entry with this player as primary and no secondary is
                        // removed, while one with this player as primary and another player as
                        // secondary is kept.
                        return (playerId.equals(primary) || playerId.equals(secondary))
                            && (primary == null || playerId.equals(primary)) && (secondary == null || playerId.equals(secondary));
                    });
                    // The clear time is keyed by the UUID string and replaces any earlier one.
                    // markDirty then flags the removals and the new time for saving.
                    runtime.state.historyClearedAt().put(playerId.toString(), System.currentTimeMillis());
                    runtime.markDirty();
                    yield MarketResult.ok("History cleared");
                }
                case PLAYER_DAILY_REWARD_CLAIM -> {
                    // The cell comes from the action's data under cell when present, otherwise
                    // from longValue narrowed to int.
                    int cell = action.data().contains("cell") ? action.data().getInt("cell") : (int) action.longValue();
                    MarketResult result = runtime.dailyRewardService.claim(player, cell, runtime.dailyRewardPendingReveal, runtime.dailyRewardTodayReveal);
                    // State is marked dirty whatever the claim's outcome.
                    runtime.markDirty();
                    yield result;
                }
                default -> MarketResult.fail(MarketErrorCode.CONFIG_INVALID, "Action not available");
            };
        } catch (MarketException ex) {
            // Only a disabled feature turns into a failed result. Every other market error, such
            // as a missing sell item, propagates to the caller.
            if (ex.code() == MarketErrorCode.FEATURE_DISABLED) return MarketResult.fail(ex.code(), ex.getMessage());
            throw ex;
        }
    }
}
