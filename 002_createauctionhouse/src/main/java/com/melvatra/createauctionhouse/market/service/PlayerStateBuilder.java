/*
 * Builds the NBT payload for a player's auction house screen. build collects feature flags, the
 * visible tabs, balances, text lines and clickable action options for the selected tab, then adds
 * structured row data, ranking data, mailbox rows and exchange rows. Per-player state lives in
 * shared MarketRuntime maps: selected tab, selected target, drafts, subviews, calendar offset and
 * daily reward reveals. build reads and rewrites some of that state, so one call can change what
 * the next call shows. The text built by the build*Tab methods and the rows built by
 * encodeStructuredTabData use the same filtered* helpers, so both agree on filtering and sort
 * order.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeRule;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSnapshot;
import com.melvatra.createauctionhouse.market.domain.DailyRewardScratchoffReveal;
import com.melvatra.createauctionhouse.market.domain.DailyRewardTier;
import com.melvatra.createauctionhouse.market.domain.FeatureSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketDisplayFormat;
import com.melvatra.createauctionhouse.market.domain.MarketMath;
import com.melvatra.createauctionhouse.market.domain.MarketPricing;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurInputFormatter;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview;
import com.melvatra.createauctionhouse.market.ui.compose.LeaderboardSubview;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stateless apart from the runtime it wraps. All player-specific state is read from and written
 * back to the maps held by the runtime, so one instance can serve every player.
 */
final class PlayerStateBuilder {
    /**
     * Shared runtime that gives access to persisted market state, the services, and the per-player
     * UI maps keyed by player UUID.
     */
    private final MarketRuntime ctx;

    PlayerStateBuilder(MarketRuntime ctx) {
        this.ctx = ctx;
    }

