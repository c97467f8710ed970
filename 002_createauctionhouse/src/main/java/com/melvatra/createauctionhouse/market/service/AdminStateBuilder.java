/*
 * Assembles the NBT compound that an admin panel client receives. build resolves and stores the
 * viewer's selected tab, runs validation, gathers diagnostics and snapshots of runtime collections
 * into an AdminStatePayload, then hands it to encodeAdminPayload. encodeAdminPayload writes
 * settings and the selected target's entries, fills text lines and action options through one tab
 * builder chosen by the tab name, then adds leaderboard data and tab-specific row lists. All state
 * is read from and written to the shared MarketRuntime, including the per-player selectedAdminTab,
 * selectedTarget and exchangeSubview maps.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.AdminDiagnostics;
import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.AdminSettings;
import com.melvatra.createauctionhouse.market.domain.AdminStatePayload;
import com.melvatra.createauctionhouse.market.domain.AuctionSettings;
import com.melvatra.createauctionhouse.market.domain.DynamicPricingSettings;
import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.Listing;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.Order;
import com.melvatra.createauctionhouse.market.domain.OrderSettings;
import com.melvatra.createauctionhouse.market.domain.PlayerSummary;
import com.melvatra.createauctionhouse.market.domain.ServerSellItem;
import com.melvatra.createauctionhouse.market.domain.ServerShopItem;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.ValidationIssue;
import com.melvatra.createauctionhouse.market.persistence.MarketSchemaVersion;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the admin panel state from runtime state.
 */
final class AdminStateBuilder {
    /**
     * Shared runtime holding market state, services and per-player UI selections; the builder
     * keeps no state of its own, so every call reads the current values through it.
     */
    private final MarketRuntime ctx;

    AdminStateBuilder(MarketRuntime ctx) {
        this.ctx = ctx;
    }

    /**
     * Entry point for one admin refresh: the returned tag carries the whole panel for this player,
     * and the caller-supplied message replaces the status summary that encodeAdminPayload writes
     * under the same key.
     */
    CompoundTag build(ServerPlayer player, String message) {
        List<String> visibleTabs = ctx.tabStateBuilder.buildAdminTabs(ctx.state.featureSettings(), ctx.state.adminSettings());
        // Tab selection is per player UUID and defaults to "General" for a player with no stored
        // choice.
        String selectedTab = ctx.selectedAdminTab.getOrDefault(player.getUUID(), "General");
        // A stored tab can stop being visible when feature or admin settings change; for example,
        // a saved "Companies" that is no longer in the visible list falls back to the first
        // visible tab, or to "General" when the list is empty.
        if (!visibleTabs.contains(selectedTab)) {
            selectedTab = visibleTabs.isEmpty() ? "General" : visibleTabs.getFirst();
        }
        // Writes the corrected tab back so later requests and actions for this player start from a
        // tab that is actually shown.
        ctx.selectedAdminTab.put(player.getUUID(), selectedTab);
        // Validation runs once per build; the same list feeds both the error count in diagnostics
        // and the issues carried in the payload.
        List<ValidationIssue> issues = ctx.adminValidationService.validate(ctx.state);
        // The error count includes only issues of ERROR severity, so warnings still appear in the
        // lines but do not raise this number.
        AdminDiagnostics diagnostics = new AdminDiagnostics(
            ctx.currencyService.isNumismaticsAvailable(),
            true,
            ctx.createHookAdapter.isCreateAvailable(),
            (int) issues.stream().filter(issue -> issue.severity() == ValidationIssue.Severity.ERROR).count(),
            ctx.state.dirty(),
            "core+shop+sell+exchange+ledger+mailbox",
            ctx.state.lastSaveStatus(),
            ctx.state.lastReloadStatus(),
            ctx.state.lastIndexRebuildStatus(),
            ctx.state.lastErrorMessage(),
            ctx.createHookAdapter.diagnostics()
        );
        // Player summaries are built once here and reused by the Players tab, the leaderboard and
        // the player analytics block.
        List<PlayerSummary> playerSummaries = PlayerDirectoryService.buildSummaries(ctx);
        // List.copyOf takes unmodifiable snapshots of the state maps' values, so the payload lists
        // keep their contents even if the maps change while encoding continues; a null value in a
        // map would make it throw.
        AdminStatePayload payload = new AdminStatePayload(
            ctx.state.featureSettings(),
            ctx.state.adminSettings(),
            ctx.state.auctionSettings(),
            ctx.state.orderSettings(),
            List.copyOf(ctx.state.serverShopItems().values()),
            List.copyOf(ctx.state.serverSellItems().values()),
            List.copyOf(ctx.state.exchangeRules().values()),
            List.copyOf(ctx.state.exchangeStates().values()),
            ctx.state.dynamicPricingSettings(),
            List.copyOf(ctx.state.ledger().values()),
            List.copyOf(ctx.state.mailbox().values()),
            playerSummaries,
            issues,
            diagnostics,
            selectedTab,
            ctx.selectedTarget.getOrDefault(player.getUUID(), ""),
            List.of(),
            Map.of()
        );
        // The viewer is passed along separately because leaderboard, history and exchange subview
        // data depend on who is looking.
        CompoundTag tag = encodeAdminPayload(payload, player);
        // Overwrites the "Dirty=... | Save=..." text written during encoding, so the client sees
        // only the caller's message under this key.
        tag.putString("message", message);
        return tag;
    }

