/*
 * Client-side market screen that holds the latest synced MarketUiState together with UI-only
 * drafts: filters, sorts, expanded tree rows, chart mode, an admin tuning tag and modal
 * bookkeeping. apply() swaps in each new server state and refreshes formatters, the action factory
 * and leaderboard tables. It shows action-result toasts, then chooses a light layout refresh for
 * silent syncs that keep the same chrome, or a full structure rebuild otherwise. tick() feeds
 * table selections back to the server: for the active tab it reads the table's first selected key
 * and sends a selection action only when that key differs from the last one sent. compose() builds
 * an admin or player body and wraps it in chrome. The player, catalog-edit and scratchoff modals
 * follow a request, should-open, opened, closed handshake kept in fields here.
 */
package com.melvatra.createauctionhouse.market.ui;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.service.MarketTabs;
import com.melvatra.createauctionhouse.market.ui.compose.AdminMarketViewFactory;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeChartsPanelFactory;
import com.melvatra.createauctionhouse.market.ui.compose.ExchangeItemTableSupport;
import com.melvatra.createauctionhouse.market.ui.compose.MarketActionFactory;
import com.melvatra.createauctionhouse.market.ui.compose.MarketChromeFactory;
import com.melvatra.createauctionhouse.market.ui.compose.MarketUiFormatters;
import com.melvatra.createauctionhouse.market.ui.compose.PlayerMarketViewFactory;
import com.melvatra.createauctionhouse.market.ui.mguicompat.adapter.LegacyModernScreenHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.StockChartPanel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome.ScreenChromeOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.Density;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.model.CompanyStockRow;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRankingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Fields on this screen hold view state across rebuilds, since compose constructs fresh view
 * factories on every call.
 */
public final class MarketShellScreen extends LegacyModernScreenHost {
    /**
     * Set by the constructor and replaced wholesale only in apply; compose and tick read whatever
     * was applied last.
     */
    private MarketUiState state;
    /**
     * Keyed by table ids such as "browse" or "orders". Entries are created lazily by
     * tableViewModel, and pushTableFilter only reaches entries that already exist.
     */
    private final Map<String, TableViewModel> tableViewModels = new HashMap<>();
    /**
     * Built once in the constructor, re-bound to each new state in apply, and used by the
     * selection trackers to send AdminActions.
     */
    private final MarketActionFactory actions;
    /** Draft quantities for counter rows. */
    public final MarketRowQuantityState rowQuantities = new MarketRowQuantityState();
    /** Expanded row ids in the exchange tree. */
    public final Set<String> exchangeExpandedIds = new HashSet<>();
    public final Set<String> exchangeCompanyExpandedIds = new HashSet<>();
    /** Chart mode: true = candles. Kept on the GUI, not in synced state. */
    public boolean exchangeChartUseCandles = true;
    /**
     * Last exchange item id sent from the exchange table; syncKeySelection compares against it so
     * the same selection is not sent twice.
     */
    private String lastSyncedExchangeId = "";
    private String lastSyncedCompanyId = "";
    /**
     * Filter texts start empty and every setter turns null into ""; the transaction type filter
     * defaults to "ALL" instead.
     */
    private String adminShopFilter = "";
    private String adminSellFilter = "";
    private String adminPlayerTxFilter = "";
    private String adminPlayerTxTypeFilter = "ALL";
    private String adminPlayerDirectoryFilter = "";
    private String adminPlayersSubview = "directory";
    private String listingTableFilter = "";
    private String orderTableFilter = "";
    private String exchangeItemFilter = "";
    /**
     * Sort keys start at "name_asc"; setters pass values through
     * ExchangeItemTableSupport.normalizeSort before storing.
     */
    private String exchangeItemSort = "name_asc";
    private String contractDemandFilter = "";
    private String contractDemandSort = "name_asc";
    /**
     * Seeded once from the caller's selected item in trackContractDemandPicker, then updated each
     * time a new demand item is sent.
     */
    private String lastSyncedContractDemandId = "";
    private String exchangeChartPickerFilter = "";
    private String lastSyncedChartPickerId = "";
    /**
     * Non-null only during a chart picker session. tick polls the session while a modal is showing
     * and ends it as soon as the overlay has no modal.
     */
    private TableViewModel chartPickerVm;
    private java.util.List<ExchangeMarketRow> chartPickerRows = java.util.List.of();
    private MarketActionFactory chartPickerActions;
    private Runnable chartPickerOnClose;
    /**
     * Player modal handshake: the pending id is set by requestPlayerModal and cleared on open,
     * while playerModalOpenFor holds the id of the modal currently open.
     */
    private String pendingPlayerModalId = "";
    private String playerModalOpenFor = "";
    private String pendingCatalogEditId = "";
    /**
     * Pairs with pendingCatalogEditId to tell shop catalog requests from sell catalog requests.
     */
    private boolean pendingCatalogEditShop = true;
    private String catalogEditModalOpenFor = "";
    /**
     * Set to 2 on apply's light-refresh path; tick counts it down and skips selection syncing
     * while it is positive.
     */
    private int suppressSelectionSyncTicks = 0;
    private Runnable leaderboardTableRefresh;

