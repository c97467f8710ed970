/*
 * Applies a player's UI edits to their market draft and to per-player view and contract settings
 * held in MarketRuntime. It accepts two input forms. When the action carries NBT data, every
 * recognised key in it is applied in one pass; when data is empty, targetId names a single field
 * whose value comes from longValue or the value string. Each with* call returns a new draft, and
 * the result is stored once at the end. Chart timeframe and display mode go into persisted state
 * and mark it dirty, while the other settings live only in runtime maps.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.ExchangeNodeScheduleEntry;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview;
import com.melvatra.createauctionhouse.market.ui.compose.LeaderboardSubview;

import net.minecraft.server.level.ServerPlayer;

final class PlayerDraftUpdateHandler {

    private final MarketRuntime runtime;

    PlayerDraftUpdateHandler(MarketRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Keeps the calendar offset between 24 months back and the current month, so -30 becomes -24
     * and 5 becomes 0.
     */
    private static int clampDailyCalendarMonthOffset(int offset) {
        return Math.max(-24, Math.min(0, offset));
    }

    MarketResult update(ServerPlayer player, AdminAction action) {
        // Edits start from the player's current draft; the result replaces it in playerDrafts at
        // the end.
        PlayerMarketDraft draft = runtime.draft(player.getUUID());
        if (!action.data().isEmpty()) {
            if (action.data().contains("quantity")) {
                // Each numeric field falls back to its current draft value when parsing fails,
                // then takes the lower bound; for example, quantity "0" becomes 1.
                draft = draft.withListingQuantity(Math.max(1L, MarketNbtHelper.parseLong(action.data(), "quantity", draft.listingQuantity())));
            }
            if (action.data().contains("unitPriceSpur")) {
                // Prices are parsed as spur amounts into mills, with at least 1 mill.
                draft = draft.withListingUnitPrice(Math.max(1L, MarketNbtHelper.parseSpurMills(action.data(), "unitPriceSpur", draft.listingUnitPriceSpur())));
            }
            if (action.data().contains("durationSeconds")) {
                // Listing and order durations are held to at least 60 seconds, so "10" becomes 60.
                draft = draft.withListingDuration(Math.max(60L, MarketNbtHelper.parseLong(action.data(), "durationSeconds", draft.listingDurationSeconds())));
            }
            if (action.data().contains("buyQuantity")) {
                draft = draft.withBuyQuantity(Math.max(1L, MarketNbtHelper.parseLong(action.data(), "buyQuantity", draft.buyQuantity())));
            }
            if (action.data().contains("listingSearch")) {
                draft = draft.withListingSearch(action.data().getString("listingSearch"));
            }
            if (action.data().contains("fillQuantity")) {
                draft = draft.withFillQuantity(Math.max(1L, MarketNbtHelper.parseLong(action.data(), "fillQuantity", draft.fillQuantity())));
            }
            if (action.data().contains("orderSearch")) {
                draft = draft.withOrderSearch(action.data().getString("orderSearch"));
            }
            if (action.data().contains("orderQuantity")) {
                draft = draft.withOrderQuantity(Math.max(1L, MarketNbtHelper.parseLong(action.data(), "orderQuantity", draft.orderQuantity())));
            }
            if (action.data().contains("unitOfferSpur")) {
                draft = draft.withOrderUnitOffer(Math.max(1L, MarketNbtHelper.parseSpurMills(action.data(), "unitOfferSpur", draft.orderUnitOfferSpur())));
            }
            if (action.data().contains("orderDurationSeconds")) {
                draft = draft.withOrderDuration(Math.max(60L, MarketNbtHelper.parseLong(action.data(), "orderDurationSeconds", draft.orderDurationSeconds())));
            }
            if (action.data().contains("itemId")) {
                // The item id is normalized before it is stored in the draft.
                draft = draft.withOrderItemId(MarketNbtHelper.normalizeItemId(action.data().getString("itemId")));
            }
            if (action.data().contains("orderOfferTotalPrice")) {
                draft = draft.withOrderOfferTotalPrice(action.data().getBoolean("orderOfferTotalPrice"));
            }
            if (action.data().contains("exchangeQuantity")) {
                // Exchange quantity alone may be 0, unlike the other quantities.
                draft = draft.withExchangeQuantity(Math.max(0L, MarketNbtHelper.parseLong(action.data(), "exchangeQuantity", draft.exchangeQuantity())));
            }
            if (action.data().contains("exchangeChartTimeframe")) {
                String tf = action.data().getString("exchangeChartTimeframe");
                // A blank timeframe leaves the stored one unchanged. markDirty is called only on a
                // real write, because this map is part of persisted state.
                if (tf != null && !tf.isBlank()) {
                    runtime.state.exchangeChartTimeframes().put(player.getUUID(), tf);
                    runtime.markDirty();
                }
            }
            if (action.data().contains("exchangeChartDisplayMode")) {
                String mode = action.data().getString("exchangeChartDisplayMode");
                if (mode != null && !mode.isBlank()) {
                    runtime.state.exchangeChartDisplayModes().put(player.getUUID(), mode);
                    runtime.markDirty();
                }
            }
            if (action.data().contains("exchangeSubview")) {
                // Subview names pass through normalize before they are stored.
                runtime.exchangeSubview.put(player.getUUID(), ExchangeSubview.normalize(action.data().getString("exchangeSubview")));
            }
            if (action.data().contains("leaderboardSubview")) {
                runtime.leaderboardSubview.put(player.getUUID(), LeaderboardSubview.normalize(action.data().getString("leaderboardSubview")));
            }
            if (action.data().contains("exchangeChartItem")) {
                String item = action.data().getString("exchangeChartItem");
                // The chart item is stored even when blank; only a non-blank item also becomes the
                // player's selected target.
                runtime.exchangeChartItem.put(player.getUUID(), item);
                if (item != null && !item.isBlank()) {
                    runtime.selectedPlayerTarget.put(player.getUUID(), item);
                }
            }
            if (action.data().contains("contractScheduleItem")) {
                runtime.contractScheduleItemId.put(player.getUUID(), action.data().getString("contractScheduleItem"));
            }
            if (action.data().contains("contractScheduleFunnel")) {
                // Parsing the funnel through the enum and storing its name keeps the stored text
                // in a single canonical form.
                runtime.contractScheduleFunnel.put(player.getUUID(), ExchangeNodeScheduleEntry.OutputFunnel.fromString(
                        action.data().getString("contractScheduleFunnel")).name());
            }
            if (action.data().contains("exchangeHistoryWeek")) {
                // The history week is held to 0..3, with 3 as the parse fallback, so 7 becomes 3
                // and -1 becomes 0.
                runtime.exchangeHistoryWeekIndex.put(player.getUUID(), Math.max(0, Math.min(3, (int)
                        MarketNbtHelper.parseLong(action.data(), "exchangeHistoryWeek", 3))));
            }
            if (action.data().contains("dailyCalendarMonthOffset")) {
                // The value is cast to int before clamping, so a very large long wraps before the
                // range check.
                int offset = (int) MarketNbtHelper.parseLong(action.data(), "dailyCalendarMonthOffset", 0);
                runtime.dailyCalendarMonthOffset.put(player.getUUID(), clampDailyCalendarMonthOffset(offset));
            }
            if (action.data().contains("contractDraftQty")) {
                runtime.contractDraftQty.put(player.getUUID(), Math.max(1L,
                        MarketNbtHelper.parseLong(action.data(), "contractDraftQty", 1L)));
            }
            if (action.data().contains("contractDraftTimeValue")) {
                // Time value is at least 1, with 5 as the parse fallback; unit and direction
                // strings are stored as given.
                runtime.contractDraftTimeValue.put(player.getUUID(), Math.max(1, (int)
                        MarketNbtHelper.parseLong(action.data(), "contractDraftTimeValue", 5)));
            }
            if (action.data().contains("contractDraftTimeUnit")) {
                runtime.contractDraftTimeUnit.put(player.getUUID(), action.data().getString("contractDraftTimeUnit"));
            }
            if (action.data().contains("contractDraftDirection")) {
                runtime.contractDraftDirection.put(player.getUUID(), action.data().getString("contractDraftDirection"));
            }
            if (action.data().contains("contractScheduleQty")) {
                runtime.contractScheduleQty.put(player.getUUID(), Math.max(1L,
                        MarketNbtHelper.parseLong(action.data(), "contractScheduleQty", 1L)));
            }
            if (action.data().contains("contractScheduleInterval")) {
                // The schedule interval is at least 20 ticks, with 100 as the parse fallback.
                runtime.contractScheduleIntervalTicks.put(player.getUUID(), Math.max(20, (int)
                        MarketNbtHelper.parseLong(action.data(), "contractScheduleInterval", 100)));
            }
        } else {
            // Single-field form: targetId selects the field, and numeric fields read longValue and
            // apply the same lower bounds as the NBT form.
            switch (action.targetId()) {
                case "buyQuantity" -> draft = draft.withBuyQuantity(Math.max(1L, action.longValue()));
                // A blank sort value keeps the current sort instead of clearing it.
                case "listingSort" -> draft = draft.withListingSort(action.value().isBlank() ? draft.listingSort() : action.value());
                case "listingActiveOnly" -> draft = draft.withListingActiveOnly(Boolean.parseBoolean(action.value()));
                case "fillQuantity" -> draft = draft.withFillQuantity(Math.max(1L, action.longValue()));
                case "orderSort" -> draft = draft.withOrderSort(action.value().isBlank() ? draft.orderSort() : action.value());
                case "orderActiveOnly" -> draft = draft.withOrderActiveOnly(Boolean.parseBoolean(action.value()));
                case "listingQuantity" -> draft = draft.withListingQuantity(Math.max(1L, action.longValue()));
                case "listingUnitPrice" -> draft = draft.withListingUnitPrice(Math.max(1L, action.longValue()));
                case "orderQuantity" -> draft = draft.withOrderQuantity(Math.max(1L, action.longValue()));
                case "orderUnitOffer" -> draft = draft.withOrderUnitOffer(Math.max(1L, action.longValue()));
                // A positive longValue wins; otherwise the value string is parsed, falling back to
                // the current duration. The result is at least 60, so longValue 0 with value "30"
                // gives 60.
                case "orderDuration", "orderDurationSeconds" -> draft = draft.withOrderDuration(Math.max(60L, action.longValue() > 0L ? action.longValue() : parseLongValue(action.value(), draft.orderDurationSeconds())));
                case "listingDuration", "durationSeconds" -> draft = draft.withListingDuration(Math.max(60L, action.longValue() > 0L ? action.longValue() : parseLongValue(action.value(), draft.listingDurationSeconds())));
                case "orderItemId" -> draft = draft.withOrderItemId(action.value() == null ? "" : MarketNbtHelper.normalizeItemId(action.value()));
                case "orderOfferTotalPrice" -> draft = draft.withOrderOfferTotalPrice(Boolean.parseBoolean(action.value()));
                case "listingSearch" -> draft = draft.withListingSearch(action.value() == null ? "" : action.value());
                case "orderSearch" -> draft = draft.withOrderSearch(action.value() == null ? "" : action.value());
                case "exchangeQuantity" -> draft = draft.withExchangeQuantity(Math.max(0L, action.longValue()));
                // A schedule quantity also sets the contract draft quantity, keeping both in step,
                // each at least 1.
                case "contractScheduleQty" -> {
                    runtime.contractDraftQty.put(player.getUUID(), Math.max(1L, action.longValue()));
                    runtime.contractScheduleQty.put(player.getUUID(), Math.max(1L, action.longValue()));
                }
                case "contractDraftQty" -> runtime.contractDraftQty.put(player.getUUID(), Math.max(1L, action.longValue()));
                case "contractDraftTimeValue" -> runtime.contractDraftTimeValue.put(player.getUUID(), Math.max(1, (int) action.longValue()));
                // A null unit defaults to "s", and a null direction on the next case defaults to
                // "output".
                case "contractDraftTimeUnit" -> runtime.contractDraftTimeUnit.put(player.getUUID(), action.value() == null ? "s" : action.value());
                case "contractDraftDirection" -> runtime.contractDraftDirection.put(player.getUUID(), action.value() == null ? "output" : action.value());
                // longValue is first raised to 1, then the interval to at least 20 ticks, so 0
                // becomes 20.
                case "contractScheduleInterval" -> runtime.contractScheduleIntervalTicks.put(player.getUUID(), Math.max(20, (int) Math.max(1L, action.longValue())));
                case "exchangeHistoryWeek" -> runtime.exchangeHistoryWeekIndex.put(player.getUUID(), Math.max(0, Math.min(3, (int) action.longValue())));
                case "contractScheduleItem" -> runtime.contractScheduleItemId.put(player.getUUID(), action.value() == null ? "" : action.value());
                case "contractScheduleFunnel" -> runtime.contractScheduleFunnel.put(player.getUUID(),
                        ExchangeNodeScheduleEntry.OutputFunnel.fromString(action.value()).name());
                // An unknown targetId changes nothing, but the draft is still stored and ok is
                // returned.
                default -> { }
            }
        }

        // The draft is written back in every case, even when no field changed.
        runtime.playerDrafts.put(player.getUUID(), draft);
        return MarketResult.ok("Draft updated");
    }

    /**
     * Trims before parsing and returns the fallback for null, blank or non-numeric text, for
     * example " 120 " gives 120.
     */
    private static long parseLongValue(String raw, long fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