    /**
     * Fills the Leaderboard/Rankings tab: a heading naming the configured metric, one line per
     * ranked player, and one action per metric the admin can switch to.
     */
    private void buildRankingsTab(AdminStatePayload payload, ListTag lines, java.util.List<AdminActionOption> actions) {
        AdminPlayerRankingMetric metric = payload.adminSettings().playerRankingMetric();
        lines.add(StringTag.valueOf("Leaderboard: " + metric.label()));
        // Each row prints as "#rank name = value", in the order returned by the ranking service
        // for the current metric.
        for (AdminPlayerRankingService.RankedEntry row : AdminPlayerRankingService.build(ctx, payload.playerSummaries(), metric)) {
            lines.add(StringTag.valueOf("#" + row.rank() + " " + row.playerName() + " = " + row.value()));
        }
        // Metrics whose available() is false are skipped, so the admin can pick only metrics that
        // report themselves available.
        for (AdminPlayerRankingMetric option : AdminPlayerRankingMetric.values()) {
            if (!option.available()) {
                continue;
            }
            // The currently configured metric is marked with a leading check mark in its label so
            // the admin can see which one is active.
            boolean selected = option == metric;
            // The action id is built from the metric's enum name, and the same name is passed
            // again in the option, so applying it identifies the metric by name rather than by
            // label text.
            actions.add(new AdminActionOption(
                "ranking_metric_" + option.name(),
                (selected ? "✓ " : "") + option.label(),
                AdminActionCategory.GENERAL,
                AdminActionType.APPLY_RANKING_SETTINGS,
                "rankings",
                "",
                0,
                true,
                option.name(),
                false
            ));
        }
    }