    /** Callback run on every state apply to refresh leaderboard tables. */
    public void setLeaderboardTableRefresh(Runnable refresh) {
        this.leaderboardTableRefresh = refresh;
    }
    /**
     * Weak so the screen does not keep a chart alive after its component tree is discarded; get()
     * returns null until a chart registers.
     */
    private java.lang.ref.WeakReference<StockChartPanel> exchangeChartRef = new java.lang.ref.WeakReference<>(null);
    private String exchangeChartBoundItemId = "";
    /**
     * Shared mutable tag returned by reference from its accessor; only edits made through
     * patchAdminExchangeTuningDraft schedule a rebuild.
     */
    private final CompoundTag adminExchangeTuningDraft = new CompoundTag();
    /**
     * Consumed and reset on the next tick, which closes popovers and marks the structure dirty.
     */
    private boolean pendingStructureRebuild;
    /**
     * The pending and consumed flags make consumeDailyScratchoffRevealPending report true only
     * once per requestDailyScratchoffReveal.
     */
    private boolean pendingDailyScratchoffReveal;
    private boolean dailyScratchoffRevealConsumed;
    private boolean dailyScratchoffModalOpen;

    /**
     * A null item id is stored as "", which makes refreshExchangeChart do nothing until a real id
     * is registered.
     */
    public void registerExchangeChart(StockChartPanel chart, String itemId) {
        this.exchangeChartRef = new java.lang.ref.WeakReference<>(chart);
        this.exchangeChartBoundItemId = itemId == null ? "" : itemId;
    }

    /**
     * Updates the registered chart in place from the next state. It returns early if the chart was
     * collected, no item is bound, or the bound item is absent from the exchange rows, in which
     * case the chart keeps its old bars.
     */
    public void refreshExchangeChart(MarketUiState next) {
        StockChartPanel chart = exchangeChartRef.get();
        if (chart == null || exchangeChartBoundItemId.isBlank()) {
            return;
        }
        ExchangeMarketRow row = com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec.exchange(next).stream()
                .filter(r -> r.itemId().equals(exchangeChartBoundItemId))
                .findFirst()
                .orElse(null);
        if (row == null) {
            return;
        }
        chart.setBars(ExchangeChartsPanelFactory.toOhlcBars(row));
    }

    /** Shows a toast through the market overlay. */
    public void notifyUser(Component message) {
        marketOverlay().notify(message);
    }

    /**
     * Returns the live tag rather than a copy, so direct edits by callers change the draft without
     * scheduling a rebuild.
     */
    public CompoundTag adminExchangeTuningDraft() {
        return adminExchangeTuningDraft;
    }

    public void requestStructureRebuild() {
        this.pendingStructureRebuild = true;
    }

    /**
     * Applies edits to the admin exchange tuning draft and schedules a structure rebuild on the next tick.
     */
    public void patchAdminExchangeTuningDraft(Consumer<CompoundTag> edit) {
        // A null edit leaves the draft untouched but still schedules the rebuild.
        if (edit != null) {
            edit.accept(adminExchangeTuningDraft);
        }
        requestStructureRebuild();
    }

    public void clearAdminExchangeTuningDraft() {
        // The keys are copied first so the loop does not iterate the same key set it removes from.
        // Clearing does not request a rebuild.
        for (String key : List.copyOf(adminExchangeTuningDraft.getAllKeys())) {
            adminExchangeTuningDraft.remove(key);
        }
    }

    public void setAdminShopFilter(String filter) {
        adminShopFilter = filter == null ? "" : filter;
        // Has no effect on the table until its view model exists; the stored field still keeps the
        // text.
        pushTableFilter("admin_shop", adminShopFilter);
    }

    public void setAdminSellFilter(String filter) {
        adminSellFilter = filter == null ? "" : filter;
        pushTableFilter("admin_sell", adminSellFilter);
    }

    public String adminShopFilter() {
        return adminShopFilter;
    }

    public String adminSellFilter() {
        return adminSellFilter;
    }

