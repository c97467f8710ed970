/*
 * Turns market records into NBT rows for the market screens. It covers listings, buy orders,
 * mailbox entries, shop and sell catalogues, ledger history, rankings, player summaries,
 * validation issues, and detail panels for a selected listing or order. Each row builder walks its
 * input once and writes one CompoundTag per element into a ListTag. Exchange and company stock
 * rows are handed on to ExchangeMarketAnalytics. Ledger rows can be relabelled as sale proceeds by
 * matching a mailbox claim back to an earlier sale in the runtime ledger.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.ValidationIssue;
import com.melvatra.createauctionhouse.market.platform.ItemStackCodec;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

final class MarketUiPayloadEncoder {
    private MarketUiPayloadEncoder() {
    }

    static ListTag listingRows(MarketRuntime ctx, List<Listing> listings, UUID viewerId) {
        ListTag tag = new ListTag();
        // One clock reading is shared by every row, so the expired flags in one payload agree; an
        // expiry exactly equal to now already counts as expired.
        long now = System.currentTimeMillis();
        for (Listing listing : listings) {
            CompoundTag row = new CompoundTag();
            row.putLong("id", listing.id());
            row.putString("item", listing.itemKey().itemId());
            row.put("display_stack", ItemStackCodec.encodeStoredItem(listing.displayStack()));
            row.putLong("qty", listing.remainingQuantity());
            row.putLong("unit_price", listing.unitPriceSpur());
            row.putString("seller", playerName(ctx, listing.sellerId()));
            // A null viewer marks no row as own.
            row.putBoolean("own", viewerId != null && listing.sellerId().equals(viewerId));
            row.putString("status", listing.status().name());
            row.putLong("expires_at", listing.expiresAt());
            row.putBoolean("expired", listing.expiresAt() <= now);
            tag.add(row);
        }
        return tag;
    }

    static ListTag orderRows(MarketRuntime ctx, List<Order> orders, UUID viewerId) {
        ListTag tag = new ListTag();
        // As in listingRows, all rows are judged against a single timestamp.
        long now = System.currentTimeMillis();
        for (Order order : orders) {
            CompoundTag row = new CompoundTag();
            row.putLong("id", order.id());
            row.putString("item", order.itemKey().itemId());
            row.put("display_stack", ItemStackCodec.encodeStoredItem(order.displayStack()));
            row.putLong("qty", order.remainingQuantity());
            row.putLong("unit_offer", order.unitOfferSpur());
            row.putString("buyer", playerName(ctx, order.buyerId()));
            row.putBoolean("own", viewerId != null && order.buyerId().equals(viewerId));
            row.putString("status", order.status().name());
            row.putLong("expires_at", order.expiresAt());
            row.putBoolean("expired", order.expiresAt() <= now);
            // Only order rows carry an escrow key; listing rows have none.
            row.putLong("escrow", order.escrowRemainingSpur());
            tag.add(row);
        }
        return tag;
    }

    static ListTag mailboxRows(MarketRuntime ctx, List<MailboxEntry> entries) {
        ListTag tag = new ListTag();
        for (MailboxEntry entry : entries) {
            CompoundTag row = new CompoundTag();
            row.putLong("id", entry.id());
            row.putString("type", entry.type().name());
            row.putString("status", entry.status().name());
            row.putString("source", entry.source());
            row.putLong("created_at", entry.createdAt());
            // Money-only entries have no stack. They get an empty item and zero quantity and no
            // display_stack key at all, so readers must treat that key as optional.
            if (entry.itemStack() != null) {
                row.putString("item", entry.itemStack().itemId());
                row.putLong("qty", entry.itemStack().count());
                row.put("display_stack", ItemStackCodec.encodeStoredItem(entry.itemStack()));
            } else {
                row.putString("item", "");
                row.putLong("qty", 0L);
            }
            row.putLong("money", entry.moneyAmountSpur());
            // Only PENDING entries are claimable; every other status is reported as not claimable.
            row.putBoolean("claimable", entry.status() == MailboxEntry.Status.PENDING);
            row.putString("player", entry.playerId().toString());
            // Resolved directly, so unlike playerName this lookup is not passed to
            // rememberResolvedName.
            row.putString("player_name", PlayerNameResolver.resolve(ctx, entry.playerId()));
            tag.add(row);
        }
        return tag;
    }

    static ListTag shopRows(MarketRuntime ctx, List<ServerShopItem> items, String roleId) {
        ListTag tag = new ListTag();
        for (ServerShopItem item : items) {
            CompoundTag row = new CompoundTag();
            row.putString("id", item.id());
            row.putString("item", item.itemKey().itemId());
            row.putString("display_name", MarketUiFormatters.itemLabel(item.itemKey().itemId()));
            row.putString("category", item.category());
            long unit = item.basePriceSpur();
            row.putLong("unit_price", unit);
            row.putBoolean("enabled", item.enabled());
            // A null role requirement is written as an empty string so the key is always present.
            row.putString("role_requirement", item.roleRequirement() == null ? "" : item.roleRequirement());
            row.putLong("purchase_limit", item.purchaseLimit());
            row.putLong("purchased", item.globalPurchaseCounter());
            row.putLong("revenue", item.revenueCounter());
            tag.add(row);
        }
        return tag;
    }

    static ListTag sellRows(MarketRuntime ctx, List<ServerSellItem> items, String roleId) {
        ListTag tag = new ListTag();
        for (ServerSellItem item : items) {
            CompoundTag row = new CompoundTag();
            row.putString("id", item.id());
            row.putString("item", item.itemKey().itemId());
            row.putString("display_name", MarketUiFormatters.itemLabel(item.itemKey().itemId()));
            row.putString("category", item.category());
            long unit = item.basePayoutSpur();
            row.putLong("unit_payout", unit);
            row.putBoolean("enabled", item.enabled());
            row.putString("role_requirement", item.roleRequirement() == null ? "" : item.roleRequirement());
            row.putLong("sell_limit", item.sellLimit());
            row.putLong("accepted", item.globalAcceptedQuantity());
            row.putLong("total_payout", item.totalPayoutCounter());
            tag.add(row);
        }
        return tag;
    }

    static ListTag ledgerRows(MarketRuntime ctx, List<LedgerEntry> entries, UUID viewerId) {
        // Long.MIN_VALUE is negative, so rows from this overload never carry balance_after.
        return ledgerRows(ctx, entries, viewerId, Long.MIN_VALUE);
    }

    /**
     * @param currentBalanceMills wallet total used to trace backwards for {@code balance_after}; a negative
     *     value such as {@link Long#MIN_VALUE} omits the running-balance column.
     */
    static ListTag ledgerRows(MarketRuntime ctx, List<LedgerEntry> entries, UUID viewerId, long currentBalanceMills) {
        // Newest first, which the backward balance trace depends on: the current balance must
        // apply to the most recent entry.
        List<LedgerEntry> sorted = entries.stream().sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed()).toList();
        long balance = currentBalanceMills;
        // Tracing needs both a viewer and a non-negative balance; a zero balance still traces.
        boolean traceBalance = viewerId != null && currentBalanceMills >= 0L;
        ListTag tag = new ListTag();
        for (LedgerEntry entry : sorted) {
            CompoundTag row = new CompoundTag();
            row.putLong("id", entry.id());
            row.putLong("time", entry.timestamp());
            row.putString("type", entry.actionType().name());
            row.putString("system", entry.system() == null ? "" : entry.system());
            row.putString("item", ledgerItemLabel(entry));
            row.putLong("qty", entry.quantity());
            // unit is left out rather than written as zero when the entry has no positive unit
            // value.
            if (entry.unitSpurValue() > 0L) {
                row.putLong("unit", entry.unitSpurValue());
            }
            row.putLong("spur", entry.netSpurValue());
            // Runs after type, item, qty and unit are written, so its overrides replace those
            // defaults.
            applySaleProceedsDisplay(ctx, entry, row);
            row.putString("status", entry.result());
            row.putString("other", otherParty(ctx, entry, viewerId));
            if (traceBalance) {
                // The running value is the balance after this entry; subtracting its net amount
                // gives the balance after the next, older entry. Example: with balance 500 and a
                // newest net of +200, that row shows 500 and the next shows 300; a net of -50
                // there makes the third row show 350.
                row.putLong("balance_after", balance);
                balance -= entry.netSpurValue();
            }
            tag.add(row);
        }
        return tag;
    }

    /**
     * Entries are copied as given; rank, name and value label arrive precomputed from
     * AdminPlayerRankingService.
     */
    static ListTag playerRankingRows(List<AdminPlayerRankingService.RankedEntry> ranked) {
        ListTag tag = new ListTag();
        for (AdminPlayerRankingService.RankedEntry row : ranked) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("rank", row.rank());
            entry.putString("id", row.playerId().toString());
            entry.putString("player", row.playerName());
            entry.putLong("value", row.value());
            entry.putString("value_label", row.valueLabel());
            tag.add(entry);
        }
        return tag;
    }

    static ListTag playerLeaderboardRows(List<AdminPlayerRankingService.CombinedEntry> ranked) {
        ListTag tag = new ListTag();
        for (AdminPlayerRankingService.CombinedEntry row : ranked) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("rank", row.rank());
            entry.putString("id", row.playerId().toString());
            entry.putString("player", row.playerName());
            entry.putString("team", row.teamName() == null ? "" : row.teamName());
            entry.putLong("balance", row.balanceMills());
            entry.putLong("daily", row.dailyRevenueMills());
            entry.putLong("weekly", row.weeklyRevenueMills());
            // Percentages are copied unchanged as doubles; no rounding happens here.
            entry.putDouble("daily_pct", row.dailyRevenuePercent());
            entry.putDouble("weekly_pct", row.weeklyRevenuePercent());
            tag.add(entry);
        }
        return tag;
    }

    static ListTag playerSummaryRows(List<PlayerSummary> summaries) {
        ListTag tag = new ListTag();
        for (PlayerSummary summary : summaries) {
            CompoundTag row = new CompoundTag();
            row.putString("id", summary.playerId().toString());
            row.putString("player", summary.playerName());
            // role is always written empty here.
            row.putString("role", "");
            row.putLong("spur", summary.spurBalance());
            row.putLong("wallet", summary.walletMills());
            row.putLong("bank", summary.bankMills());
            row.putLong("listings", summary.activeListings());
            row.putLong("orders", summary.activeOrders());
            row.putLong("mailbox", summary.mailboxEntries());
            row.putString("warnings", summary.warnings() == null ? "" : summary.warnings());
            tag.add(row);
        }
        return tag;
    }

    static ListTag exchangeRows(MarketRuntime ctx, List<CentralExchangeItemState> items, ServerPlayer player) {
        return ExchangeMarketAnalytics.exchangeRows(ctx, items, player);
    }

    /** Slim rows for sync, with chart data attached for the player's chart item only, if any. */
    static ListTag exchangeRowsForSync(MarketRuntime ctx, List<CentralExchangeItemState> items, ServerPlayer player) {
        ListTag rows = ExchangeMarketAnalytics.exchangeRowsSlim(ctx, items, player);
        String chartItem = chartItemId(ctx, player);
        // A blank id means no chart item is set, so the rows stay slim with no chart data
        // attached.
        if (!chartItem.isBlank()) {
            ExchangeMarketAnalytics.attachChartDataToRow(rows, ctx, chartItem, player);
        }
        return rows;
    }

    private static String chartItemId(MarketRuntime ctx, ServerPlayer player) {
        if (player == null) {
            return "";
        }
        // An explicit chart item takes priority; otherwise the player's selected target is used,
        // and a blank result means nothing to chart.
        String chart = ctx.exchangeChartItem.getOrDefault(player.getUUID(), "");
        if (!chart.isBlank()) {
            return chart;
        }
        return ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
    }

    static ListTag companyStockRows(MarketRuntime ctx) {
        return ExchangeMarketAnalytics.companyStockRows(ctx);
    }

    static ListTag validationRows(List<ValidationIssue> issues) {
        ListTag tag = new ListTag();
        for (ValidationIssue issue : issues) {
            CompoundTag row = new CompoundTag();
            row.putString("severity", issue.severity().name());
            row.putString("field", issue.field());
            row.putString("message", issue.message());
            tag.add(row);
        }
        return tag;
    }

    static CompoundTag selectedListingDetail(MarketRuntime ctx, Listing listing, long buyQty) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("id", listing.id());
        tag.putString("item", listing.itemKey().itemId());
        tag.putLong("remaining", listing.remainingQuantity());
        tag.putLong("unit_price", listing.unitPriceSpur());
        tag.putLong("buy_qty", buyQty);
        // Cost is for the requested buy quantity rather than the whole remaining listing, computed
        // by MarketPricing.escrowMills from unit price and quantity.
        tag.putLong("total_cost", MarketPricing.escrowMills(listing.unitPriceSpur(), buyQty));
        tag.putString("seller", playerName(ctx, listing.sellerId()));
        return tag;
    }

    static CompoundTag selectedOrderDetail(MarketRuntime ctx, Order order, long fillQty) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("id", order.id());
        tag.putString("item", order.itemKey().itemId());
        tag.putLong("remaining", order.remainingQuantity());
        tag.putLong("unit_offer", order.unitOfferSpur());
        tag.putLong("fill_qty", fillQty);
        // Payout uses the same MarketPricing.escrowMills formula as listing cost, applied to the
        // fill quantity.
        tag.putLong("payout", MarketPricing.escrowMills(order.unitOfferSpur(), fillQty));
        tag.putString("buyer", playerName(ctx, order.buyerId()));
        return tag;
    }

    private static String playerName(MarketRuntime ctx, UUID id) {
        // Resolves the name and then hands it to rememberResolvedName, so every builder using this
        // helper feeds the resolver.
        String resolved = PlayerNameResolver.resolve(ctx, id);
        PlayerNameResolver.rememberResolvedName(ctx, id, resolved);
        return resolved;
    }

    private static String otherParty(MarketRuntime ctx, LedgerEntry entry, UUID viewerId) {
        // Viewer is the primary party: show the counterparty, or the system label when there is no
        // second player.
        if (viewerId != null && viewerId.equals(entry.primaryPlayerId())) {
            return entry.secondaryPlayerId() == null ? entry.system() : playerName(ctx, entry.secondaryPlayerId());
        }
        // Viewer is the secondary party, so the primary player is the counterparty.
        if (viewerId != null && viewerId.equals(entry.secondaryPlayerId())) {
            return playerName(ctx, entry.primaryPlayerId());
        }
        // A null or unrelated viewer falls back to the same choice as the primary case.
        return entry.secondaryPlayerId() == null ? entry.system() : playerName(ctx, entry.secondaryPlayerId());
    }

    /**
     * Mailbox claims with a sale source in {@code note} are promoted to "SALE_PROCEEDS" for display;
     * when the claim lacks item details they are taken from the related sale entry.
     */
    private static void applySaleProceedsDisplay(MarketRuntime ctx, LedgerEntry entry, CompoundTag row) {
        // Only mailbox claims are candidates for relabelling.
        if (entry.actionType() != LedgerEntry.ActionType.MAILBOX_CLAIMED) {
            return;
        }
        String source = entry.note();
        // Without a note there is no source to match, so the row keeps MAILBOX_CLAIMED.
        if (source == null || source.isBlank()) {
            return;
        }
        // A claim is sparse when it lacks an item id or a positive quantity.
        boolean sparse = entry.itemId() == null
                || entry.itemId().isBlank()
                || entry.quantity() <= 0L;
        // A complete claim with a unit price is only renamed; no ledger search happens.
        if (!sparse && entry.unitSpurValue() > 0L) {
            row.putString("type", "SALE_PROCEEDS");
            return;
        }
        // Sparse claims, and complete ones without a unit price, borrow item, quantity and unit
        // from the matched sale. If no sale matches, the row is left untouched.
        LedgerEntry related = findRelatedSaleEntry(ctx, entry, source);
        if (related == null) {
            return;
        }
        row.putString("type", "SALE_PROCEEDS");
        row.putString("item", ledgerItemLabel(related));
        row.putLong("qty", related.quantity());
        if (related.unitSpurValue() > 0L) {
            row.putLong("unit", related.unitSpurValue());
        }
    }

    private static LedgerEntry findRelatedSaleEntry(MarketRuntime ctx, LedgerEntry claim, String source) {
        UUID sellerId = claim.primaryPlayerId();
        long claimTime = claim.timestamp();
        // Fourteen days in milliseconds; sales further before the claim than this are ignored.
        long windowMs = 14L * 24L * 60L * 60L * 1000L;
        // Maps the claim's note to the action that produced the money; exchange_supply and
        // exchange_deferred_supply both map to EXCHANGE_SUPPLIED.
        LedgerEntry.ActionType matchType = switch (source) {
            case "listing_sale" -> LedgerEntry.ActionType.LISTING_BOUGHT;
            case "order_fill" -> LedgerEntry.ActionType.ORDER_FULFILLED;
            case "server_sell" -> LedgerEntry.ActionType.SERVER_SELL_PAYOUT;
            case "exchange_supply", "exchange_deferred_supply" -> LedgerEntry.ActionType.EXCHANGE_SUPPLIED;
            default -> null;
        };
        // Unknown sources never match.
        if (matchType == null) {
            return null;
        }
        // Scans the whole ledger for entries of the same action type where the seller is either
        // party. The sale must fall at or before the claim, within the window, with a net amount
        // inside tolerance. The latest such entry is returned.
        return ctx.state.ledger().values().stream()
                .filter(e -> e.actionType() == matchType)
                .filter(e -> sellerId.equals(e.primaryPlayerId()) || sellerId.equals(e.secondaryPlayerId()))
                .filter(e -> claimTime >= e.timestamp() && claimTime - e.timestamp() <= windowMs)
                .filter(e -> amountsRoughlyMatch(e.netSpurValue(), claim.netSpurValue()))
                .max(Comparator.comparingLong(LedgerEntry::timestamp))
                .orElse(null);
    }

    private static boolean amountsRoughlyMatch(long a, long b) {
        if (a == b) {
            return true;
        }
        long diff = Math.abs(a - b);
        // Tolerance is 1% of the larger magnitude, at least 1. Example: 10000 against 10080 gives
        // a diff of 80 against a tolerance of 100, a match; 100 against 102 gives a diff of 2
        // against a tolerance of 1, no match.
        long tolerance = Math.max(1L, Math.max(Math.abs(a), Math.abs(b)) / 100L);
        return diff <= tolerance;
    }

    private static String ledgerItemLabel(LedgerEntry entry) {
        // Daily reward rows get a human-readable label instead of a raw item id.
        if (entry.actionType() == LedgerEntry.ActionType.DAILY_REWARD_CLAIMED) {
            return dailyRewardLedgerLabel(entry);
        }
        // A null item id becomes an empty string.
        return entry.itemId() == null ? "" : entry.itemId();
    }

    /** Label for daily reward rows: the stored label if present, otherwise built from the percentage in {@code note}. */
    private static String dailyRewardLedgerLabel(LedgerEntry entry) {
        String itemId = entry.itemId();
        // A stored id already in label form, checked case-insensitively, is returned as is.
        if (itemId != null && itemId.toLowerCase(Locale.ROOT).startsWith("daily reward:")) {
            return itemId;
        }
        String note = entry.note();
        if (note != null) {
            int pctIdx = note.indexOf('%');
            // The integer before the first percent sign is parsed, so a note of "25%" gives 25. A
            // sign at index 0 or a non-integer prefix skips this step.
            if (pctIdx > 0) {
                try {
                    int pct = Integer.parseInt(note.substring(0, pctIdx).trim());
                    return DailyRewardService.dailyRewardItemLabel(pct);
                } catch (NumberFormatException ignored) {
                    // Fall through to stored item id.
                }
            }
        }
        // Final fallback: the stored id, or the generic text when the id is null or blank.
        return itemId == null || itemId.isBlank() ? "daily reward" : itemId;
    }
}