    /**
     * Serializes the payload into the tag the client reads; keys written later can replace earlier
     * ones, as "exchange_rows" and "central_exchange_settings" do for some tabs.
     */
    private CompoundTag encodeAdminPayload(AdminStatePayload payload, ServerPlayer viewer) {
        // The exchange catalog is filled before any exchange data is read, so the exchange rows
        // written further down are not built from an empty catalog.
        if (payload.featureSettings().centralExchangeEnabled()) {
            this.ctx.centralExchangeCatalogService.ensurePopulated(this.ctx.server);
        }
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("admin", true);
        tag.putString("title", "Auction House Admin");
        // Status summary such as "Dirty=true | Save=<status>"; build replaces it with its own
        // message after this method returns.
        tag.putString("message", "Dirty=" + payload.diagnostics().dirty() + " | Save=" + payload.diagnostics().lastSaveStatus());
        tag.putString("selected_tab", payload.selectedTab());
        ListTag tabs = new ListTag();
        // The tab list is recomputed from the payload's feature and admin settings, the same
        // inputs build used to choose the selected tab.
        for (String value : ctx.tabStateBuilder.buildAdminTabs(payload.featureSettings(), payload.adminSettings())) {
            tabs.add(StringTag.valueOf(value));
        }
        tag.put("tabs", tabs);
        tag.put("feature_settings", AdminStateNbtEncoder.encodeFeatureSettings(payload.featureSettings()));
        CompoundTag adminSettingsTag = AdminStateNbtEncoder.encodeAdminSettings(payload.adminSettings());
        // Every dimension key the server knows is listed as its resource location string (for
        // example "minecraft:overworld") and nested inside the admin settings tag for the client
        // to offer as choices.
        net.minecraft.nbt.ListTag knownDimensions = new net.minecraft.nbt.ListTag();
        for (net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> levelKey : ctx.server.levelKeys()) {
            knownDimensions.add(StringTag.valueOf(levelKey.location().toString()));
        }
        adminSettingsTag.put("known_dimensions", knownDimensions);
        tag.put("admin_settings", adminSettingsTag);
        tag.put("auction_settings", AdminStateNbtEncoder.encodeAuctionSettings(payload.auctionSettings()));
        tag.put("order_settings", AdminStateNbtEncoder.encodeOrderSettings(payload.orderSettings()));
        tag.put("dynamic_settings", AdminStateNbtEncoder.encodeDynamicSettings(payload.dynamicPricingSettings()));
        // Central exchange and daily reward settings are read straight from runtime state rather
        // than from the payload, since the payload has no fields for them.
        tag.put("central_exchange_settings", AdminStateNbtEncoder.encodeCentralExchangeSettings(ctx.state.centralExchangeSettings(), ctx.state));
        tag.put("daily_reward_settings", com.melvatra.createauctionhouse.market.persistence.config.DailyRewardSettingsCodec.encode(ctx.state.dailyRewardSettings()));
        // The one selected target id is looked up in the shop, sell and exchange-state maps
        // independently, so an id present in more than one map produces more than one "selected_*"
        // tag, and an id found in none produces nothing.
        if (!payload.selectedTargetId().isBlank()) {
            ServerShopItem selectedShop = ctx.state.serverShopItems().get(payload.selectedTargetId());
            if (selectedShop != null) {
                tag.put("selected_shop", AdminStateNbtEncoder.encodeShopItem(selectedShop));
            }
            ServerSellItem selectedSell = ctx.state.serverSellItems().get(payload.selectedTargetId());
            if (selectedSell != null) {
                tag.put("selected_sell", AdminStateNbtEncoder.encodeSellItem(selectedSell));
            }
            com.melvatra.createauctionhouse.market.domain.CentralExchangeItemState selectedExchange = ctx.state.exchangeStates().get(payload.selectedTargetId());
            if (selectedExchange != null) {
                tag.put("selected_exchange", AdminStateNbtEncoder.encodeExchangeState(selectedExchange));
            }
        }
        // The tab builders append to these two collections; they are serialized after the switch,
        // once validation lines are added.
        ListTag lines = new ListTag();
        List<AdminActionOption> actions = new java.util.ArrayList<>();
        // "Leaderboard" and "Rankings" share one builder; any other unmatched name produces a
        // single "Unknown tab" line and no actions.
        switch (payload.selectedTab()) {
            case "General" -> {
                this.buildGeneralTab(payload, lines, actions);
            }
            case "Players" -> {
                this.buildPlayersTab(payload, lines, actions);
            }
            case "Leaderboard", "Rankings" -> {
                this.buildRankingsTab(payload, lines, actions);
            }
            case "Auctions" -> {
                this.buildAuctionsTab(payload, lines, actions);
            }
            case "Orders" -> this.buildOrdersTab(payload, lines, actions);
            case "Server Shop" -> this.buildShopTab(payload, lines, actions);
            case "Server Sell" -> this.buildSellTab(payload, lines, actions);
            case "Central Exchange" -> {
                this.buildExchangeTab(payload, lines, actions);
            }
            case "Companies" -> {
                this.buildCompaniesTab(payload, lines, actions);
            }
            case "Dynamic Pricing" -> this.buildDynamicTab(payload, lines, actions);
            case "History" -> {
                this.buildHistoryTab(payload, lines, actions);
            }
            case "Mailbox" -> {
                this.buildMailboxTab(payload, lines, actions);
            }
            default -> {
                lines.add(StringTag.valueOf("Unknown tab"));
            }
        }
        // Validation issues are appended after the tab's own lines on every tab, each shown as
        // "SEVERITY: message".
        for (ValidationIssue issue : payload.validationIssues()) {
            lines.add(StringTag.valueOf(issue.severity() + ": " + issue.message()));
        }
        tag.put("lines", lines);
        // Actions are encoded in the order the tab builder added them, which is the order the
        // client receives.
        ListTag actionTags = new ListTag();
        for (AdminActionOption action : actions) {
            actionTags.add(MarketActionEncoder.encodeAction(action));
        }
        tag.put("actions", actionTags);
        tag.putString("selected_target", payload.selectedTargetId());
        // When the exchange is enabled these rows go out on every tab; the "Central Exchange" case
        // below writes the same key again with freshly populated data.
        if (payload.featureSettings().centralExchangeEnabled()) {
            tag.put("exchange_rows", MarketUiPayloadEncoder.exchangeRowsForSync(this.ctx, this.ctx.centralExchangeCatalogService.liveCatalogStates(), null));
        }
        // Player rows are always included, regardless of the selected tab.
        tag.put("player_rows", MarketUiPayloadEncoder.playerSummaryRows(payload.playerSummaries()));
        AdminSettings rankingSettings = payload.adminSettings();
        tag.putBoolean("show_player_rankings", rankingSettings.showPlayerRankings());
        tag.putString("player_ranking_metric", rankingSettings.playerRankingMetric().name());
        // The leaderboard block is sent only when rankings are switched on; otherwise the client
        // gets just the flag and the metric name.
        if (rankingSettings.showPlayerRankings()) {
            AdminPlayerRankingMetric metric = rankingSettings.playerRankingMetric();
            List<AdminPlayerRankingService.CombinedEntry> ranked =
                    AdminPlayerRankingService.buildCombined(this.ctx, payload.playerSummaries(), metric);
            // The viewer is added to the ranked list if the ranking service left them out, so the
            // client can always locate the viewer's own position.
            ranked = AdminPlayerRankingService.ensureViewerIncluded(
                    this.ctx, ranked,
                    viewer.getUUID(), viewer.getGameProfile().getName(), metric);
            // A new revision number is taken from the runtime on every build that includes the
            // leaderboard.
            tag.putLong("leaderboard_revision", this.ctx.nextLeaderboardRevision());
            tag.put("player_leaderboard_rows", MarketUiPayloadEncoder.playerLeaderboardRows(ranked));
            AdminPlayerRankingService.CombinedEntry viewerEntry =
                    AdminPlayerRankingService.entryForPlayer(ranked, viewer.getUUID());
            tag.putString("viewer_player_id", viewer.getUUID().toString());
            // -1 marks that no ranked entry matched the viewer's UUID.
            tag.putInt("viewer_ranking_rank", viewerEntry == null ? -1 : viewerEntry.rank());
            tag.putString("viewer_ranking_name", viewer.getGameProfile().getName());
            // The count is taken after viewer inclusion, so it can be one more than the number of
            // ranked players.
            tag.putInt("leaderboard_row_count", ranked.size());
        }
        // Per-player analytics are encoded only when the Players tab is open and a target id is
        // set; the target id is read as a player id there.
        if ("Players".equals(payload.selectedTab()) && !payload.selectedTargetId().isBlank()) {
            AdminPlayerAnalyticsEncoder.encode(this.ctx, tag, payload.selectedTargetId(), payload.playerSummaries());
        }
        tag.put("validation_rows", MarketUiPayloadEncoder.validationRows(payload.validationIssues()));
        // Second pass adds tab-specific row lists; tabs without a case here (such as "General",
        // "Players", "Dynamic Pricing" or the leaderboard tabs) get no extra rows.
        switch (payload.selectedTab()) {
            case "Auctions" -> {
                // Only open listings go into these rows, unlike the Auctions tab text lines, which
                // print every listing regardless of status.
                tag.put("admin_listings", MarketUiPayloadEncoder.listingRows(this.ctx, this.ctx.state.listings().values().stream().filter(listing -> listing.isOpen()).toList(), null));
            }
            case "Orders" -> tag.put("admin_orders", MarketUiPayloadEncoder.orderRows(this.ctx, this.ctx.state.orders().values().stream().filter(order -> order.isOpen()).toList(), null));
            case "Server Shop" -> tag.put("shop_rows", MarketUiPayloadEncoder.shopRows(this.ctx, List.copyOf(this.ctx.state.serverShopItems().values()), ""));
            case "Server Sell" -> tag.put("sell_rows", MarketUiPayloadEncoder.sellRows(this.ctx, List.copyOf(this.ctx.state.serverSellItems().values()), ""));
            case "History" -> {
                // The viewer's wallet balance and exchange bank holdings are summed in mills and
                // passed as one combined figure to the ledger row encoder.
                long walletMills = SpurMoney.toMills(this.ctx.currencyService.getSpurBalance(viewer));
                long bankMills = this.ctx.exchangeBankService.heldMills(viewer.getUUID());
                // History rows keep only entries where the viewer is the primary or secondary
                // player, sorted by highest timestamp first and capped at 200; the text lines
                // built for this tab instead show the latest 25 across all players.
                tag.put("history_rows", MarketUiPayloadEncoder.ledgerRows(this.ctx,
                        payload.ledgerEntries().stream()
                                .filter(entry -> viewer.getUUID().equals(entry.primaryPlayerId()) || viewer.getUUID().equals(entry.secondaryPlayerId()))
                                .sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed())
                                .limit(200L)
                                .toList(),
                        viewer.getUUID(),
                        walletMills + bankMills));
            }
            // Mailbox rows cover all players, sorted by highest createdAt first and capped at 500,
            // while the tab's text lines stop at 40.
            case "Mailbox" -> tag.put("admin_mailbox_rows", MarketUiPayloadEncoder.mailboxRows(this.ctx, payload.mailboxEntries().stream().sorted(Comparator.comparingLong(MailboxEntry::createdAt).reversed()).limit(500L).toList()));
            case "Companies" -> {
                // One ListTag is stored under two keys, so both names refer to the same row data.
                ListTag companyRows = MarketUiPayloadEncoder.companyStockRows(this.ctx);
                tag.put("company_rows", companyRows);
                tag.put("company_stock_rows", companyRows);
                tag.putBoolean("ftb_teams_available", this.ctx.companyStockService.teamsAvailable());
                // Re-encodes the central exchange settings with the same inputs used earlier,
                // replacing the earlier value under this key.
                tag.put("central_exchange_settings", AdminStateNbtEncoder.encodeCentralExchangeSettings(ctx.state.centralExchangeSettings(), ctx.state));
            }
            case "Central Exchange" -> {
                // Populates the catalog here as well, since the earlier call ran only when the
                // central exchange feature flag was on.
                this.ctx.centralExchangeCatalogService.ensurePopulated(this.ctx.server);
                // The stored subview for this viewer, or an empty string when none is stored, is
                // normalized through ExchangeSubview.normalizeAdmin before being sent.
                tag.putString("exchange_subview", ExchangeSubview.normalizeAdmin(this.ctx.exchangeSubview.getOrDefault(viewer.getUUID(), "")));
                tag.put("exchange_rows", MarketUiPayloadEncoder.exchangeRowsForSync(this.ctx, this.ctx.centralExchangeCatalogService.liveCatalogStates(), null));
                tag.put("central_exchange_settings", AdminStateNbtEncoder.encodeCentralExchangeSettings(ctx.state.centralExchangeSettings(), ctx.state));
                CompoundTag exchangeCtx = new CompoundTag();
                // The 24-hour market summary is nested under "exchange_context" rather than placed
                // at the top level of the tag.
                exchangeCtx.put("summary_24h", ExchangeMarketAnalytics.encodeExchangeSummary(this.ctx));
                tag.put("exchange_context", exchangeCtx);
            }
        }
        return tag;
    }

    /**
     * Fills the General tab with availability flags, collection sizes and schema and save status,
     * plus feature toggles and maintenance actions.
     */
    private void buildGeneralTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        lines.add(StringTag.valueOf("Numismatics: " + payload.diagnostics().numismaticsAvailable()));
        lines.add(StringTag.valueOf("Create: " + payload.diagnostics().createAvailable()));
        // Listing and order counts come from runtime state and include entries of every status,
        // while shop and sell counts come from the payload snapshots.
        lines.add(StringTag.valueOf("Listings=" + this.ctx.state.listings().size() + ", Orders=" + this.ctx.state.orders().size() + ", Shop=" + payload.serverShopItems().size() + ", Sell=" + payload.serverSellItems().size()));
        lines.add(StringTag.valueOf("ExchangeItems=" + payload.centralExchangeStates().size() + ", Ledger=" + payload.ledgerEntries().size() + ", Mailbox=" + payload.mailboxEntries().size()));
        lines.add(StringTag.valueOf("Schema=" + MarketSchemaVersion.V1.version() + ", LastSave=" + payload.diagnostics().lastSaveStatus() + ", LastReload=" + payload.diagnostics().lastReloadStatus()));
        // Each toggle is identified only by a short feature key such as "auctions" or "pricing".
        actions.add(MarketActionEncoder.toggle("Toggle Auctions", "auctions"));
        actions.add(MarketActionEncoder.toggle("Toggle Orders", "orders"));
        actions.add(MarketActionEncoder.toggle("Toggle Shop", "shop"));
        actions.add(MarketActionEncoder.toggle("Toggle Sell", "sell"));
        actions.add(MarketActionEncoder.toggle("Toggle Exchange", "exchange"));
        actions.add(MarketActionEncoder.toggle("Toggle Pricing", "pricing"));
        // The OP level moves in steps of one in either direction, while both fees can only be
        // raised here, in steps of 10.
        actions.add(MarketActionEncoder.adjustInt("Admin OP +", AdminActionType.ADJUST_GENERAL_INT, "opLevel", 1L));
        actions.add(MarketActionEncoder.adjustInt("Admin OP -", AdminActionType.ADJUST_GENERAL_INT, "opLevel", -1L));
        actions.add(MarketActionEncoder.adjustLong("Listing Fee +10", AdminActionType.ADJUST_GENERAL_LONG, "listingFee", 10L));
        actions.add(MarketActionEncoder.adjustLong("Order Fee +10", AdminActionType.ADJUST_GENERAL_LONG, "orderFee", 10L));
        actions.add(MarketActionEncoder.simple(AdminActionType.VALIDATE, "Validate", "general", false));
        actions.add(MarketActionEncoder.simple(AdminActionType.SAVE, "Save Config", "general", false));
        actions.add(MarketActionEncoder.simple(AdminActionType.RELOAD, "Reload Config", "general", false));
        actions.add(MarketActionEncoder.simple(AdminActionType.REBUILD_INDEXES, "Rebuild Indexes", "general", false));
        // This action is the only one on this tab whose final flag is true, matching the other
        // clearing and reset actions in this file.
        actions.add(MarketActionEncoder.simple(AdminActionType.CLEAR_BROKEN_ENTRIES, "Clear Broken Entries", "general", true));
    }

    /**
     * Fills the Players tab with one summary line and one select action per player, with the
     * player's UUID string as the action target.
     */
    private void buildPlayersTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        for (PlayerSummary summary : payload.playerSummaries()) {
            lines.add(StringTag.valueOf(summary.playerName() + " | spur=" + summary.spurBalance() + " | listings=" + summary.activeListings() + " | orders=" + summary.activeOrders()));
            actions.add(new AdminActionOption("player_select_" + summary.playerId(), "Select " + summary.playerName(), AdminActionCategory.PLAYERS, AdminActionType.PLAYER_SELECT, summary.playerId().toString(), "", 0L, true, "", false));
        }
        String selected = payload.selectedTargetId();
        // Per-player actions appear only while a target is selected, and all of them act on that
        // stored target id.
        if (!selected.isBlank()) {
            actions.add(new AdminActionOption("player_clear_listings", "Clear Listings", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_CLEAR_LISTINGS, selected, "", 0L, true, "", true));
            actions.add(new AdminActionOption("player_clear_orders", "Clear Orders", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_CLEAR_ORDERS, selected, "", 0L, true, "", true));
            actions.add(new AdminActionOption("player_clear_mailbox", "Clear Mailbox", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_CLEAR_MAILBOX, selected, "", 0L, true, "", true));
            // Compensate and deduct carry a fixed amount of 100 in the option rather than an
            // amount typed in by the admin.
            actions.add(new AdminActionOption("player_compensate", "Compensate 100", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_COMPENSATE, selected, "", 100L, true, "", false));
            actions.add(new AdminActionOption("player_deduct", "Deduct 100", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_DEDUCT, selected, "", 100L, true, "", false));
            actions.add(new AdminActionOption("player_refresh_balance", "Refresh balance", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_REFRESH_BALANCE, selected, "", 0L, true, "", false));
            actions.add(new AdminActionOption("player_set_wallet", "Set wallet", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_SET_WALLET, selected, "", 0L, true, "", false));
            actions.add(new AdminActionOption("player_reset_bank", "Reset exchange bank", AdminActionCategory.PLAYERS, AdminActionType.PLAYER_RESET_EXCHANGE_BANK, selected, "", 0L, true, "", true));
        }
    }

    /**
     * Fills the Auctions tab with the current auction settings, one line per listing of any
     * status, toggles and upward adjustments.
     */
    private void buildAuctionsTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        AuctionSettings s = payload.auctionSettings();
        lines.add(StringTag.valueOf("creation=" + s.allowListingCreation() + ", cancel=" + s.allowListingCancellation() + ", partial=" + s.allowPartialPurchases() + ", selfBuy=" + s.allowSelfBuy()));
        lines.add(StringTag.valueOf("min/max price=" + s.minUnitPriceSpur() + "/" + s.maxUnitPriceSpur() + ", fee=" + s.listingCreationFeeSpur() + ", tax=" + s.saleTaxPercent()));
        for (Listing listing : this.ctx.state.listings().values()) {
            lines.add(StringTag.valueOf("Listing #" + listing.id() + " " + listing.itemKey().itemId() + " seller=" + listing.sellerId() + " remaining=" + listing.remainingQuantity() + " status=" + listing.status()));
        }
        // Toggle targets "create", "cancel", "partial" and "selfBuy" name which auction setting
        // flips.
        actions.add(new AdminActionOption("auc_toggle_create", "Toggle Listing Creation", AdminActionCategory.AUCTIONS, AdminActionType.TOGGLE_AUCTION_SETTING, "create", "", 0L, true, "", false));
        actions.add(new AdminActionOption("auc_toggle_cancel", "Toggle Listing Cancellation", AdminActionCategory.AUCTIONS, AdminActionType.TOGGLE_AUCTION_SETTING, "cancel", "", 0L, true, "", false));
        actions.add(new AdminActionOption("auc_toggle_partial", "Toggle Partial Purchases", AdminActionCategory.AUCTIONS, AdminActionType.TOGGLE_AUCTION_SETTING, "partial", "", 0L, true, "", false));
        actions.add(new AdminActionOption("auc_toggle_self", "Toggle Self Buy", AdminActionCategory.AUCTIONS, AdminActionType.TOGGLE_AUCTION_SETTING, "selfBuy", "", 0L, true, "", false));
        // Every adjustment here is positive: min price +1, max price +10, fee +1, tax +1.
        actions.add(MarketActionEncoder.adjustLong("Min Price +1", AdminActionType.ADJUST_AUCTION_LONG, "minPrice", 1L));
        actions.add(MarketActionEncoder.adjustLong("Max Price +10", AdminActionType.ADJUST_AUCTION_LONG, "maxPrice", 10L));
        actions.add(MarketActionEncoder.adjustLong("Fee +1", AdminActionType.ADJUST_AUCTION_LONG, "fee", 1L));
        actions.add(MarketActionEncoder.adjustInt("Tax +1", AdminActionType.ADJUST_AUCTION_INT, "tax", 1L));
    }

    /**
     * Mirrors the Auctions tab for buy orders: settings summary, one line per order of any status,
     * toggles and upward adjustments.
     */
    private void buildOrdersTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        OrderSettings s = payload.orderSettings();
        lines.add(StringTag.valueOf("create=" + s.allowOrderCreation() + ", cancel=" + s.allowOrderCancellation() + ", partial=" + s.allowPartialFulfillment() + ", selfFill=" + s.allowSelfFill()));
        lines.add(StringTag.valueOf("min/max offer=" + s.minUnitOfferSpur() + "/" + s.maxUnitOfferSpur() + ", fee=" + s.orderCreationFeeSpur() + ", tax=" + s.fulfillmentTaxPercent()));
        for (Order order : this.ctx.state.orders().values()) {
            lines.add(StringTag.valueOf("Order #" + order.id() + " " + order.itemKey().itemId() + " buyer=" + order.buyerId() + " remaining=" + order.remainingQuantity() + " status=" + order.status()));
        }
        // Order toggles reuse the keys "create", "cancel" and "partial" but use "selfFill" where
        // auctions use "selfBuy".
        actions.add(new AdminActionOption("ord_toggle_create", "Toggle Order Creation", AdminActionCategory.ORDERS, AdminActionType.TOGGLE_ORDER_SETTING, "create", "", 0L, true, "", false));
        actions.add(new AdminActionOption("ord_toggle_cancel", "Toggle Order Cancellation", AdminActionCategory.ORDERS, AdminActionType.TOGGLE_ORDER_SETTING, "cancel", "", 0L, true, "", false));
        actions.add(new AdminActionOption("ord_toggle_partial", "Toggle Partial Fill", AdminActionCategory.ORDERS, AdminActionType.TOGGLE_ORDER_SETTING, "partial", "", 0L, true, "", false));
        actions.add(new AdminActionOption("ord_toggle_self", "Toggle Self Fill", AdminActionCategory.ORDERS, AdminActionType.TOGGLE_ORDER_SETTING, "selfFill", "", 0L, true, "", false));
        actions.add(MarketActionEncoder.adjustLong("Min Offer +1", AdminActionType.ADJUST_ORDER_LONG, "minOffer", 1L));
        actions.add(MarketActionEncoder.adjustLong("Max Offer +10", AdminActionType.ADJUST_ORDER_LONG, "maxOffer", 10L));
        actions.add(MarketActionEncoder.adjustLong("Fee +1", AdminActionType.ADJUST_ORDER_LONG, "fee", 1L));
        actions.add(MarketActionEncoder.adjustInt("Tax +1", AdminActionType.ADJUST_ORDER_INT, "tax", 1L));
    }

    /**
     * Adds only text lines, one per shop item with price, enabled flag and revenue counter; this
     * tab offers no actions.
     */
    private void buildShopTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        for (ServerShopItem item : payload.serverShopItems()) {
            lines.add(StringTag.valueOf(item.id() + " | " + item.displayName() + " | price=" + item.basePriceSpur() + " | enabled=" + item.enabled() + " | revenue=" + item.revenueCounter()));
        }
    }

    /**
     * Like the shop tab, this adds one line per sell item showing its payout and total payout
     * counter, and offers no actions.
     */
    private void buildSellTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        for (ServerSellItem item : payload.serverSellItems()) {
            lines.add(StringTag.valueOf(item.id() + " | " + item.displayName() + " | payout=" + item.basePayoutSpur() + " | enabled=" + item.enabled() + " | total=" + item.totalPayoutCounter()));
        }
    }

    /**
     * Adds two status lines and no actions; the company rows themselves are written in the second
     * switch of encodeAdminPayload.
     */
    private void buildCompaniesTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        lines.add(StringTag.valueOf("FTB Teams: " + (this.ctx.companyStockService.teamsAvailable() ? "available" : "not loaded")));
        lines.add(StringTag.valueOf("Companies tracked: " + this.ctx.state.companyStocks().size()));
    }

    /**
     * Fills the Central Exchange tab; when the feature is disabled it adds one line and returns
     * before any action is offered.
     */
    private void buildExchangeTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        if (!payload.featureSettings().centralExchangeEnabled()) {
            lines.add(StringTag.valueOf("Central Exchange is disabled."));
            return;
        }
        // The first line is the user-facing message from the exchange config validation.
        lines.add(StringTag.valueOf(this.ctx.centralExchangeConfigService.validate(payload.featureSettings().centralExchangeEnabled()).userMessage()));
        // These three actions apply to every exchange item and need no selection; the candle reset
        // uses the literal target "all".
        actions.add(new AdminActionOption("exchange_reset_qty_all", "Reset all stock quantities", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_ALL_QUANTITY, "", "", 0L, true, "", true));
        actions.add(new AdminActionOption("exchange_reset_all_metrics", "Clear ALL exchange metrics", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_ALL_METRICS, "", "", 0L, true, "", true));
        actions.add(new AdminActionOption("exchange_reset_candles_all", "Reset all OHLCV candles", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.RESET_EXCHANGE_CANDLES, "all", "", 0L, true, "", true));
        // Item-level actions appear only when a target id is selected, and they reuse that id as
        // the item identifier.
        if (!payload.selectedTargetId().isBlank()) {
            // The base price adjustment carries a fixed step of 5 in the option.
            actions.add(new AdminActionOption("exchange_price", "Base Price +5", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_ADJUST_PRICE, payload.selectedTargetId(), "", 5L, true, "", false));
            actions.add(new AdminActionOption("exchange_reset_qty", "Reset Quantity", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_QUANTITY, payload.selectedTargetId(), "", 0L, true, "", true));
            actions.add(new AdminActionOption("exchange_reset_item_metrics", "Clear item metrics", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_ITEM_METRICS, payload.selectedTargetId(), "", 0L, true, "", true));
            actions.add(new AdminActionOption("exchange_snap", "Append Snapshot", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.APPEND_EXCHANGE_SNAPSHOT, payload.selectedTargetId(), "", 0L, true, "", false));
            actions.add(new AdminActionOption("exchange_reset_snap", "Reset Snapshots", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_SNAPSHOTS, payload.selectedTargetId(), "", 0L, true, "", true));
            actions.add(new AdminActionOption("exchange_reset_candles", "Reset OHLCV candles", AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.RESET_EXCHANGE_CANDLES, payload.selectedTargetId(), "", 0L, true, "", true));
        }
    }

    /**
     * Fills the Dynamic Pricing tab with one settings line and three actions.
     */
    private void buildDynamicTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        DynamicPricingSettings s = payload.dynamicPricingSettings();
        lines.add(StringTag.valueOf("enabled=" + s.enabled() + ", interval=" + s.updateIntervalSeconds() + ", smoothing=" + s.smoothingFactor() + ", freeze=" + s.freezeAllPrices()));
        // Both toggles share the DYNAMIC_TOGGLE type and are told apart by their targets,
        // "enabled" and "freeze".
        actions.add(new AdminActionOption("dyn_enabled", "Toggle Dynamic Pricing", AdminActionCategory.DYNAMIC_PRICING, AdminActionType.DYNAMIC_TOGGLE, "enabled", "", 0L, true, "", false));
        actions.add(new AdminActionOption("dyn_freeze", "Toggle Freeze", AdminActionCategory.DYNAMIC_PRICING, AdminActionType.DYNAMIC_TOGGLE, "freeze", "", 0L, true, "", false));
        // The interval can only be raised here, in 60-second steps.
        actions.add(new AdminActionOption("dyn_interval", "Interval +60s", AdminActionCategory.DYNAMIC_PRICING, AdminActionType.DYNAMIC_ADJUST, "interval", "", 60L, true, "", false));
    }

    /**
     * Shows the 25 ledger entries with the highest timestamps across all players, plus a single
     * Clear Ledger action.
     */
    private void buildHistoryTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        payload.ledgerEntries().stream().sorted(Comparator.comparingLong(LedgerEntry::timestamp).reversed()).limit(25L).forEach(entry -> lines.add(StringTag.valueOf(entry.id() + " | " + entry.actionType() + " | " + entry.system() + " | " + entry.netSpurValue() + " | " + entry.result())));
        actions.add(new AdminActionOption("ledger_clear", "Clear Ledger", AdminActionCategory.LEDGER, AdminActionType.LEDGER_CLEAR, "", "", 0L, true, "", true));
    }

    /**
     * Counts entries by status in three separate passes; an entry with any status other than these
     * three appears only in Total.
     */
    private void buildMailboxTab(AdminStatePayload payload, ListTag lines, List<AdminActionOption> actions) {
        long pending = payload.mailboxEntries().stream().filter(e -> e.status() == MailboxEntry.Status.PENDING).count();
        long claimed = payload.mailboxEntries().stream().filter(e -> e.status() == MailboxEntry.Status.CLAIMED).count();
        long invalid = payload.mailboxEntries().stream().filter(e -> e.status() == MailboxEntry.Status.INVALID).count();
        lines.add(StringTag.valueOf("Total=" + payload.mailboxEntries().size() + " | pending=" + pending + " | claimed=" + claimed + " | invalid=" + invalid));
        // Lists the 40 entries with the highest createdAt values, showing player, type, status and
        // source.
        payload.mailboxEntries().stream()
                .sorted(Comparator.comparingLong(MailboxEntry::createdAt).reversed())
                .limit(40L)
                .forEach(entry -> lines.add(StringTag.valueOf("#" + entry.id() + " player=" + entry.playerId() + " type=" + entry.type() + " status=" + entry.status() + " source=" + entry.source())));
        // The clear action is filed under MAINTENANCE rather than a mailbox category, and it
        // carries a description string alongside its label.
        actions.add(new AdminActionOption(
                "mailbox_clear_all", "Clear All Pending Mailboxes",
                AdminActionCategory.MAINTENANCE, AdminActionType.CLEAR_ALL_MAILBOXES,
                "", "", 0L, true,
                "Removes every pending mailbox entry for all players", true));
    }
}
