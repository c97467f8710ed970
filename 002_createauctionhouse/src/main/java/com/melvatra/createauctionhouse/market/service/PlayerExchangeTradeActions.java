/*
 * Runs instant exchange trades for a player: supplyExchange sells through the auto exchange
 * service and demandExchange buys through it. Both settle the quantity from the action, optional
 * form data and the player's draft in the same way. After a successful trade they clear the draft
 * quantity; a successful buy also triggers automation delivery first.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketResult;

import net.minecraft.server.level.ServerPlayer;

/** Instant-exchange supply/demand actions. */
final class PlayerExchangeTradeActions {
    private final MarketRuntime runtime;

    PlayerExchangeTradeActions(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Quantity precedence: a positive action.longValue wins, else the draft's exchangeQuantity; a
     * form "exchangeQuantity" key then overrides both and is stored in the draft. Example:
     * longValue 0, draft 5, form "0" gives 0, which max raises to 1.
     */
    MarketResult supplyExchange(ServerPlayer player, AdminAction action) {
        long quantity = action.longValue() > 0 ? action.longValue() : runtime.draft(player.getUUID()).exchangeQuantity();
        if (!action.data().isEmpty() && action.data().contains("exchangeQuantity")) {
            // The current quantity is passed as parseLong's fallback value.
            quantity = Math.max(1, MarketNbtHelper.parseLong(action.data(), "exchangeQuantity", quantity));
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID()).withExchangeQuantity(quantity));
        }
        MarketResult result = runtime.autoExchangeService.sellToExchange(player, action.targetId(), quantity);
        // On success the draft quantity resets to 0 and the traded row is flagged for clearing; on
        // failure the draft keeps the typed quantity for a retry.
        if (result.code() == MarketErrorCode.OK) {
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID())
                    .withExchangeQuantity(0)
                    .withExchangeClearQtyRow(action.targetId()));
        }
        // Marks dirty whether or not the trade succeeded, since the draft may have changed.
        runtime.markDirty();
        return result;
    }

    /**
     * Resolves quantity exactly as supplyExchange does.
     */
    MarketResult demandExchange(ServerPlayer player, AdminAction action) {
        long quantity = action.longValue() > 0 ? action.longValue() : runtime.draft(player.getUUID()).exchangeQuantity();
        if (!action.data().isEmpty() && action.data().contains("exchangeQuantity")) {
            quantity = Math.max(1, MarketNbtHelper.parseLong(action.data(), "exchangeQuantity", quantity));
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID()).withExchangeQuantity(quantity));
        }
        MarketResult result = runtime.autoExchangeService.buyFromExchange(player, action.targetId(), quantity);
        if (result.code() == MarketErrorCode.OK) {
            // Runs only after a successful buy, with the resolved quantity, and before the draft
            // reset.
            ExchangeAutomationDeliveryService.afterSuccessfulDemand(runtime, player, action.targetId(), quantity);
            runtime.playerDrafts.put(player.getUUID(), runtime.draft(player.getUUID())
                    .withExchangeQuantity(0)
                    .withExchangeClearQtyRow(action.targetId()));
        }
        runtime.markDirty();
        return result;
    }
}
