/*
 * Records one player's exchange view choices from an admin action's data: subview, chart
 * timeframe, chart display mode and chart item. Each key is optional and handled on its own, so
 * keys that are absent leave earlier choices in place.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview;

import net.minecraft.server.level.ServerPlayer;

final class AdminDraftUpdateHandler {
    private final MarketRuntime runtime;

    AdminDraftUpdateHandler(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    MarketResult update(ServerPlayer player, AdminAction action) {
        // With empty data nothing is recorded, but the runtime is still marked dirty and "Draft
        // updated" is returned.
        if (!action.data().isEmpty()) {
            if (action.data().contains("exchangeSubview")) {
                // The raw value passes through ExchangeSubview.normalizeAdmin before it is stored.
                runtime.exchangeSubview.put(player.getUUID(), ExchangeSubview.normalizeAdmin(action.data().getString("exchangeSubview")));
            }
            if (action.data().contains("exchangeChartTimeframe")) {
                String tf = action.data().getString("exchangeChartTimeframe");
                // A null or blank timeframe is ignored, keeping the previous choice. Timeframe and
                // display mode go into world state, while subview and chart item go into runtime
                // maps.
                if (tf != null && !tf.isBlank()) {
                    runtime.state.exchangeChartTimeframes().put(player.getUUID(), tf);
                }
            }
            if (action.data().contains("exchangeChartDisplayMode")) {
                String mode = action.data().getString("exchangeChartDisplayMode");
                if (mode != null && !mode.isBlank()) {
                    runtime.state.exchangeChartDisplayModes().put(player.getUUID(), mode);
                }
            }
            if (action.data().contains("exchangeChartItem")) {
                String item = action.data().getString("exchangeChartItem");
                // A null item is stored as an empty string, clearing the chart item.
                // selectedTarget changes only for a non-blank item, so clearing the chart keeps
                // the current selection.
                runtime.exchangeChartItem.put(player.getUUID(), item == null ? "" : item);
                if (item != null && !item.isBlank()) {
                    runtime.selectedTarget.put(player.getUUID(), item);
                }
            }
        }
        runtime.markDirty();
        return MarketResult.ok("Draft updated");
    }

}