    /**
     * This filter is not pushed into a table view model; the layout is re-marked so the composer
     * reads the new value.
     */
    public void setAdminPlayerTxFilter(String filter) {
        adminPlayerTxFilter = filter == null ? "" : filter;
        markLayoutDirty();
    }

    public String adminPlayerTxFilter() {
        return adminPlayerTxFilter;
    }

    public void setAdminPlayerTxTypeFilter(String filter) {
        // Null or blank both map to "ALL", so the type filter never holds an empty value.
        adminPlayerTxTypeFilter = filter == null || filter.isBlank() ? "ALL" : filter;
        markLayoutDirty();
    }

    public String adminPlayerTxTypeFilter() {
        return adminPlayerTxTypeFilter;
    }

    public String adminPlayerDirectoryFilter() {
        return adminPlayerDirectoryFilter;
    }

    public void setAdminPlayerDirectoryFilter(String filter) {
        adminPlayerDirectoryFilter = filter == null ? "" : filter;
        markLayoutDirty();
    }

    public void setAdminPlayersSubview(String subview) {
        // Any value other than "rankings", null included, selects "directory"; the layout is only
        // marked dirty on a real change.
        String next = "rankings".equals(subview) ? "rankings" : "directory";
        if (!next.equals(adminPlayersSubview)) {
            adminPlayersSubview = next;
            markLayoutDirty();
        }
    }

    public String adminPlayersSubview() {
        return adminPlayersSubview;
    }

    public String listingTableFilter() {
        return listingTableFilter;
    }

    /**
     * One listing filter drives three tables: browse, server_shop and server_sell.
     */
    public void setListingTableFilter(String filter) {
        listingTableFilter = filter == null ? "" : filter;
        pushTableFilter("browse", listingTableFilter);
        pushTableFilter("server_shop", listingTableFilter);
        pushTableFilter("server_sell", listingTableFilter);
    }

    public String orderTableFilter() {
        return orderTableFilter;
    }

    public void setOrderTableFilter(String filter) {
        orderTableFilter = filter == null ? "" : filter;
        pushTableFilter("orders", orderTableFilter);
    }

    public String exchangeItemFilter() {
        return exchangeItemFilter;
    }

    public String exchangeItemSort() {
        return exchangeItemSort;
    }

    /**
     * Shared by the admin and player exchange catalog tables, and the layout is also re-marked.
     */
    public void setExchangeItemFilter(String filter) {
        exchangeItemFilter = filter == null ? "" : filter;
        pushTableFilter("exchange_catalog", exchangeItemFilter);
        pushTableFilter("player_exchange_catalog", exchangeItemFilter);
        markLayoutDirty();
    }

    public void setExchangeItemSort(String sort) {
        // The sort is not pushed into a view model; it is stored for the composer, and the layout
        // is re-marked.
        exchangeItemSort = ExchangeItemTableSupport.normalizeSort(sort);
        markLayoutDirty();
    }

    public String contractDemandFilter() {
        return contractDemandFilter;
    }

    public String contractDemandSort() {
        return contractDemandSort;
    }

    public void setContractDemandFilter(String filter) {
        contractDemandFilter = filter == null ? "" : filter;
        pushTableFilter("contract_demand_catalog", contractDemandFilter);
        markLayoutDirty();
    }

    public void setContractDemandSort(String sort) {
        contractDemandSort = ExchangeItemTableSupport.normalizeSort(sort);
        markLayoutDirty();
    }