    /**
     * Produces the full screen payload for one player, with message shown as the status text.
     * Steps run in a fixed order: first the catalog, then the tabs and the selected tab, then
     * balances, then the tab text and actions, then the form, then the structured data. Later
     * steps depend on the selected tab that was resolved earlier.
     */
    CompoundTag build(ServerPlayer player, String message) {
        FeatureSettings features = ctx.state.featureSettings();
        // The catalog must be filled before any exchange rows are read from liveCatalogStates at
        // the end of this method.
        if (features.centralExchangeEnabled()) {
            ctx.centralExchangeCatalogService.ensurePopulated(ctx.server);
        }
        CompoundTag tag = new CompoundTag();
        // The player payload always marks itself as non-admin, so the client can tell it apart
        // from the admin view.
        tag.putBoolean("admin", false);
        tag.putString("title", "Auction House");
        tag.putString("message", message);
        // Computed once and used twice: it can make the Mailbox tab visible and it sets the
        // mailbox notification flag, so the two cannot disagree within one payload.
        boolean hasPendingMailbox = ctx.mailboxService.pendingCount(player.getUUID()) > 0;
        List<String> visibleTabs = ctx.tabStateBuilder.buildPlayerTabs(features, ctx.state.adminSettings(), hasPendingMailbox);
        ListTag tabs = new ListTag();
        for (String tab : visibleTabs) {
            tabs.add(StringTag.valueOf(tab));
        }
        tag.put("tabs", tabs);
        // computeIfAbsent stores the default tab for a player seen for the first time. The stored
        // name is then normalized. If the result is not among the visible tabs, for example
        // because its feature was turned off, the selection falls back to the default and is
        // saved. Otherwise the normalized name is saved only when it differs from the stored one,
        // which avoids needless writes.
        String selectedTab = MarketTabs.normalizePlayerTab(ctx.selectedPlayerTab.computeIfAbsent(player.getUUID(), ignored -> defaultPlayerTab(player)));
        if (!visibleTabs.contains(selectedTab)) {
            selectedTab = defaultPlayerTab(player);
            ctx.selectedPlayerTab.put(player.getUUID(), selectedTab);
        } else if (!selectedTab.equals(ctx.selectedPlayerTab.get(player.getUUID()))) {
            ctx.selectedPlayerTab.put(player.getUUID(), selectedTab);
        }
        tag.putString("selected_tab", selectedTab);
        tag.put("admin_settings", AdminStateNbtEncoder.encodePlayerDisplaySettings(ctx.state.adminSettings()));
        tag.putBoolean("tab_notify_mailbox", hasPendingMailbox);
        // The daily reward badge needs both the feature flag and an unclaimed reward for today.
        // With the feature off it stays false even if a claim would be possible.
        tag.putBoolean("tab_notify_daily_rewards", features.dailyRewardsEnabled() && ctx.dailyRewardService.canClaimToday(player.getUUID()));
        long walletSpur = ctx.currencyService.getSpurBalance(player);
        long bankMills = ctx.exchangeBankService.heldMills(player.getUUID());
        tag.putLong("player_spur_whole", walletSpur);
        tag.putLong("player_bank_mills", bankMills);
        tag.putString("spur_item_id", "numismatics:spur");
        // The label shows the combined balance: the wallet's whole spur is converted to mills and
        // added to the mills held in the exchange bank. A player with an empty wallet still sees
        // their bank holdings.
        tag.putString("player_balance_label", MarketDisplayFormat.from(ctx.state.adminSettings(), false).formatBalance(SpurMoney.toMills(walletSpur) + bankMills));
        ListTag lines = new ListTag();
        List<AdminActionOption> actions = new ArrayList<>();
        // The spur balance line is always the first text line, before any tab-specific content.
        lines.add(StringTag.valueOf("Spur: " + ctx.currencyService.formatSpur(ctx.currencyService.getSpurBalance(player))));
        // The selected tab picks the builder. Several names are aliases for the same builder
        // ("Auctions" and "Browse", "Exchange" and "Central Exchange", "Leaderboard" and
        // "Rankings"). A name without a case gets a placeholder line instead of failing.
        switch (selectedTab) {
            case "Auctions" -> buildBrowseTab(player, lines, actions);
            case "Browse" -> buildBrowseTab(player, lines, actions);
            case "Sell / My Listings" -> buildSellListingsTab(player, lines, actions);
            case "Orders" -> buildOrdersTab(player, lines, actions);
            case "My Orders" -> buildMyOrdersTab(player, lines, actions);
            case "Exchange", "Central Exchange" -> buildExchangeTab(player, lines, actions);
            case "Server Shop" -> buildPlayerShopTab(player, lines, actions);
            case "Server Sell" -> buildPlayerSellTab(player, lines, actions);
            case "Mailbox" -> buildPlayerMailboxTab(player, lines, actions);
            case "History" -> buildPlayerHistoryTab(player, lines, actions);
            // The rankings and daily reward text builders only add lines and add no actions, so
            // those tabs show no action buttons.
            case "Leaderboard", "Rankings" -> buildPlayerRankingsTab(lines);
            case "Daily Rewards" -> buildDailyRewardsTab(player, lines);
            default -> lines.add(StringTag.valueOf("No content for this tab."));
        }
        tag.put("lines", lines);
        ListTag actionTags = new ListTag();
        for (AdminActionOption action : actions) {
            actionTags.add(MarketActionEncoder.encodeAction(action));
        }
        tag.put("actions", actionTags);
        // The form is encoded before the one-shot clear flag below is removed. If the order were
        // reversed, the flag would never reach the client.
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        tag.put("player_form", encodePlayerForm(draft));
        // exchangeClearQtyRowId is delivered to the client once. After it has been encoded, the
        // draft is replaced with a copy that lacks it, so the next sync does not clear the row
        // again.
        if (!draft.exchangeClearQtyRowId().isBlank()) {
            ctx.playerDrafts.put(player.getUUID(), draft.withoutExchangeClearQtyRow());
        }
        // An empty string means nothing is selected. The tab builders test for this with isBlank.
        tag.putString("selected_target", ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), ""));
        // Ranking data and mailbox rows are written for every tab, so badges and leaderboard
        // panels stay current wherever the player is.
        encodeRankingData(tag, player);
        encodeStructuredTabData(player, selectedTab, tag);
        encodeMailboxRows(player, tag);
        // Exchange rows go out on every tab while the feature is on. On the Exchange tab,
        // encodeExchangeTabData has already put this key, and this call replaces it with a fresh
        // computation from the same catalog.
        if (features.centralExchangeEnabled()) {
            tag.put("exchange_rows", MarketUiPayloadEncoder.exchangeRowsForSync(ctx, ctx.centralExchangeCatalogService.liveCatalogStates(), player));
        }
        return tag;
    }

    /**
     * Adds machine-readable row data for the selected tab, next to the text lines. Each case
     * writes its own keys, and tabs without structured data write nothing.
     */
    private void encodeStructuredTabData(ServerPlayer player, String selectedTab, CompoundTag tag) {
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        switch (selectedTab) {
            // The listing rows come from the same filter and sort as the browse text. The selected
            // target is parsed as a numeric listing id, and a detail block is added only when that
            // id still exists in the repository.
            case "Browse", "Auctions", "Sell / My Listings" -> {
                List<Listing> listings = combinedListings(player, draft);
                tag.put("market_listings", MarketUiPayloadEncoder.listingRows(ctx, listings, player.getUUID()));
                String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
                if (!selected.isBlank()) {
                    ctx.listingRepository.findById(Long.parseLong(selected))
                        .ifPresent(listing -> tag.put("selected_listing", MarketUiPayloadEncoder.selectedListingDetail(ctx, listing, draft.buyQuantity())));
                }
            }
            // Works like the listing case but for orders. The detail block uses the draft's fill
            // quantity, not its buy quantity.
            case "Orders", "My Orders" -> {
                List<Order> orders = combinedOrders(player, draft);
                tag.put("market_orders", MarketUiPayloadEncoder.orderRows(ctx, orders, player.getUUID()));
                String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
                if (!selected.isBlank()) {
                    ctx.orderRepository.findById(Long.parseLong(selected))
                        .ifPresent(order -> tag.put("selected_order", MarketUiPayloadEncoder.selectedOrderDetail(ctx, order, draft.fillQuantity())));
                }
            }
            // Shop and sell rows reuse the listing search, sort and active-only settings from the
            // draft, through the filtered*Items helpers.
            case "Server Shop" -> tag.put("shop_rows", MarketUiPayloadEncoder.shopRows(ctx, filteredShopItems(player, draft), ""));
            case "Server Sell" -> tag.put("sell_rows", MarketUiPayloadEncoder.sellRows(ctx, filteredSellItems(player, draft), ""));
            // History uses the current total balance, wallet plus bank, as the anchor for balance
            // analytics. Entries count when the player is the primary or the secondary party, and
            // when they come after the last history clear, newest first.
            case "History" -> {
                long walletMills = SpurMoney.toMills(ctx.currencyService.getSpurBalance(player));
                long bankMills = ctx.exchangeBankService.heldMills(player.getUUID());
                long totalBalance = walletMills + bankMills;
                // The clear time is keyed by the UUID string. With no clear recorded, the default
                // of 0 keeps every entry whose timestamp is positive.
                long clearedAt = ctx.state.historyClearedAt().getOrDefault(player.getUUID().toString(), 0L);
                List<LedgerEntry> allHistory = ctx.state.ledger().values().stream()
                    .filter(e -> player.getUUID().equals(e.primaryPlayerId()) || player.getUUID().equals(e.secondaryPlayerId()))
                    .filter(e -> e.timestamp() > clearedAt)
                    .sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed())
                    .toList();
                // The table is capped at the 100 newest entries. The balance analytics below still
                // get the full list, so the daily balances are not cut off by the table limit.
                List<LedgerEntry> tableHistory = allHistory.stream()
                    .limit(100)
                    .toList();
                tag.put("history_rows", MarketUiPayloadEncoder.ledgerRows(ctx, tableHistory, player.getUUID(), totalBalance));
                PlayerLedgerAnalytics.encodeDailyEndingBalance(tag, allHistory, totalBalance);
            }
            case "Exchange", "Central Exchange" -> encodeExchangeTabData(player, tag);
            case "Daily Rewards" -> encodeDailyRewardTabData(player, tag);
            default -> {
            }
        }
    }

    /**
     * Writes the leaderboard payload. The visibility flag and the metric are written first, even
     * when rankings are hidden, so the client always knows whether to show the panel. Everything
     * else is skipped when rankings are off.
     */
    private void encodeRankingData(CompoundTag tag, ServerPlayer player) {
        AdminSettings admin = ctx.state.adminSettings();
        tag.putBoolean("show_player_rankings", admin.showPlayerRankings());
        tag.putString("player_ranking_metric", admin.playerRankingMetric().name());
        if (!admin.showPlayerRankings()) {
            return;
        }
        List<PlayerSummary> summaries = PlayerDirectoryService.buildSummaries(ctx);
        AdminPlayerRankingMetric metric = admin.playerRankingMetric();
        // The combined ranking is built from the player summaries. ensureViewerIncluded then makes
        // sure the viewing player has an entry, so viewer stats can be looked up below.
        List<AdminPlayerRankingService.CombinedEntry> ranked = AdminPlayerRankingService.buildCombined(ctx, summaries, metric);
        ranked = AdminPlayerRankingService.ensureViewerIncluded(ctx, ranked, player.getUUID(), player.getGameProfile().getName(), metric);
        // Each payload with rankings draws a new revision from the runtime, so the client can tell
        // one leaderboard snapshot from the next.
        tag.putLong("leaderboard_revision", ctx.nextLeaderboardRevision());
        tag.put("player_leaderboard_rows", MarketUiPayloadEncoder.playerLeaderboardRows(ranked));
        // The same company rows are sent under two keys, and the same list object backs both.
        var companyRows = MarketUiPayloadEncoder.companyStockRows(ctx);
        tag.put("company_rows", companyRows);
        tag.put("company_stock_rows", companyRows);
        tag.putBoolean("ftb_teams_available", ctx.companyStockService.teamsAvailable());
        tag.putString("leaderboard_subview", LeaderboardSubview.normalize(ctx.leaderboardSubview.getOrDefault(player.getUUID(), "players")));
        // When the viewer has no entry, the rank is -1 and every revenue figure is 0, so the
        // client never receives missing values.
        AdminPlayerRankingService.CombinedEntry viewer = AdminPlayerRankingService.entryForPlayer(ranked, player.getUUID());
        tag.putInt("viewer_ranking_rank", viewer == null ? -1 : viewer.rank());
        tag.putString("viewer_player_id", player.getUUID().toString());
        tag.putString("viewer_ranking_name", player.getGameProfile().getName());
        tag.putInt("leaderboard_row_count", ranked.size());
        // The viewer balance matches player_balance_label in build: the wallet converted to mills
        // plus the bank mills.
        long walletMills = SpurMoney.toMills(ctx.currencyService.getSpurBalance(player));
        long bankMills = ctx.exchangeBankService.heldMills(player.getUUID());
        tag.putString("viewer_balance_label", MarketDisplayFormat.from(ctx.state.adminSettings(), false).formatBalance(walletMills + bankMills));
        tag.putLong("viewer_balance_mills", walletMills + bankMills);
        tag.putLong("viewer_daily_revenue_mills", viewer == null ? 0L : viewer.dailyRevenueMills());
        tag.putLong("viewer_weekly_revenue_mills", viewer == null ? 0L : viewer.weeklyRevenueMills());
        tag.putDouble("viewer_daily_revenue_pct", viewer == null ? 0D : viewer.dailyRevenuePercent());
        tag.putDouble("viewer_weekly_revenue_pct", viewer == null ? 0D : viewer.weeklyRevenuePercent());
    }

    /**
     * Plain-text leaderboard for the tab body. It uses the simpler ranking (build with
     * RankedEntry), not the combined one, and prints only the rank and the name for each row.
     */
    private void buildPlayerRankingsTab(ListTag lines) {
        AdminPlayerRankingMetric metric = ctx.state.adminSettings().playerRankingMetric();
        lines.add(StringTag.valueOf("Leaderboard: " + metric.label()));
        for (AdminPlayerRankingService.RankedEntry row : AdminPlayerRankingService.build(ctx, PlayerDirectoryService.buildSummaries(ctx), metric)) {
            lines.add(StringTag.valueOf("#" + row.rank() + " " + row.playerName()));
        }
    }

    /**
     * Packs the player's draft into form fields. Numbers go out as strings so the client can place
     * them straight into text inputs. The fee and escrow previews are computed here from the
     * current admin settings, not stored in the draft.
     */
    private CompoundTag encodePlayerForm(PlayerMarketDraft draft) {
        CompoundTag form = new CompoundTag();
        form.putString("quantity", Long.toString(draft.listingQuantity()));
        // A price of 0 or less becomes an empty field, so an unset price shows a blank input
        // rather than "0". The same rule applies to the order offer and to the exchange quantity
        // below.
        form.putString("unitPriceSpur", draft.listingUnitPriceSpur() > 0L ? SpurInputFormatter.formatMillsForEditableSpurInput(draft.listingUnitPriceSpur()) : "");
        form.putString("durationSeconds", Long.toString(draft.listingDurationSeconds()));
        form.putString("buyQuantity", Long.toString(draft.buyQuantity()));
        form.putString("listingSearch", draft.listingSearch());
        form.putString("fillQuantity", Long.toString(draft.fillQuantity()));
        form.putString("orderSearch", draft.orderSearch());
        form.putString("orderQuantity", Long.toString(draft.orderQuantity()));
        form.putString("unitOfferSpur", draft.orderUnitOfferSpur() > 0L ? SpurInputFormatter.formatMillsForEditableSpurInput(draft.orderUnitOfferSpur()) : "");
        form.putString("orderDurationSeconds", Long.toString(draft.orderDurationSeconds()));
        // The admin default durations go out with the draft durations, so the client can show or
        // restore the defaults.
        form.putString("defaultOrderDurationSeconds", Long.toString(ctx.state.adminSettings().defaultOrderDurationSeconds()));
        form.putString("defaultListingDurationSeconds", Long.toString(ctx.state.adminSettings().defaultListingDurationSeconds()));
        form.putString("itemId", draft.orderItemId());
        form.putBoolean("orderOfferTotalPrice", draft.orderOfferTotalPrice());
        if (draft.exchangeQuantity() > 0L) {
            form.putString("exchangeQuantity", Long.toString(draft.exchangeQuantity()));
        } else {
            form.putString("exchangeQuantity", "");
        }
        // The clear-row key is present only while the draft holds a row id. build removes the id
        // from the draft right after this runs.
        if (!draft.exchangeClearQtyRowId().isBlank()) {
            form.putString("exchange_clear_qty_row", draft.exchangeClearQtyRowId());
        }
        long listingFee = ctx.state.adminSettings().listingCreationFeeSpur();
        long orderFee = ctx.state.adminSettings().orderCreationFeeSpur();
        form.putString("listingFeePreview", ctx.currencyService.formatMills(listingFee));
        // The escrow preview is computed from the draft's unit offer and quantity with the same
        // pricing helper that buildMyOrdersTab uses for its text line.
        form.putString("escrowPreview", ctx.currencyService.formatMills(MarketPricing.escrowMills(draft.orderUnitOfferSpur(), draft.orderQuantity())));
        form.putString("orderFeePreview", ctx.currencyService.formatMills(orderFee));
        // The fees are sent twice: formatted for display and as raw longs, so the client can do
        // its own arithmetic.
        form.putLong("orderCreationFeeSpur", orderFee);
        form.putLong("listingCreationFeeSpur", listingFee);
        form.putString("listingSort", draft.listingSort());
        form.putBoolean("listingActiveOnly", draft.listingActiveOnly());
        form.putString("orderSort", draft.orderSort());
        form.putBoolean("orderActiveOnly", draft.orderActiveOnly());
        return form;
    }

    /**
     * Text view of open listings with one select action per listing. A buy action is added when a
     * listing is selected, followed by the quantity, filter and sort controls. With auctions
     * disabled it adds only a notice and no actions.
     */
    private void buildBrowseTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().auctionsEnabled()) {
            lines.add(StringTag.valueOf("Auctions are disabled."));
            return;
        }
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        // The search text appears in the header and is applied by filteredListings.
        lines.add(StringTag.valueOf("Buy quantity: " + draft.buyQuantity() + " | search=\"" + draft.listingSearch() + "\" | sort=" + draft.listingSort() + " | activeOnly=" + draft.listingActiveOnly()));
        List<Listing> listings = filteredListings(player, draft);
        for (Listing listing : listings) {
            // Marks the player's own listings with "(yours)". They stay in the list and can still
            // be selected.
            boolean own = listing.sellerId().equals(player.getUUID());
            lines.add(StringTag.valueOf("#" + listing.id() + " " + listing.itemKey().itemId() + " x" + listing.remainingQuantity() + " @ " + ctx.currencyService.formatMills(listing.unitPriceSpur()) + (own ? " (yours)" : "")));
            // The select action carries the listing id as a string target. The structured data
            // code later parses that string back to a long.
            actions.add(new AdminActionOption("listing_select_" + listing.id(), "Select #" + listing.id(), AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_SELECT, Long.toString(listing.id()), "", 0L, true, "", false));
        }
        String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
        if (!selected.isBlank()) {
            ctx.listingRepository.findById(Long.parseLong(selected)).ifPresent(listing -> {
                // The total cost uses MarketMath.multiply on the unit price and the draft's buy
                // quantity. For example, a price of 250 mills and a quantity of 4 gives 1000
                // mills.
                long total = MarketMath.multiply(listing.unitPriceSpur(), draft.buyQuantity());
                lines.add(StringTag.valueOf("Selected #" + listing.id() + " total cost: " + ctx.currencyService.formatMills(total)));
                // Buying is allowed on another player's listing, or on your own one only when
                // self-buy is enabled. Otherwise the action is shown disabled with a reason.
                boolean canBuy = !listing.sellerId().equals(player.getUUID()) || ctx.state.auctionSettings().allowSelfBuy();
                actions.add(new AdminActionOption("listing_buy", "Buy x" + draft.buyQuantity(), AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_BUY, selected, "", draft.buyQuantity(), canBuy, canBuy ? "" : "Self-buy disabled", false));
            });
        }
        // The minus button never goes below 1 and is disabled at 1. At quantity 5 it sends 4. At
        // quantity 1 it would send max(1, 0) = 1 but is disabled.
        actions.add(new AdminActionOption("buy_qty_minus", "Buy Qty -1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "buyQuantity", "", Math.max(1L, draft.buyQuantity() - 1L), draft.buyQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("buy_qty_plus", "Buy Qty +1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "buyQuantity", "", draft.buyQuantity() + 1L, true, "", false));
        // The toggle sends the opposite of the current value, so each click flips the active-only
        // filter.
        actions.add(toggleDraftAction("listing_active", "Show Active Only", "listingActiveOnly", !draft.listingActiveOnly()));
        actions.add(sortDraftAction("listing_sort_newest", "Sort: Newest", "listingSort", "newest"));
        actions.add(sortDraftAction("listing_sort_price_asc", "Sort: Price Asc", "listingSort", "price_asc"));
        actions.add(sortDraftAction("listing_sort_price_desc", "Sort: Price Desc", "listingSort", "price_desc"));
    }

    /**
     * Shows the create-from-held-item form and all of the player's own listings, newest id first,
     * whatever their status. It also adds cancel and stepper actions.
     */
    private void buildSellListingsTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().auctionsEnabled()) {
            lines.add(StringTag.valueOf("Auctions are disabled."));
            return;
        }
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        long fee = ctx.state.adminSettings().listingCreationFeeSpur();
        lines.add(StringTag.valueOf("Held item listing | fee: " + ctx.currencyService.formatMills(fee) + " | qty=" + draft.listingQuantity() + " price=" + draft.listingUnitPriceSpur() + " duration=" + draft.listingDurationSeconds() + "s"));
        // Creating a listing needs a non-empty main hand. The same empty check drives both the
        // enabled flag and the hint "Hold an item".
        actions.add(new AdminActionOption("listing_create", "Create Listing (held item)", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CREATE, "", "", 0L, !player.getMainHandItem().isEmpty(), player.getMainHandItem().isEmpty() ? "Hold an item" : "", false));
        ctx.state.listings().values().stream()
            .filter(l -> l.sellerId().equals(player.getUUID()))
            .sorted(Comparator.comparingLong(Listing::id).reversed())
            .forEach(listing -> {
                lines.add(StringTag.valueOf("#" + listing.id() + " " + listing.itemKey().itemId() + " remaining=" + listing.remainingQuantity() + " status=" + listing.status()));
                // Only ACTIVE and PARTIAL listings get a cancel action. It is enabled by the
                // global cancellation setting and carries the reason "Cancel disabled" for when it
                // is off.
                if (listing.status() == Listing.Status.ACTIVE || listing.status() == Listing.Status.PARTIAL) {
                    actions.add(new AdminActionOption("listing_cancel_" + listing.id(), "Cancel #" + listing.id(), AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_CANCEL, Long.toString(listing.id()), "", 0L, ctx.state.auctionSettings().allowListingCancellation(), "Cancel disabled", true));
                }
            });
        actions.add(new AdminActionOption("listing_qty_minus", "Qty -1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "listingQuantity", "", Math.max(1L, draft.listingQuantity() - 1L), draft.listingQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("listing_qty_plus", "Qty +1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "listingQuantity", "", draft.listingQuantity() + 1L, true, "", false));
        // The price stepper changes the stored unit price by 1, with a floor of 1. The minus
        // button is disabled once the price is 1 or less.
        actions.add(new AdminActionOption("listing_price_minus", "Price -1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "listingUnitPrice", "", Math.max(1L, draft.listingUnitPriceSpur() - 1L), draft.listingUnitPriceSpur() > 1L, "", false));
        actions.add(new AdminActionOption("listing_price_plus", "Price +1", AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_UPDATE_DRAFT, "listingUnitPrice", "", draft.listingUnitPriceSpur() + 1L, true, "", false));
    }

    /**
     * Text view of open buy orders, mirroring the browse tab: one select action per order, a fill
     * action for the selected order, and fill-quantity, filter and sort controls.
     */
    private void buildOrdersTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().ordersEnabled()) {
            lines.add(StringTag.valueOf("Orders are disabled."));
            return;
        }
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        lines.add(StringTag.valueOf("Fill quantity: " + draft.fillQuantity() + " | search=\"" + draft.orderSearch() + "\" | sort=" + draft.orderSort() + " | activeOnly=" + draft.orderActiveOnly()));
        filteredOrders(player, draft).forEach(order -> {
            boolean own = order.buyerId().equals(player.getUUID());
            lines.add(StringTag.valueOf("#" + order.id() + " wants " + order.itemKey().itemId() + " x" + order.remainingQuantity() + " @ " + ctx.currencyService.formatMills(order.unitOfferSpur()) + (own ? " (yours)" : "")));
            actions.add(new AdminActionOption("order_select_" + order.id(), "Select #" + order.id(), AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_SELECT, Long.toString(order.id()), "", 0L, true, "", false));
        });
        String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
        if (!selected.isBlank()) {
            ctx.orderRepository.findById(Long.parseLong(selected)).ifPresent(order -> {
                // Filling is allowed on another player's order, or on your own one only when
                // self-fill is enabled in the order settings.
                boolean canFill = !order.buyerId().equals(player.getUUID()) || ctx.state.orderSettings().allowSelfFill();
                actions.add(new AdminActionOption("order_fill", "Fill x" + draft.fillQuantity(), AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_FILL, selected, "", draft.fillQuantity(), canFill, canFill ? "" : "Self-fill disabled", false));
            });
        }
        actions.add(new AdminActionOption("fill_qty_minus", "Fill Qty -1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "fillQuantity", "", Math.max(1L, draft.fillQuantity() - 1L), draft.fillQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("fill_qty_plus", "Fill Qty +1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "fillQuantity", "", draft.fillQuantity() + 1L, true, "", false));
        actions.add(toggleDraftAction("order_active", "Show Active Only", "orderActiveOnly", !draft.orderActiveOnly()));
        actions.add(sortDraftAction("order_sort_newest", "Sort: Newest", "orderSort", "newest"));
        actions.add(sortDraftAction("order_sort_offer_asc", "Sort: Offer Asc", "orderSort", "offer_asc"));
        actions.add(sortDraftAction("order_sort_offer_desc", "Sort: Offer Desc", "orderSort", "offer_desc"));
    }

    /**
     * Shows the order creation summary with its escrow and fee previews, then all of the player's
     * own orders, newest id first. Cancel actions appear only for ACTIVE and PARTIAL orders.
     */
    private void buildMyOrdersTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().ordersEnabled()) {
            lines.add(StringTag.valueOf("Orders are disabled."));
            return;
        }
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        long escrow = MarketPricing.escrowMills(draft.orderUnitOfferSpur(), draft.orderQuantity());
        long fee = ctx.state.adminSettings().orderCreationFeeSpur();
        lines.add(StringTag.valueOf("Create order: " + draft.orderItemId() + " qty=" + draft.orderQuantity() + " offer=" + draft.orderUnitOfferSpur() + " escrow=" + ctx.currencyService.formatMills(escrow) + " fee=" + ctx.currencyService.formatMills(fee)));
        // The create action is always enabled here. Any checks on item, quantity or funds are left
        // to whatever handles PLAYER_ORDER_CREATE.
        actions.add(new AdminActionOption("order_create", "Create Order", AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CREATE, "", "", 0L, true, "", false));
        ctx.state.orders().values().stream()
            .filter(o -> o.buyerId().equals(player.getUUID()))
            .sorted(Comparator.comparingLong(Order::id).reversed())
            .forEach(order -> {
                lines.add(StringTag.valueOf("#" + order.id() + " " + order.itemKey().itemId() + " remaining=" + order.remainingQuantity() + " escrow=" + order.escrowRemainingSpur() + " status=" + order.status()));
                if (order.status() == Order.Status.ACTIVE || order.status() == Order.Status.PARTIAL) {
                    actions.add(new AdminActionOption("order_cancel_" + order.id(), "Cancel #" + order.id(), AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_CANCEL, Long.toString(order.id()), "", 0L, ctx.state.orderSettings().allowOrderCancellation(), "Cancel disabled", true));
                }
            });
        actions.add(new AdminActionOption("order_qty_minus", "Qty -1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "orderQuantity", "", Math.max(1L, draft.orderQuantity() - 1L), draft.orderQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("order_qty_plus", "Qty +1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "orderQuantity", "", draft.orderQuantity() + 1L, true, "", false));
        actions.add(new AdminActionOption("order_offer_minus", "Offer -1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "orderUnitOffer", "", Math.max(1L, draft.orderUnitOfferSpur() - 1L), draft.orderUnitOfferSpur() > 1L, "", false));
        actions.add(new AdminActionOption("order_offer_plus", "Offer +1", AdminActionCategory.ORDERS, AdminActionType.PLAYER_UPDATE_DRAFT, "orderUnitOffer", "", draft.orderUnitOfferSpur() + 1L, true, "", false));
    }

    /**
     * Adds only a disabled notice to the text. The exchange content itself reaches the client as
     * structured data through encodeExchangeTabData.
     */
    private void buildExchangeTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().centralExchangeEnabled()) {
            lines.add(StringTag.valueOf("Central Exchange is disabled."));
        }
    }

    /**
     * Writes everything the exchange tab needs: settings blocks, live exchange rows, company rows,
     * a context block with balance and participation info, contract data, the subview, and the
     * chart selection.
     */
    private void encodeExchangeTabData(ServerPlayer player, CompoundTag tag) {
        // Runs regardless of the feature flag, so the catalog is filled before liveCatalogStates
        // is read, even when build skipped that step.
        ctx.centralExchangeCatalogService.ensurePopulated(ctx.server);
        tag.put("feature_settings", AdminStateNbtEncoder.encodeFeatureSettings(ctx.state.featureSettings()));
        tag.put("dynamic_settings", AdminStateNbtEncoder.encodeDynamicSettings(ctx.state.dynamicPricingSettings()));
        tag.put("central_exchange_settings", AdminStateNbtEncoder.encodeCentralExchangeSettings(ctx.state.centralExchangeSettings(), ctx.state));
        tag.put("exchange_rows", MarketUiPayloadEncoder.exchangeRowsForSync(ctx, ctx.centralExchangeCatalogService.liveCatalogStates(), player));
        var companyRows = MarketUiPayloadEncoder.companyStockRows(ctx);
        tag.put("company_rows", companyRows);
        tag.put("company_stock_rows", companyRows);
        tag.putBoolean("ftb_teams_available", ctx.companyStockService.teamsAvailable());
        CompoundTag exchangeCtx = new CompoundTag();
        CentralExchangeSettings settings = ctx.state.centralExchangeSettings();
        exchangeCtx.putBoolean("deferred_payout", settings.deferredSupplyPayoutEnabled());
        exchangeCtx.putInt("window_hours", settings.supplyDemandWindowHours());
        exchangeCtx.putBoolean("ftb_teams_available", ctx.companyStockService.teamsAvailable());
        long walletMills = SpurMoney.toMills(ctx.currencyService.getSpurBalance(player));
        long bankMills = ctx.exchangeBankService.heldMills(player.getUUID());
        // The balance here is again wallet mills plus bank mills, matching the figure in the
        // header label.
        exchangeCtx.putLong("balance_mills", walletMills + bankMills);
        exchangeCtx.putString("participation_summary", exchangeParticipationSummary(player.getUUID()));
        exchangeCtx.put("summary_24h", ExchangeMarketAnalytics.encodeExchangeSummary(ctx));
        // The contract encoder writes its fields into exchangeCtx, so it must run before
        // exchangeCtx is put into the tag below.
        ExchangeContractUiEncoder.encode(ctx, player, exchangeCtx);
        tag.put("exchange_context", exchangeCtx);
        // The subview defaults to "Items" and is normalized before it is sent.
        tag.putString("exchange_subview", ExchangeSubview.normalize(ctx.exchangeSubview.getOrDefault(player.getUUID(), "Items")));
        // The chart follows the explicit chart item first and falls back to the general selected
        // target when no chart item is set.
        String chartItem = ctx.exchangeChartItem.getOrDefault(player.getUUID(), "");
        if (chartItem.isBlank()) {
            chartItem = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
        }
        tag.putString("exchange_chart_item", chartItem == null ? "" : chartItem);
        // The chart timeframe and display mode are persisted per player in state, with the
        // defaults "H1" and "CANDLE".
        tag.putString("exchange_chart_timeframe", ctx.state.exchangeChartTimeframes().getOrDefault(player.getUUID(), "H1"));
        tag.putString("exchange_chart_display_mode", ctx.state.exchangeChartDisplayModes().getOrDefault(player.getUUID(), "CANDLE"));
    }

    /**
     * Returns a one-line status about deferred supply payouts, or an empty string when deferred
     * payouts are off. Both participation maps are scanned for keys that end in "|" plus the
     * player's UUID, whatever comes before that suffix, and the matching values are summed.
     */
    private String exchangeParticipationSummary(UUID playerId) {
        if (!ctx.state.centralExchangeSettings().deferredSupplyPayoutEnabled()) {
            return "";
        }
        long contributed = 0L;
        String suffix = "|" + playerId;
        // Sums over every matching key, so supplies across several entries add up. For example,
        // two matching entries of 64 and 32 give contributed = 96.
        for (Map.Entry<String, Long> entry : ctx.state.exchangeSupplyParticipation().entrySet()) {
            if (entry.getKey().endsWith(suffix)) {
                contributed += entry.getValue();
            }
        }
        // With nothing contributed in the current window, the player gets a general explanation
        // and the pending payout map is not read at all.
        if (contributed <= 0L) {
            return "Deferred supply payouts credit your exchange bank hourly at the quoted unit price. "
                + "You have not supplied items in the current window yet.";
        }
        long pendingMills = 0L;
        for (Map.Entry<String, Long> entry : ctx.state.exchangeDeferredPlayerPayoutMills().entrySet()) {
            if (entry.getKey().endsWith(suffix)) {
                pendingMills += entry.getValue();
            }
        }
        // The pending amount is added only when it is positive, formatted as spur from its mills
        // value.
        String pending = pendingMills > 0L ? " Pending payout: " + MarketUiFormatters.formatSpur(pendingMills) + "." : "";
        return "Deferred payout window: you contributed " + contributed + " items; payout runs at the next hourly tick." + pending;
    }

    /**
     * Lists the server shop items the player may access, each with a select action. The buy
     * quantity stepper shares the draft's buyQuantity with the auction browse tab, so changing it
     * in one tab changes it in the other.
     */
    private void buildPlayerShopTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        for (ServerShopItem item : filteredShopItems(player, ctx.draft(player.getUUID()))) {
            lines.add(StringTag.valueOf(item.displayName() + " | " + ctx.currencyService.formatMills(item.basePriceSpur()) + " | enabled=" + item.enabled()));
            actions.add(new AdminActionOption("player_shop_select_" + item.id(), "Select " + item.displayName(), AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_SHOP_SELECT, item.id(), "", 0L, true, "", false));
        }
        String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        actions.add(new AdminActionOption("shop_qty_minus", "Buy Qty -1", AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_UPDATE_DRAFT, "buyQuantity", "", Math.max(1L, draft.buyQuantity() - 1L), draft.buyQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("shop_qty_plus", "Buy Qty +1", AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_UPDATE_DRAFT, "buyQuantity", "", draft.buyQuantity() + 1L, true, "", false));
        // The buy action appears only when something is selected, and it uses the selected target
        // string as the shop item id.
        if (!selected.isBlank()) {
            actions.add(new AdminActionOption("player_shop_buy", "Buy Selected x" + draft.buyQuantity(), AdminActionCategory.SERVER_SHOP, AdminActionType.PLAYER_SHOP_BUY, selected, "", draft.buyQuantity(), true, "", false));
        }
    }

    /**
     * Lists the server sell items the player may access. The sell quantity uses the draft's
     * fillQuantity field, which it shares with the orders tab.
     */
    private void buildPlayerSellTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        for (ServerSellItem item : filteredSellItems(player, ctx.draft(player.getUUID()))) {
            lines.add(StringTag.valueOf(item.displayName() + " | " + ctx.currencyService.formatMills(item.basePayoutSpur()) + " | enabled=" + item.enabled()));
            actions.add(new AdminActionOption("player_sell_select_" + item.id(), "Select " + item.displayName(), AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_SELECT, item.id(), "", 0L, true, "", false));
        }
        String selected = ctx.selectedPlayerTarget.getOrDefault(player.getUUID(), "");
        PlayerMarketDraft draft = ctx.draft(player.getUUID());
        actions.add(new AdminActionOption("sell_qty_minus", "Sell Qty -1", AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_UPDATE_DRAFT, "fillQuantity", "", Math.max(1L, draft.fillQuantity() - 1L), draft.fillQuantity() > 1L, "", false));
        actions.add(new AdminActionOption("sell_qty_plus", "Sell Qty +1", AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_UPDATE_DRAFT, "fillQuantity", "", draft.fillQuantity() + 1L, true, "", false));
        if (!selected.isBlank()) {
            actions.add(new AdminActionOption("player_sell_exec", "Sell Selected x" + draft.fillQuantity(), AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_EXECUTE, selected, "", draft.fillQuantity(), true, "", false));
            // The "max" variant sends the marker "max" with quantity -1 instead of a real count,
            // so the handler decides how many to sell.
            actions.add(new AdminActionOption("player_sell_max", "Sell Selected Max", AdminActionCategory.SERVER_SELL, AdminActionType.PLAYER_SELL_EXECUTE, selected, "max", -1L, true, "", false));
        }
    }

    /**
     * Text history: the 25 newest ledger entries where the player is either party, after the last
     * history clear. The structured history table allows up to 100.
     */
    private void buildPlayerHistoryTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        if (!ctx.state.featureSettings().historyEnabled()) {
            lines.add(StringTag.valueOf("History is disabled."));
            return;
        }
        long clearedAt = ctx.state.historyClearedAt().getOrDefault(player.getUUID().toString(), 0L);
        ctx.state.ledger().values().stream()
            .filter(e -> player.getUUID().equals(e.primaryPlayerId()) || player.getUUID().equals(e.secondaryPlayerId()))
            .filter(e -> e.timestamp() > clearedAt)
            .sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed())
            .limit(25)
            .forEach(entry -> lines.add(StringTag.valueOf(entry.actionType() + " | " + entry.itemId() + " | " + entry.netSpurValue())));
    }

    /**
     * One line per mailbox entry. Pending entries get their own claim action, with the entry id as
     * both the target string and the numeric value. A Claim All action appears only when at least
     * one entry is pending.
     */
    private void buildPlayerMailboxTab(ServerPlayer player, ListTag lines, List<AdminActionOption> actions) {
        List<MailboxEntry> entries = ctx.mailboxService.entries(player);
        for (MailboxEntry entry : entries) {
            lines.add(StringTag.valueOf("#" + entry.id() + " | " + entry.type() + " | status=" + entry.status() + " | source=" + entry.source()));
            if (entry.status() == MailboxEntry.Status.PENDING) {
                actions.add(new AdminActionOption("player_mailbox_claim_" + entry.id(), "Claim #" + entry.id(), AdminActionCategory.MAINTENANCE, AdminActionType.PLAYER_MAILBOX_CLAIM, Long.toString(entry.id()), "", entry.id(), true, "", false));
            }
        }
        if (entries.stream().anyMatch(entry -> entry.status() == MailboxEntry.Status.PENDING)) {
            actions.add(new AdminActionOption("player_mailbox_claim_all", "Claim All", AdminActionCategory.MAINTENANCE, AdminActionType.PLAYER_MAILBOX_CLAIM_ALL, "", "", 0L, true, "", false));
        }
    }

    /**
     * Currently returns exactly the filtered listings. The structured payload calls this, and the
     * text view calls filteredListings directly.
     */
    private List<Listing> combinedListings(ServerPlayer player, PlayerMarketDraft draft) {
        return filteredListings(player, draft);
    }

    private List<Order> combinedOrders(ServerPlayer player, PlayerMarketDraft draft) {
        return filteredOrders(player, draft);
    }

    /**
     * Open listings, optionally limited to those not yet expired, matched against the search text
     * and sorted by the draft's sort key. An unknown sort key falls back to newest first. Price
     * sorts break ties by newest first, so two listings at 100 mills show the more recent one
     * first.
     */
    private List<Listing> filteredListings(ServerPlayer player, PlayerMarketDraft draft) {
        Comparator<Listing> ordering = switch (draft.listingSort()) {
            case "price_asc" -> Comparator.comparingLong(Listing::unitPriceSpur).thenComparing(Comparator.comparingLong(Listing::createdAt).reversed());
            case "price_desc" -> Comparator.comparingLong(Listing::unitPriceSpur).reversed().thenComparing(Comparator.comparingLong(Listing::createdAt).reversed());
            default -> Comparator.comparingLong(Listing::createdAt).reversed();
        };
        // One timestamp is used for the whole stream, so every listing is tested against the same
        // instant. A listing whose expiry equals now counts as expired.
        long now = System.currentTimeMillis();
        return ctx.state.listings().values().stream()
            .filter(Listing::isOpen)
            .filter(listing -> !draft.listingActiveOnly() || listing.expiresAt() > now)
            .filter(listing -> matchesSearch(draft.listingSearch(), listing.itemKey().itemId()))
            .sorted(ordering)
            .toList();
    }

    /**
     * Same filtering and ordering rules as filteredListings, applied to orders and sorted on the
     * unit offer.
     */
    private List<Order> filteredOrders(ServerPlayer player, PlayerMarketDraft draft) {
        Comparator<Order> ordering = switch (draft.orderSort()) {
            case "offer_asc" -> Comparator.comparingLong(Order::unitOfferSpur).thenComparing(Comparator.comparingLong(Order::createdAt).reversed());
            case "offer_desc" -> Comparator.comparingLong(Order::unitOfferSpur).reversed().thenComparing(Comparator.comparingLong(Order::createdAt).reversed());
            default -> Comparator.comparingLong(Order::createdAt).reversed();
        };
        long now = System.currentTimeMillis();
        return ctx.state.orders().values().stream()
            .filter(Order::isOpen)
            .filter(order -> !draft.orderActiveOnly() || order.expiresAt() > now)
            .filter(order -> matchesSearch(draft.orderSearch(), order.itemKey().itemId()))
            .sorted(ordering)
            .toList();
    }

    /**
     * Shop items the player may access, filtered and sorted with the listing draft fields. Here
     * active-only means the item is enabled, not unexpired. Price sorts break ties by display
     * name, and the default sort is by name.
     */
    private List<ServerShopItem> filteredShopItems(ServerPlayer player, PlayerMarketDraft draft) {
        Comparator<ServerShopItem> ordering = switch (draft.listingSort()) {
            case "price_asc" -> Comparator.comparingLong(ServerShopItem::basePriceSpur).thenComparing(ServerShopItem::displayName);
            case "price_desc" -> Comparator.comparingLong(ServerShopItem::basePriceSpur).reversed().thenComparing(ServerShopItem::displayName);
            default -> Comparator.comparing(ServerShopItem::displayName);
        };
        return ctx.state.serverShopItems().values().stream()
            .filter(item -> ServerMarketAccess.canAccess(player, item.permissionRequirement()))
            .filter(item -> !draft.listingActiveOnly() || item.enabled())
            .filter(item -> matchesSearch(draft.listingSearch(), item.itemKey().itemId(), item.displayName()))
            .sorted(ordering)
            .toList();
    }

    /**
     * Mirrors filteredShopItems for server sell items, sorting on the base payout instead of the
     * price.
     */
    private List<ServerSellItem> filteredSellItems(ServerPlayer player, PlayerMarketDraft draft) {
        Comparator<ServerSellItem> ordering = switch (draft.listingSort()) {
            case "price_asc" -> Comparator.comparingLong(ServerSellItem::basePayoutSpur).thenComparing(ServerSellItem::displayName);
            case "price_desc" -> Comparator.comparingLong(ServerSellItem::basePayoutSpur).reversed().thenComparing(ServerSellItem::displayName);
            default -> Comparator.comparing(ServerSellItem::displayName);
        };
        return ctx.state.serverSellItems().values().stream()
            .filter(item -> ServerMarketAccess.canAccess(player, item.permissionRequirement()))
            .filter(item -> !draft.listingActiveOnly() || item.enabled())
            .filter(item -> matchesSearch(draft.listingSearch(), item.itemKey().itemId(), item.displayName()))
            .sorted(ordering)
            .toList();
    }

    /**
     * A blank or null search matches everything. Otherwise the lowercased search must appear in
     * the full item id, in the part after the first colon with underscores turned into spaces, or
     * in the item's display label. For example, "iron ingot" against "minecraft:iron_ingot" fails
     * on the full id but matches the path "iron ingot".
     */
    private boolean matchesSearch(String search, String itemId) {
        if (search == null || search.isBlank()) {
            return true;
        }
        String normalized = search.toLowerCase(Locale.ROOT);
        String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        String label = MarketUiFormatters.itemLabel(itemId).toLowerCase(Locale.ROOT);
        return itemId.toLowerCase(Locale.ROOT).contains(normalized)
            || path.toLowerCase(Locale.ROOT).replace('_', ' ').contains(normalized)
            || label.contains(normalized);
    }

    /**
     * Adds a match on the display name to the item id checks. A null display name counts as no
     * match rather than failing.
     */
    private boolean matchesSearch(String search, String itemId, String displayName) {
        if (search == null || search.isBlank()) {
            return true;
        }
        String normalized = search.toLowerCase(Locale.ROOT);
        return matchesSearch(search, itemId)
            || (displayName != null && displayName.toLowerCase(Locale.ROOT).contains(normalized));
    }

    /**
     * Compares the item's current price with the last snapshot in its "recent" history. For
     * example, 120 against a last snapshot of 100 gives "rising". No history or equal prices give
     * "stable".
     */
    private String direction(CentralExchangeItemState item) {
        List<CentralExchangeSnapshot> history = ctx.centralExchangeSnapshotRepository.find(item.itemId(), "recent");
        if (history.isEmpty()) {
            return "stable";
        }
        CentralExchangeSnapshot last = history.getLast();
        if (item.currentPriceSpur() > last.currentPriceSpur()) {
            return "rising";
        }
        if (item.currentPriceSpur() < last.currentPriceSpur()) {
            return "falling";
        }
        return "stable";
    }

    /**
     * A missing or disabled exchange item can never be traded. Otherwise SUPPLY checks the sell
     * flag and any other direction checks the buy flag.
     */
    private boolean canTrade(String itemId, ServerPlayer player, CentralExchangeRule.Direction direction) {
        CentralExchangeItemState state = ctx.state.exchangeStates().get(itemId);
        if (state == null || !state.enabled()) {
            return false;
        }
        return direction == CentralExchangeRule.Direction.SUPPLY ? state.sellEnabled() : state.buyEnabled();
    }

    /**
     * Builds a draft update that sets the target field to a fixed value, such as "price_asc",
     * always enabled and with quantity 0.
     */
    private AdminActionOption sortDraftAction(String id, String label, String target, String value) {
        return new AdminActionOption(id, label, AdminActionCategory.GENERAL, AdminActionType.PLAYER_UPDATE_DRAFT, target, value, 0L, true, "", false);
    }

    /**
     * The label shows the value the click would set, not the current one. If active-only is
     * currently false, the caller passes true and the label reads "Show Active Only: true".
     */
    private AdminActionOption toggleDraftAction(String id, String label, String target, boolean enabled) {
        return new AdminActionOption(id, label + ": " + enabled, AdminActionCategory.GENERAL, AdminActionType.PLAYER_UPDATE_DRAFT, target, Boolean.toString(enabled), 0L, true, "", false);
    }

    /**
     * Plain-text summary of the daily reward state. The balance basis is the wallet plus the
     * exchange bank in mills, rounded up to whole spur.
     */
    private void buildDailyRewardsTab(ServerPlayer player, ListTag lines) {
        DailyRewardService rewards = ctx.dailyRewardService;
        long epochDay = DailyRewardService.currentEpochDay();
        boolean canClaim = rewards.canClaimToday(player.getUUID());
        lines.add(StringTag.valueOf("Today: epoch day " + epochDay));
        lines.add(StringTag.valueOf(canClaim ? "You can claim today's reward." : "Already claimed today."));
        lines.add(StringTag.valueOf("Balance basis: " + ctx.currencyService.formatSpur(SpurMoney.ceilToWholeSpur(rewards.accountBalanceMills(player))) + " (wallet + exchange bank)"));
        lines.add(StringTag.valueOf("Past rewards are listed in the History tab."));
    }

    /**
     * Builds the structured daily reward block: claim status and countdown, the reward tiers, the
     * claims on the calendar for the viewed month, and the scratch-off reveal if one is due.
     */
    private void encodeDailyRewardTabData(ServerPlayer player, CompoundTag tag) {
        DailyRewardService rewards = ctx.dailyRewardService;
        UUID playerId = player.getUUID();
        CompoundTag daily = new CompoundTag();
        long epochDay = DailyRewardService.currentEpochDay();
        daily.putLong("epoch_day", epochDay);
        daily.putBoolean("can_claim", rewards.canClaimToday(playerId));
        daily.putLong("last_claim_epoch_day", rewards.lastClaimEpochDay(playerId));
        // The countdown is 0 when a claim is available. Otherwise it is the time left until the
        // next day boundary.
        daily.putLong("claim_countdown_ms", rewards.canClaimToday(playerId) ? 0L : msUntilNextDailyClaim(epochDay));
        daily.putLong("balance_basis_spur", SpurMoney.ceilToWholeSpur(rewards.accountBalanceMills(player)));
        ListTag tiers = new ListTag();
        for (DailyRewardTier tier : rewards.settings().tiers()) {
            CompoundTag row = new CompoundTag();
            row.putString("id", tier.id());
            row.putString("label", tier.label());
            row.putInt("balance_percent", tier.balancePercent());
            row.putInt("weight", tier.weight());
            row.putString("glow", tier.glow().name());
            tiers.add(row);
        }
        daily.put("tiers", tiers);
        // The stored month offset is clamped and written back, so later steps from the client
        // start from a valid value.
        int monthOffset = clampDailyCalendarMonthOffset(ctx.dailyCalendarMonthOffset.getOrDefault(playerId, 0));
        ctx.dailyCalendarMonthOffset.put(playerId, monthOffset);
        LocalDate today = LocalDate.ofEpochDay(epochDay);
        // The viewed month is the current month moved by the offset. For example, an offset of -2
        // in March shows January.
        YearMonth viewMonth = YearMonth.from(today).plusMonths(monthOffset);
        daily.putInt("calendar_month_offset", monthOffset);
        daily.put("calendar_claims", encodeDailyRewardCalendarClaims(playerId, viewMonth));

        long epochDayNow = DailyRewardService.currentEpochDay();
        // A reveal kept from an earlier day's claim is dropped once the last claim is no longer
        // today.
        if (rewards.lastClaimEpochDay(playerId) != epochDayNow) {
            ctx.dailyRewardTodayReveal.remove(playerId);
        }
        // A pending reveal, one that has just been claimed, takes priority. If there is none and
        // the player claimed today, the reveal stored for today is shown again.
        DailyRewardScratchoffReveal reveal = ctx.dailyRewardPendingReveal.get(playerId);
        if (reveal == null && rewards.lastClaimEpochDay(playerId) == epochDayNow) {
            reveal = ctx.dailyRewardTodayReveal.get(playerId);
        }
        if (reveal != null) {
            CompoundTag scratch = new CompoundTag();
            scratch.putInt("picked_cell", reveal.pickedCell());
            scratch.putString("won_tier_id", reveal.wonTierId());
            scratch.putLong("reward_spur", reveal.rewardSpur());
            ListTag cells = new ListTag();
            ListTag cellRewards = new ListTag();
            for (int i = 0; i < reveal.cellTierIds().size(); i++) {
                cells.add(StringTag.valueOf(reveal.cellTierIds().get(i)));
            }
            for (long reward : reveal.cellRewardSpurs()) {
                cellRewards.add(LongTag.valueOf(reward));
            }
            scratch.put("cells", cells);
            scratch.put("cell_rewards", cellRewards);
            daily.put("scratchoff", scratch);
            // After encoding, the reveal moves from pending to today's slot. Later syncs on the
            // same day can show it again, but it is no longer treated as freshly pending.
            ctx.dailyRewardTodayReveal.put(playerId, reveal);
            ctx.dailyRewardPendingReveal.remove(playerId);
        }
        tag.put("daily_rewards", daily);
    }

    /**
     * Limits the calendar to at most 24 months back and never into the future. For example, 5
     * becomes 0 and -30 becomes -24.
     */
    private static int clampDailyCalendarMonthOffset(int offset) {
        return Math.max(-24, Math.min(0, offset));
    }

    /**
     * Treats epochDay as a count of 86,400,000 ms days from the epoch, so the next claim falls at
     * the start of day epochDay + 1. If that moment has already passed, the result is 0 instead of
     * a negative number.
     */
    private static long msUntilNextDailyClaim(long epochDay) {
        long nextClaimMs = (epochDay + 1L) * 86_400_000L;
        return Math.max(0L, nextClaimMs - System.currentTimeMillis());
    }

    /**
     * Collects the player's daily reward claims from the ledger that fall in the given month,
     * including its first and last days. Only entries where the player is the primary party and
     * the action is DAILY_REWARD_CLAIMED count.
     */
    private ListTag encodeDailyRewardCalendarClaims(UUID playerId, YearMonth month) {
        long monthStart = month.atDay(1).toEpochDay();
        long monthEnd = month.atEndOfMonth().toEpochDay();
        ListTag claims = new ListTag();
        for (LedgerEntry entry : ctx.state.ledger().values()) {
            if (!playerId.equals(entry.primaryPlayerId()) || entry.actionType() != LedgerEntry.ActionType.DAILY_REWARD_CLAIMED) {
                continue;
            }
            // The day is found by integer division of the millisecond timestamp, matching the day
            // count used in msUntilNextDailyClaim.
            long claimDay = entry.timestamp() / 86_400_000L;
            if (claimDay >= monthStart && claimDay <= monthEnd) {
                CompoundTag row = new CompoundTag();
                row.putLong("epoch_day", claimDay);
                row.putLong("reward_spur", entry.netSpurValue());
                claims.add(row);
            }
        }
        return claims;
    }

    /**
     * Sorting a copy leaves the list returned by entries in its own order. Rows are sent newest
     * first by creation time.
     */
    private void encodeMailboxRows(ServerPlayer player, CompoundTag tag) {
        var entries = new java.util.ArrayList<>(ctx.mailboxService.entries(player));
        entries.sort(java.util.Comparator.comparingLong(MailboxEntry::createdAt).reversed());
        tag.put("mailbox_rows", MarketUiPayloadEncoder.mailboxRows(ctx, entries));
        tag.putInt("mailbox_pending_count", ctx.mailboxService.pendingCount(player.getUUID()));
    }

    /**
     * The default tab depends on the feature and admin settings and on whether mail is pending, so
     * the fallback can change as the mailbox fills or empties.
     */
    private String defaultPlayerTab(ServerPlayer player) {
        return ctx.tabStateBuilder.defaultPlayerTab(ctx.state.featureSettings(), ctx.state.adminSettings(), ctx.mailboxService.pendingCount(player.getUUID()) > 0);
    }

}