    /**
     * The seed applies only while nothing has been synced yet, so a selection that already matches
     * the server's item sends nothing. For example, with the tracker empty and selectedItemId "a",
     * it seeds "a", and a later row selection of "b" sends a PLAYER_UPDATE_DRAFT carrying "b" both
     * as the value and in the data tag.
     */
    public void trackContractDemandPicker(TableViewModel vm, java.util.List<ExchangeMarketRow> rows, String selectedItemId) {
        if (selectedItemId != null && !selectedItemId.isBlank() && lastSyncedContractDemandId.isBlank()) {
            lastSyncedContractDemandId = selectedItemId;
        }
        syncKeySelection(vm, rows, ExchangeMarketRow::itemId, lastSyncedContractDemandId, id -> {
            lastSyncedContractDemandId = id;
            CompoundTag data = new CompoundTag();
            data.putString("contractScheduleItem", id);
            actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.PLAYER_UPDATE_DRAFT,
                    "contractScheduleItem", id, 0, false, data));
        });
    }

    public String exchangeChartPickerFilter() {
        return exchangeChartPickerFilter;
    }

    public void setExchangeChartPickerFilter(String filter) {
        exchangeChartPickerFilter = filter == null ? "" : filter;
        pushTableFilter("exchange_chart_picker_modal", exchangeChartPickerFilter);
        markLayoutDirty();
    }

    /**
     * Ignores blank ids and the id whose modal is already open; any other id replaces an earlier
     * pending request.
     */
    public void requestPlayerModal(String playerId) {
        if (playerId == null || playerId.isBlank() || playerId.equals(playerModalOpenFor)) {
            return;
        }
        pendingPlayerModalId = playerId;
    }

    public String playerModalPendingId() {
        return pendingPlayerModalId;
    }

    /**
     * True only when the selected player is the pending request and not already open, so merely
     * selecting a player never opens the modal.
     */
    public boolean shouldOpenPlayerModal(String selectedPlayerId) {
        return selectedPlayerId != null
                && !selectedPlayerId.isBlank()
                && selectedPlayerId.equals(pendingPlayerModalId)
                && !selectedPlayerId.equals(playerModalOpenFor);
    }

    /**
     * Clearing the pending id makes later shouldOpenPlayerModal checks false until a new request
     * arrives.
     */
    public void onPlayerModalOpened(String playerId) {
        playerModalOpenFor = playerId == null ? "" : playerId;
        pendingPlayerModalId = "";
    }

    /**
     * Closing also resets both transaction filters to their defaults, without marking the layout
     * dirty.
     */
    public void onPlayerModalClosed() {
        playerModalOpenFor = "";
        adminPlayerTxFilter = "";
        adminPlayerTxTypeFilter = "ALL";
    }

    /**
     * The open-check uses the prefixed key, so a shop modal open for id "x" does not block a sell
     * request for "x".
     */
    public void requestCatalogEditModal(String catalogId, boolean shop) {
        if (catalogId == null || catalogId.isBlank()) {
            return;
        }
        if (catalogEditKey(shop, catalogId).equals(catalogEditModalOpenFor)) {
            return;
        }
        pendingCatalogEditId = catalogId;
        pendingCatalogEditShop = shop;
    }

    /**
     * Both the shop flag and the id must match the pending request, and the prefixed key must not
     * be the one already open.
     */
    public boolean shouldOpenCatalogEditModal(boolean shop, String selectedCatalogId) {
        return shop == pendingCatalogEditShop
                && selectedCatalogId != null
                && !selectedCatalogId.isBlank()
                && selectedCatalogId.equals(pendingCatalogEditId)
                && !catalogEditKey(shop, selectedCatalogId).equals(catalogEditModalOpenFor);
    }

    public void onCatalogEditModalOpened(String catalogId, boolean shop) {
        catalogEditModalOpenFor = catalogEditKey(shop, catalogId);
        pendingCatalogEditId = "";
    }

    public void onCatalogEditModalClosed() {
        catalogEditModalOpenFor = "";
    }

    /**
     * Re-arms the reveal even if an earlier one was already consumed.
     */
    public void requestDailyScratchoffReveal() {
        pendingDailyScratchoffReveal = true;
        dailyScratchoffRevealConsumed = false;
    }

    /**
     * Consumes the pending reveal once {@code daily_rewards.scratchoff} exists on client state.
     */
    public boolean consumeDailyScratchoffRevealPending() {
        // Waits until state holds a non-empty daily_rewards.scratchoff compound; getCompound
        // yields an empty tag for missing keys, so absent data simply returns false and leaves the
        // request pending.
        if (dailyScratchoffRevealConsumed || !pendingDailyScratchoffReveal || state == null) {
            return false;
        }
        CompoundTag scratchoff = state.raw().getCompound("daily_rewards").getCompound("scratchoff");
        if (scratchoff.isEmpty()) {
            return false;
        }
        pendingDailyScratchoffReveal = false;
        dailyScratchoffRevealConsumed = true;
        return true;
    }

    public void markDailyScratchoffModalOpen() {
        dailyScratchoffModalOpen = true;
    }

    public void markDailyScratchoffModalClosed() {
        dailyScratchoffModalOpen = false;
    }

    /** Pops the scratchoff overlay, if one is shown, ahead of a claim. */
    public void closeScratchoffModalForClaim() {
        // The flag is cleared even when no modal is shown; if one is, the overlay's top modal is
        // popped.
        dailyScratchoffModalOpen = false;
        if (marketOverlay().hasModal()) {
            marketOverlay().pop();
        }
    }

    public boolean isDailyScratchoffModalOpen() {
        return dailyScratchoffModalOpen;
    }

    /**
     * Prefixes the id with its catalog side, e.g. shop=true and "abc" give "shop:abc".
     */
    private static String catalogEditKey(boolean shop, String catalogId) {
        return (shop ? "shop:" : "sell:") + catalogId;
    }

    private String lastSyncedListingId = "";
    private String lastSyncedOrderId = "";
    private String lastSyncedPlayerId = "";
    /**
     * Starts at -1 so the first positive notification sequence is always shown.
     */
    private long lastNotificationSeq = -1L;

    /**
     * The action factory is built from the same initial state that apply later replaces through
     * resetState.
     */
    public MarketShellScreen(MarketUiState initial) {
        super(Component.literal(initial.title()));
        this.state = initial;
        this.actions = new MarketActionFactory(this, initial);
        setLegacyDensity(Density.COMFORTABLE);
        applyChromeDefaults(initial.admin() ? "auction_admin" : "auction_house");
    }

    public MarketUiState uiState() {
        return state;
    }

    /**
     * Hides the settings button and close button, shows the theme and size selectors, and stores
     * preferences under one fixed family key.
     */
    public void applyChromeDefaults(String familyKey) {
        setShellOptions(ScreenChromeOptions.defaults()
                .showSettingsButton(false)
                .showThemeSelector(true)
                .showSizeSelector(true)
                .showClose(false));
        setPreferencesFamilyKey("create_auction_house");
    }

    public void apply(MarketUiState next) {
        boolean silent = next.silentSync();
        // The previous tab and exchange subview are captured before state is replaced, because the
        // change checks below compare old against new.
        String previousTab = state == null ? "" : state.selectedTab();
        String previousExchangeSubview = state == null ? "" : state.raw().getString("exchange_subview");
        boolean exchangeTradeSetupChanged = exchangeTradeSetupChanged(state, next);
        boolean exchangeChartContextChanged = exchangeChartContextChanged(state, next);
        boolean adminExchangeItemSelectionChanged = adminExchangeItemSelectionChanged(state, next);
        // On a central exchange tab, a change of subview, charted item or trade setup counts as a
        // context change, which forces the full rebuild below.
        boolean centralExchangeContextChanged = MarketTabs.isCentralExchangeTab(next.selectedTab())
                && (!previousExchangeSubview.equals(next.raw().getString("exchange_subview"))
                || exchangeChartContextChanged
                || exchangeTradeSetupChanged);
        // The light path requires a silent sync, a previous state, identical chrome, no exchange
        // context change, and a tab other than History.
        boolean preserveChrome = silent
                && state != null
                && state.sameChrome(next)
                && !centralExchangeContextChanged
                && !"History".equals(next.selectedTab());
        this.state = next;
        // Display formatting is bound from admin_settings before any component can format values
        // for the new state.
        MarketUiFormatters.bindDisplayFormat(next.raw().getCompound("admin_settings"), next.admin());
        actions.resetState(next);
        // Runs on every apply, silent or not, so leaderboard tables always see the latest state.
        if (leaderboardTableRefresh != null) {
            leaderboardTableRefresh.run();
        }
        // Switching tabs resets the listing, order and player directory filter fields.
        if (!next.selectedTab().equals(previousTab)) {
            listingTableFilter = "";
            orderTableFilter = "";
            adminPlayerDirectoryFilter = "";
        }
        // Silent syncs never produce a toast.
        if (!silent) {
            showNotificationIfActionResult(next);
        }
        // Leaving the admin Players tab forgets the last player sent, so a selection there is sent
        // again on return.
        if (!next.admin() || !"Players".equals(next.selectedTab())) {
            lastSyncedPlayerId = "";
        }
        // Even on the light path, leaderboard tabs, Players, Mailbox and an admin item selection
        // change force a rebuild. For example, a silent sync on Browse with the same chrome only
        // re-lays out, while the same sync on Players rebuilds the structure.
        if (preserveChrome
                && !adminExchangeItemSelectionChanged
                && !MarketTabs.isLeaderboardTab(next.selectedTab())
                && !"Players".equals(next.selectedTab())
                && !"Mailbox".equals(next.selectedTab())) {
            // tick skips selection syncing for the next two ticks after this in-place refresh.
            suppressSelectionSyncTicks = 2;
            // The chart is not rebuilt on this path, so its bars are refreshed in place from the
            // new state.
            refreshExchangeChart(next);
            markLayoutDirty();
        } else {
            markStructureDirty();
        }
    }

    /** Applies a patch to the exchange context as a silent sync of the current state. */
    public void patchExchangeContext(java.util.function.Consumer<CompoundTag> patch) {
        if (state == null || patch == null) {
            return;
        }
        CompoundTag raw = state.raw().copy();
        CompoundTag ctx = raw.getCompound("exchange_context");
        patch.accept(ctx);
        // Putting the compound back matters when exchange_context was missing, because getCompound
        // then returned a detached empty tag.
        raw.put("exchange_context", ctx);
        raw.putBoolean("silent_sync", true);
        apply(new MarketUiState(
                state.admin(),
                state.title(),
                state.message(),
                state.notificationCode(),
                state.notificationSeq(),
                state.selectedTab(),
                state.tabs(),
                state.lines(),
                state.actions(),
                raw));
    }

    /** Whether the contract draft or selected node in the exchange context changed. */
    private static boolean exchangeTradeSetupChanged(MarketUiState previous, MarketUiState next) {
        if (previous == null || next == null) {
            return false;
        }
        if (!MarketTabs.isCentralExchangeTab(next.selectedTab())) {
            return false;
        }
        CompoundTag prevCtx = previous.raw().getCompound("exchange_context");
        CompoundTag nextCtx = next.raw().getCompound("exchange_context");
        if (!prevCtx.getString("contract_draft_direction").equals(nextCtx.getString("contract_draft_direction"))) {
            return true;
        }
        if (!prevCtx.getString("contract_draft_time_unit").equals(nextCtx.getString("contract_draft_time_unit"))) {
            return true;
        }
        if (!prevCtx.getString("selected_node_key").equals(nextCtx.getString("selected_node_key"))) {
            return true;
        }
        if (prevCtx.getBoolean("contract_node_ready") != nextCtx.getBoolean("contract_node_ready")) {
            return true;
        }
        if (prevCtx.getBoolean("selected_node_has_contract") != nextCtx.getBoolean("selected_node_has_contract")) {
            return true;
        }
        return false;
    }

    /**
     * The explicit chart item wins; when it is blank, the selected target is the charted key.
     */
    private static String exchangeChartItemKey(CompoundTag raw) {
        String chart = raw.getString("exchange_chart_item");
        if (!chart.isBlank()) {
            return chart;
        }
        return raw.getString("selected_target");
    }

    /**
     * The admin Items subview is excluded here because adminExchangeItemSelectionChanged tracks
     * selection changes there instead.
     */
    private static boolean exchangeChartContextChanged(MarketUiState previous, MarketUiState next) {
        if (previous == null || next == null || !MarketTabs.isCentralExchangeTab(next.selectedTab())) {
            return false;
        }
        if (next.admin() && "Items".equals(com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview
                .normalizeAdmin(next.raw().getString("exchange_subview")))) {
            return false;
        }
        return !exchangeChartItemKey(previous.raw()).equals(exchangeChartItemKey(next.raw()));
    }

    /**
     * True only for admins on the Items subview of a central exchange tab when selected_target
     * differs from the previous state.
     */
    private static boolean adminExchangeItemSelectionChanged(MarketUiState previous, MarketUiState next) {
        if (previous == null || next == null || !next.admin()
                || !MarketTabs.isCentralExchangeTab(next.selectedTab())) {
            return false;
        }
        if (!"Items".equals(com.melvatra.createauctionhouse.market.ui.compose.ExchangeSubview
                .normalizeAdmin(next.raw().getString("exchange_subview")))) {
            return false;
        }
        return !previous.raw().getString("selected_target").equals(next.raw().getString("selected_target"));
    }

    /**
     * Needs both a non-empty message and a code, and skips routine echoes. Positive sequence
     * numbers dedupe: seq 5 shows once and a repeat of 5 is dropped, while a seq of 0 or below is
     * shown every time.
     */
    private void showNotificationIfActionResult(MarketUiState next) {
        String message = next.message() == null ? "" : next.message().trim();
        String code = next.notificationCode() == null ? "" : next.notificationCode().trim();
        if (message.isEmpty() || code.isEmpty() || isNonUserNotification(message)) {
            return;
        }
        long seq = next.notificationSeq();
        if (seq > 0L && seq == lastNotificationSeq) {
            return;
        }
        if (seq > 0L) {
            lastNotificationSeq = seq;
        }
        showModernNotification(Component.literal(next.admin() ? "Auction Admin" : "Auction House"), Component.literal(message));
    }

    private void showModernNotification(Component title, Component body) {
        marketOverlay().showNotification(title, body);
    }

    /**
     * Messages that only echo selection, tab or draft updates are treated as routine and never
     * toasted.
     */
    private static boolean isNonUserNotification(String message) {
        return switch (message) {
            case "Tab selected", "Draft updated", "Selected", "Listing selected", "Order selected", "Exchange item selected" -> true;
            default -> message.startsWith("Applied SELECT_TAB")
                    || message.startsWith("Applied PLAYER_SELECT_TAB")
                    || message.startsWith("Applied PLAYER_UPDATE_DRAFT")
                    || message.startsWith("Applied PLAYER_SELECT")
                    || message.startsWith("Applied ROLE_SELECT")
                    || message.equals("Synced");
        };
    }

    /**
     * Each new view model marks the layout dirty whenever its own state changes.
     */
    public TableViewModel tableViewModel(String tableId) {
        return tableViewModels.computeIfAbsent(tableId, id -> new TableViewModel(this::markLayoutDirty));
    }

    private void pushTableFilter(String tableId, String filter) {
        TableViewModel vm = tableViewModels.get(tableId);
        if (vm != null) {
            vm.setFilter(filter == null ? "" : filter);
        }
    }

    /**
     * Listing ids are longs; they are compared and remembered as decimal strings.
     */
    public void trackListingTable(TableViewModel vm, java.util.List<MarketListingRow> rows) {
        syncSelection(vm, rows, MarketListingRow::id, lastSyncedListingId, id -> {
            lastSyncedListingId = Long.toString(id);
            actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.PLAYER_LISTING_SELECT,
                    lastSyncedListingId, "", 0, false, new CompoundTag()));
        });
    }

    /**
     * Admins send EXCHANGE_SELECT_ITEM and players send PLAYER_EXCHANGE_SELECT for the same row
     * selection.
     */
    public void trackExchangeTable(TableViewModel vm, java.util.List<ExchangeMarketRow> rows, boolean admin) {
        syncKeySelection(vm, rows, ExchangeMarketRow::itemId, lastSyncedExchangeId, id -> {
            lastSyncedExchangeId = id;
            if (admin) {
                actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_SELECT_ITEM,
                        id, "", 0, false, new CompoundTag()));
            } else {
                actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.PLAYER_EXCHANGE_SELECT,
                        id, "", 0, false, new CompoundTag()));
            }
        });
    }

    public void trackExchangeChartPicker(TableViewModel vm, java.util.List<ExchangeMarketRow> rows,
                                         String chartItemId, MarketActionFactory actionFactory) {
        trackExchangeChartPicker(vm, rows, chartItemId, actionFactory, null);
    }

    /**
     * Compares against the chartItemId the caller passes in, not a field. On a new pick it records
     * the id, switches to the "Trade" subview for that item, and runs onPicked if one was given.
     */
    public void trackExchangeChartPicker(TableViewModel vm, java.util.List<ExchangeMarketRow> rows,
                                         String chartItemId, MarketActionFactory actionFactory,
                                         Runnable onPicked) {
        syncKeySelection(vm, rows, ExchangeMarketRow::itemId, chartItemId, id -> {
            lastSyncedChartPickerId = id;
            actionFactory.selectExchangeSubview("Trade", id);
            if (onPicked != null) {
                onPicked.run();
            }
        });
    }

    /**
     * Starts the session that tick polls; the current chart item seeds the comparison key, so the
     * already-charted row does not count as a pick.
     */
    public void beginChartPickerSession(TableViewModel vm, java.util.List<ExchangeMarketRow> rows,
                                         String currentChartItemId, MarketActionFactory actionFactory,
                                         Runnable onClose) {
        this.chartPickerVm = vm;
        this.chartPickerRows = rows == null ? java.util.List.of() : rows;
        this.chartPickerActions = actionFactory;
        this.chartPickerOnClose = onClose;
        this.lastSyncedChartPickerId = currentChartItemId == null ? "" : currentChartItemId;
    }

    /**
     * lastSyncedChartPickerId is left as is; the next session overwrites it.
     */
    private void clearChartPickerSession() {
        this.chartPickerVm = null;
        this.chartPickerRows = java.util.List.of();
        this.chartPickerActions = null;
        this.chartPickerOnClose = null;
    }

    /**
     * Company selection is only remembered locally; no action is sent.
     */
    public void trackCompanyTable(TableViewModel vm, java.util.List<CompanyStockRow> rows) {
        syncKeySelection(vm, rows, CompanyStockRow::teamId, lastSyncedCompanyId, id -> lastSyncedCompanyId = id);
    }

    public void trackOrderTable(TableViewModel vm, java.util.List<MarketOrderRow> rows) {
        syncSelection(vm, rows, MarketOrderRow::id, lastSyncedOrderId, id -> {
            lastSyncedOrderId = Long.toString(id);
            actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.PLAYER_ORDER_SELECT,
                    lastSyncedOrderId, "", 0, false, new CompoundTag()));
        });
    }

    public void trackPlayerTable(TableViewModel vm, java.util.List<MarketPlayerRow> rows) {
        syncKeySelection(vm, rows, MarketPlayerRow::playerId, lastSyncedPlayerId, id -> {
            lastSyncedPlayerId = id;
            actions.send(new AdminAction(AdminActionCategory.PLAYERS, AdminActionType.PLAYER_SELECT,
                    id, "", 0, false, new CompoundTag()));
        });
    }

    /**
     * Shares lastSyncedPlayerId with the player directory table and also requests the player modal
     * for the picked id.
     */
    public void trackPlayerRankingTable(TableViewModel vm, java.util.List<MarketPlayerRankingRow> rows) {
        syncKeySelection(vm, rows, MarketPlayerRankingRow::playerId, lastSyncedPlayerId, id -> {
            lastSyncedPlayerId = id;
            requestPlayerModal(id);
            actions.send(new AdminAction(AdminActionCategory.PLAYERS, AdminActionType.PLAYER_SELECT,
                    id, "", 0, false, new CompoundTag()));
        });
    }

    /**
     * Uses the first key in the selection set, ignores keys that match no row, and calls sender
     * only when the matched key differs from lastId. For example, selecting "b" with lastId "a"
     * sends "b", and leaves the tracker to update lastId.
     */
    private <R> void syncKeySelection(TableViewModel vm, java.util.List<R> rows, java.util.function.Function<R, String> keyFn,
                                      String lastId, java.util.function.Consumer<String> sender) {
        if (vm.selectionCount() <= 0 || rows.isEmpty()) {
            return;
        }
        String id = vm.selectedRowKeys().stream().findFirst().orElse("");
        if (id.isBlank()) {
            return;
        }
        for (R row : rows) {
            if (id.equals(keyFn.apply(row))) {
                String key = keyFn.apply(row);
                if (!key.equals(lastId)) {
                    sender.accept(key);
                }
                return;
            }
        }
    }

    /**
     * Adapts long ids to the string-based sync by formatting them and parsing the chosen key back
     * with Long.parseLong.
     */
    private <R> void syncSelection(TableViewModel vm, java.util.List<R> rows, java.util.function.Function<R, Long> idFn,
                                   String lastId, java.util.function.Consumer<Long> sender) {
        syncKeySelection(vm, rows, row -> Long.toString(idFn.apply(row)), lastId,
                key -> sender.accept(Long.parseLong(key)));
    }

    @Override
    public void tick() {
        super.tick();
        if (pendingStructureRebuild) {
            pendingStructureRebuild = false;
            ModernScreenContext ctx = context();
            if (ctx != null) {
                // Open popovers are closed before the structure is marked dirty.
                popovers().close(ctx.unwrap());
            }
            markStructureDirty();
        }
        if (state == null) {
            return;
        }
        if (suppressSelectionSyncTicks > 0) {
            suppressSelectionSyncTicks--;
            return;
        }
        if (chartPickerVm != null) {
            // A pick ends the session: the callback captured the close action, clears the session,
            // then runs it.
            if (marketOverlay().hasModal()) {
                trackExchangeChartPicker(chartPickerVm, chartPickerRows, lastSyncedChartPickerId,
                        chartPickerActions, () -> {
                            // Captured before clearing, because clearChartPickerSession nulls the
                            // field.
                            Runnable close = chartPickerOnClose;
                            clearChartPickerSession();
                            if (close != null) {
                                close.run();
                            }
                        });
            } else {
                clearChartPickerSession();
            }
        }
        // Tabs are matched by their literal display names; tabs not listed here sync nothing.
        switch (state.selectedTab()) {
            case "Browse", "Sell / My Listings", "Auctions" ->
                    trackListingTable(tableViewModel("browse"), com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec.listings(state, "market_listings"));
            case "Orders", "My Orders" ->
                    trackOrderTable(tableViewModel("orders"), com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec.orders(state, "market_orders"));
            case "Players" -> {
                if (state.admin()) {
                    trackPlayerTable(tableViewModel("admin_players"), com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec.players(state));
                }
            }
            case "Leaderboard", "Rankings" -> {
                // On leaderboard tabs both ranking tables have their selection cleared on every
                // tick.
                tableViewModel("admin_player_rankings").clearSelection();
                tableViewModel("player_rankings").clearSelection();
            }
            default -> {
            }
        }
    }

    @Override
    protected GuiComponent compose(ModernScreenContext ctx) {
        // Relies on state being non-null, as the constructor guarantees.
        GuiComponent body = state.admin()
                ? new AdminMarketViewFactory(this, state, actions).build(ctx)
                : new PlayerMarketViewFactory(this, state, actions).build(ctx);
        return new MarketChromeFactory(this, state, actions).build(ctx, body);
    }

    @Override
    public ModernScreenContext modernContext() {
        return context();
    }
}
