/*
 * Builds the admin dialogs of the market screen. Each public open method reads a settings compound
 * from the UI state's raw NBT and seeds form widgets from it. Most forms wire every widget change
 * to a closure that packs all current field values into a CompoundTag and sends it as an
 * AdminAction, so settings apply as they are edited; the catalog item form sends only on Save or
 * Create. Bodies are usually split panes handed to one of three show helpers, which place them on
 * the screen's market overlay. Static fields carry state across rebuilds: the gambling stats
 * window, expanded game sections, the bank chart tab, the pending bank refresh target, and the
 * shop and sell dataset revisions last drawn. The screen's loop must call
 * refreshShopSellModalIfOpen and pollBankLiveRefreshNeeded for that deferred state to take effect.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.PtrSchedule;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.domain.ToTheMoonStepMode;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxisSide;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPoint;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSeries;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ChildSlot;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SliderNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.LiveTextNode;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Static-only factory. Every field below is static, so one set of gambling, bank and shop/sell
 * state is shared by all screens that call into this class, and it lasts until the class is
 * unloaded.
 */
public final class AdminFeatureModalsFactory {
    /**
     * Overlay modal ids. The refresh paths compare them with the overlay's top modal id, so a
     * rename must stay consistent between the open method and its refresh check.
     */
    public static final String AUCTIONS_ORDERS_MODAL = "admin_auctions_orders_modal";
    public static final String SHOP_SELL_MODAL = "admin_shop_sell_modal";
    public static final String COMPANIES_MODAL = "admin_companies_modal";
    public static final String PLAYERS_MODAL = "admin_players_modal";
    public static final String GAMBLING_MODAL = "admin_gambling_modal";
    public static final String BANK_MODAL = "admin_bank_modal";
    public static final String DAILY_REWARDS_MODAL = "admin_daily_rewards_modal";
    public static final String EXCHANGE_MODAL = "admin_exchange_modal";
    public static final String MAILBOX_MODAL = "admin_mailbox_modal";

    /**
     * False shows the "today" stats window and true the seven-day one. The Daily and 7d buttons
     * flip it and then rebuild the whole gambling modal, which reads it again.
     */
    private static boolean adminGamblingStatsSevenDay;
    /**
     * Ids of game sections the admin has expanded. It starts empty, so every game section opens
     * collapsed; membership is toggled by the section headers and survives modal rebuilds.
     */
    private static final Set<String> adminGamblingExpandedGames = new HashSet<>();
    /**
     * Index of the bank chart: 0 is the top holders chart and 1 is the yield curve.
     * buildBankDataPane clamps it into 0..1 before use, so a stray value shows one of the two.
     */
    private static int adminBankChartTab;
    /**
     * Wall-clock deadline, in epoch milliseconds, for a deferred rebuild of the bank data pane.
     * Zero or less means none is pending; pollBankLiveRefreshNeeded resets it to 0 once it fires.
     */
    private static long adminBankRefreshAtMs;
    /**
     * Screen, context and action factory that the deferred bank refresh will use. They are
     * captured by each scheduling or refreshing path so the rebuild has everything without
     * parameters.
     */
    private static MarketShellScreen adminBankRefreshScreen;
    private static ModernScreenContext adminBankRefreshCtx;
    private static MarketActionFactory adminBankRefreshActions;
    /**
     * Slot that holds the bank data pane, recorded by openBankModal. Refreshes replace the slot's
     * child in place, so the settings column and its text fields keep their state and focus.
     */
    private static ChildSlot adminBankDataSlot;

    /**
     * Dataset revisions that were current when the shop/sell modal was last built. Long.MIN_VALUE
     * makes a mismatch all but certain before the first build.
     */
    private static long shopSellModalShopSig = Long.MIN_VALUE;
    private static long shopSellModalSellSig = Long.MIN_VALUE;

    /**
     * Not instantiable; all members are static.
     */
    private AdminFeatureModalsFactory() {
    }

    /**
     * Rebuilds the shop/sell modal only when it is the top modal and the shop or sell dataset
     * revision differs from the one recorded at the last build. Null arguments or a missing
     * context make it a no-op. Because the rebuild records the new revisions, repeated calls
     * without new data do nothing.
     */
    public static void refreshShopSellModalIfOpen(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        if (screen == null || state == null || actions == null) {
            return;
        }
        // Uses the top modal only, so a catalog item editor stacked above the shop/sell modal
        // holds off the rebuild until it closes.
        if (!SHOP_SELL_MODAL.equals(screen.marketOverlay().topModalId())) {
            return;
        }
        // A revision change in either dataset is enough: for example shop 7→8 with sell unchanged
        // still rebuilds, since the skip below needs both to match.
        long shopSig = screen.datasets().shopRevision();
        long sellSig = screen.datasets().sellRevision();
        if (shopSig == shopSellModalShopSig && sellSig == shopSellModalSellSig) {
            return;
        }
        var ctx = screen.modernContext();
        // The rebuild needs the screen's modern context; with none, the revisions stay unrecorded
        // and a later call tries again.
        if (ctx == null) {
            return;
        }
        // Re-running the open method re-reads the search filters and selected entries from the
        // screen, so filter text and a reopened edit dialog carry over.
        openShopSellModal(screen, ctx, state, actions);
    }

    /**
     * Returns true only when a scheduled bank refresh is due and the data pane was rebuilt.
     * Example: a field edited at t=1000 sets the deadline to 1350; a poll at 1200 returns false, a
     * poll at 1360 clears the deadline and rebuilds.
     */
    public static boolean pollBankLiveRefreshNeeded() {
        // No pending deadline, or no screen recorded, means there is nothing to rebuild.
        if (adminBankRefreshAtMs <= 0L || adminBankRefreshScreen == null) {
            return false;
        }
        if (System.currentTimeMillis() < adminBankRefreshAtMs) {
            return false;
        }
        // Cleared before the rebuild, so one scheduled deadline yields at most one attempt, even
        // when refreshBankDataPane declines because the bank modal is no longer on top.
        adminBankRefreshAtMs = 0L;
        return refreshBankDataPane();
    }

    /**
     * Builds a settings card: a header row with a title and muted subtitle column, an optional
     * configure button beside it, and an optional row of toggles below. The toggles list must be
     * non-null; an empty list just omits the row.
     */
    public static GuiComponent featureCard(ModernScreenContext ctx, String id, String title, String subtitle,
                                            java.util.List<CheckboxNode> toggles, ButtonNode configureButton) {
        java.util.List<GuiComponent> headerRow = new java.util.ArrayList<>();
        headerRow.add(new ColumnLayout(id + "_text", ctx.spacing().xs(), java.util.List.of(
                new LabelNode(id + "_title", net.minecraft.network.chat.Component.literal(title), false, false),
                new LabelNode(id + "_sub", net.minecraft.network.chat.Component.literal(subtitle), true, false))));
        // A null button leaves the header as text only.
        if (configureButton != null) {
            headerRow.add(configureButton);
        }
        java.util.List<GuiComponent> stack = new java.util.ArrayList<>();
        stack.add(new RowLayout(id + "_header", ctx.spacing().md(), headerRow));
        // An empty toggle row would still take a layout slot and spacing, so it is left out.
        if (!toggles.isEmpty()) {
            // Copying into a new list lets the CheckboxNode list be passed where a list of
            // GuiComponent is required, since Java generics do not treat the two list types as
            // compatible.
            stack.add(new RowLayout(id + "_toggles", ctx.spacing().md(), new java.util.ArrayList<>(toggles)));
        }
        // The card is given an empty title because the header row already shows the title text.
        return MarketFormFactory.card(ctx, id + "_card", "", stack);
    }

    /**
     * Checkbox that sends a TOGGLE_FEATURE action with the feature key as target on every change.
     * The new checked value is not included: the action carries only the key, an empty second
     * string, zero amount, false flag and an empty tag.
     */
    public static CheckboxNode featureToggle(MarketActionFactory actions, String id, String label,
                                              boolean checked, String featureKey) {
        return new CheckboxNode(id, net.minecraft.network.chat.Component.literal(label), checked,
                ignored -> actions.send(new AdminAction(
                        AdminActionCategory.GENERAL,
                        AdminActionType.TOGGLE_FEATURE,
                        featureKey,
                        "",
                        0L,
                        false,
                        new CompoundTag())));
    }

    /**
     * Plain checkbox that hands each new checked state to the caller's consumer; it sends nothing
     * itself.
     */
    public static CheckboxNode settingsToggle(String id, String label, boolean checked, java.util.function.Consumer<Boolean> applyChecked) {
        return new CheckboxNode(id, net.minecraft.network.chat.Component.literal(label), checked, applyChecked);
    }

    /**
     * Automated block settings form. Values are read from auto_block_settings in snake_case and
     * sent in camelCase as APPLY_AUTO_BLOCK_SETTINGS. Numbers go out as the raw field text, so
     * parsing and range checks are left to the receiver. If the compound is missing, the empty tag
     * yields false for toggles and 0 for numbers.
     */
    public static void openAutoBlockModal(MarketShellScreen screen, ModernScreenContext ctx,
                                           MarketUiState state, MarketActionFactory actions) {
        // CompoundTag.getCompound returns an empty tag for a missing key, so every read below
        // falls back to false or 0 without a null check.
        CompoundTag settings = state.raw().getCompound("auto_block_settings");

        // Single-element arrays give the lambdas mutable booleans, since captured locals must be
        // effectively final.
        boolean[] sellEnabled = {settings.getBoolean("sell_block_enabled")};
        boolean[] buyEnabled = {settings.getBoolean("buy_block_enabled")};
        boolean[] requireOwnerOnline = {settings.getBoolean("buy_require_owner_online")};

        EditBoxNode sellTaxField = MarketFormFactory.numberField(ctx, "ab_sell_tax",
                Integer.toString(settings.getInt("sell_tax_percent")));
        EditBoxNode buyTaxField = MarketFormFactory.numberField(ctx, "ab_buy_tax",
                Integer.toString(settings.getInt("buy_tax_percent")));
        EditBoxNode minIntervalField = MarketFormFactory.numberField(ctx, "ab_min_interval",
                Integer.toString(settings.getInt("buy_min_interval_ticks")));
        EditBoxNode maxIntervalField = MarketFormFactory.numberField(ctx, "ab_max_interval",
                Integer.toString(settings.getInt("buy_max_interval_ticks")));
        EditBoxNode maxQtyField = MarketFormFactory.numberField(ctx, "ab_max_qty",
                Long.toString(settings.getLong("buy_max_quantity_per_cycle")));
        EditBoxNode maxStockField = MarketFormFactory.numberField(ctx, "ab_max_stock",
                Integer.toString(settings.getInt("buy_max_stock_in_block")));
        EditBoxNode sellPayoutIntervalField = MarketFormFactory.numberField(ctx, "ab_sell_payout_interval",
                Integer.toString(settings.getInt("sell_payout_interval_ticks")));

        // Reads every field and toggle at call time and sends the whole form. Any single edit
        // therefore resends all values, including text the admin is still typing, such as "1" on
        // the way to "15".
        Runnable push = () -> {
            CompoundTag data = new CompoundTag();
            data.putBoolean("sellBlockEnabled", sellEnabled[0]);
            data.putBoolean("buyBlockEnabled", buyEnabled[0]);
            data.putString("sellTaxPercent", sellTaxField.rawValue());
            data.putString("buyTaxPercent", buyTaxField.rawValue());
            data.putString("buyMinIntervalTicks", minIntervalField.rawValue());
            data.putString("buyMaxIntervalTicks", maxIntervalField.rawValue());
            data.putString("buyMaxQuantityPerCycle", maxQtyField.rawValue());
            data.putString("buyMaxStockInBlock", maxStockField.rawValue());
            data.putBoolean("buyRequireOwnerOnline", requireOwnerOnline[0]);
            data.putString("sellPayoutIntervalTicks", sellPayoutIntervalField.rawValue());
            actions.send(new AdminAction(
                    AdminActionCategory.GENERAL,
                    AdminActionType.APPLY_AUTO_BLOCK_SETTINGS,
                    "",
                    "",
                    0L,
                    false,
                    data));
        };

        // Each toggle stores its new value into the holder before calling push, otherwise push
        // would send the previous state.
        CheckboxNode sellToggle = new CheckboxNode("ab_sell_enabled", net.minecraft.network.chat.Component.literal("Sell block enabled"),
                sellEnabled[0], checked -> {
                    sellEnabled[0] = checked;
                    push.run();
                });
        CheckboxNode buyToggle = new CheckboxNode("ab_buy_enabled", net.minecraft.network.chat.Component.literal("Buy block enabled"),
                buyEnabled[0], checked -> {
                    buyEnabled[0] = checked;
                    push.run();
                });
        CheckboxNode ownerOnlineToggle = new CheckboxNode("ab_owner_online",
                net.minecraft.network.chat.Component.literal("Buy block requires owner online"),
                requireOwnerOnline[0], checked -> {
                    requireOwnerOnline[0] = checked;
                    push.run();
                });

        // The changed value itself is ignored; push rereads every field, so the order of these
        // registrations does not matter.
        sellTaxField.onValueChanged(v -> push.run());
        buyTaxField.onValueChanged(v -> push.run());
        minIntervalField.onValueChanged(v -> push.run());
        maxIntervalField.onValueChanged(v -> push.run());
        maxQtyField.onValueChanged(v -> push.run());
        maxStockField.onValueChanged(v -> push.run());
        sellPayoutIntervalField.onValueChanged(v -> push.run());

        // Order of this list is the on-screen order: the two enable toggles, the seven numeric
        // fields, the owner-online toggle, then a muted explanatory hint.
        java.util.List<GuiComponent> fields = java.util.List.of(
                sellToggle,
                buyToggle,
                MarketFormFactory.field(ctx, "Sell tax %", sellTaxField),
                MarketFormFactory.field(ctx, "Buy tax %", buyTaxField),
                MarketFormFactory.field(ctx, "Buy min interval (ticks)", minIntervalField),
                MarketFormFactory.field(ctx, "Buy max interval (ticks)", maxIntervalField),
                MarketFormFactory.field(ctx, "Buy max quantity / cycle", maxQtyField),
                MarketFormFactory.field(ctx, "Buy max stock in block", maxStockField),
                MarketFormFactory.field(ctx, "Sell payout interval (ticks)", sellPayoutIntervalField),
                ownerOnlineToggle,
                new LabelNode("ab_hint", net.minecraft.network.chat.Component.literal(
                        "Server sell/buy blocks trade against the Server Sell and Server Shop catalogs on behalf of their owner. "
                                + "Sell payouts are batched and paid out on the interval above."),
                        true, false));

        // The form column uses a fixed gap of 2 instead of the context spacing scale used
        // elsewhere.
        GuiComponent card = MarketFormFactory.card(ctx, "ab_settings_card", "",
                java.util.List.of(new ColumnLayout("ab_settings_stack", 2, fields)));
        // showAdminFeatureModal pops any modal already open under this id first, so reopening
        // replaces the dialog instead of stacking a second copy.
        showAdminFeatureModal(screen, ctx, "admin_auto_block_modal", "Automated blocks", card);
    }

    /**
     * One form drives both auction and order settings. Self-trading, the active limit, the price
     * range and the durations are shared. Every change sends two actions, auction first and then
     * order, each built from a copy of the fields this form does not edit plus the shared values.
     */
    public static void openAuctionsOrdersModal(MarketShellScreen screen, ModernScreenContext ctx,
                                                MarketUiState state, MarketActionFactory actions) {
        CompoundTag auction = state.raw().getCompound("auction_settings");
        CompoundTag order = state.raw().getCompound("order_settings");
        // Checked if either side allows self-trading. Example: allowSelfBuy false and
        // allowSelfFill true shows it checked, and the first push writes true to both sides.
        boolean[] selfTradeOn = {auction.getBoolean("allowSelfBuy") || order.getBoolean("allowSelfFill")};
        // Shows the larger of the two limits. With 5 listings and 8 orders the field reads 8, and
        // any push writes that text to both settings.
        int maxActive = Math.max(
                auction.getInt("maxActiveListingsPerPlayer"),
                order.getInt("maxActiveOrdersPerPlayer"));
        EditBoxNode maxActiveField = MarketFormFactory.numberField(ctx, "ao_max_active",
                Integer.toString(maxActive));
        // Prices are read from the auction settings only; the order side's offer range is written
        // from these same two fields on each push.
        EditBoxNode minPrice = spurField(ctx, "ao_min_price", auction, "minUnitPriceSpur");
        EditBoxNode maxPrice = spurField(ctx, "ao_max_price", auction, "maxUnitPriceSpur");
        // When a key is absent, readSeconds is given 3600, 86400 and 604800: one hour, one day and
        // one week in seconds.
        long[] minDur = {MarketDurationPresets.readSeconds(auction, "minDurationSeconds", 3600L)};
        long[] defDur = {MarketDurationPresets.readSeconds(auction, "defaultDurationSeconds", 86400L)};
        long[] maxDur = {MarketDurationPresets.readSeconds(auction, "maxDurationSeconds", 604800L)};

        // Starting from copyAuctionBase keeps the settings this modal does not show at their
        // current values in the sent form, instead of leaving them out.
        Runnable pushAo = () -> {
            CompoundTag auctionData = copyAuctionBase(auction);
            auctionData.putBoolean("allowSelfBuy", selfTradeOn[0]);
            auctionData.putString("maxActiveListingsPerPlayer", maxActiveField.rawValue());
            auctionData.putString("minUnitPriceSpur", minPrice.rawValue());
            auctionData.putString("maxUnitPriceSpur", maxPrice.rawValue());
            auctionData.putString("minDurationSeconds", Long.toString(minDur[0]));
            auctionData.putString("defaultDurationSeconds", Long.toString(defDur[0]));
            auctionData.putString("maxDurationSeconds", Long.toString(maxDur[0]));
            // The order form mirrors the auction form: the same self-trade flag, limit text, price
            // text and the three durations, under the order side's key names.
            CompoundTag orderData = copyOrderBase(order);
            orderData.putBoolean("allowSelfFill", selfTradeOn[0]);
            orderData.putString("maxActiveOrdersPerPlayer", maxActiveField.rawValue());
            orderData.putString("minUnitOfferSpur", minPrice.rawValue());
            orderData.putString("maxUnitOfferSpur", maxPrice.rawValue());
            orderData.putString("minDurationSeconds", Long.toString(minDur[0]));
            orderData.putString("defaultDurationSeconds", Long.toString(defDur[0]));
            orderData.putString("maxDurationSeconds", Long.toString(maxDur[0]));
            // Both forms go out on every edit, auction before order.
            actions.send(new AdminAction(AdminActionCategory.AUCTIONS, AdminActionType.APPLY_AUCTION_FORM,
                    "auction", "", 0L, false, auctionData));
            actions.send(new AdminAction(AdminActionCategory.ORDERS, AdminActionType.APPLY_ORDER_FORM,
                    "order", "", 0L, false, orderData));
        };

        // The checkbox updates the shared holder before pushing, so both forms carry the new
        // value.
        CheckboxNode selfTrade = new CheckboxNode("ao_self_trade", net.minecraft.network.chat.Component.literal("Allow self-buy / self-fill"), selfTradeOn[0], checked -> {
            selfTradeOn[0] = checked;
            pushAo.run();
        });
        maxActiveField.onValueChanged(v -> pushAo.run());
        minPrice.onValueChanged(v -> pushAo.run());
        maxPrice.onValueChanged(v -> pushAo.run());
        // Duration dropdowns store the chosen seconds into their holder, then push; the text
        // fields registered above push through onValueChanged.
        java.util.List<GuiComponent> settingsFields = java.util.List.of(
                selfTrade,
                MarketFormFactory.field(ctx, "Max active listings / orders", maxActiveField),
                MarketFormFactory.field(ctx, "Min unit price", MarketFormFactory.spurAmountInput(ctx, "ao_min_price_row", minPrice)),
                MarketFormFactory.field(ctx, "Max unit price", MarketFormFactory.spurAmountInput(ctx, "ao_max_price_row", maxPrice)),
                MarketFormFactory.field(ctx, "Min duration", MarketFormFactory.durationPresetDropdown("ao_min_dur", minDur[0], v -> {
                    minDur[0] = v;
                    pushAo.run();
                })),
                MarketFormFactory.field(ctx, "Default duration", MarketFormFactory.durationPresetDropdown("ao_def_dur", defDur[0], v -> {
                    defDur[0] = v;
                    pushAo.run();
                })),
                MarketFormFactory.field(ctx, "Max duration", MarketFormFactory.durationPresetDropdown("ao_max_dur", maxDur[0], v -> {
                    maxDur[0] = v;
                    pushAo.run();
                })));
        // The form grid is laid out in one column.
        GuiComponent settings = MarketFormFactory.card(ctx, "ao_settings", "Auctions & orders",
                java.util.List.of(MarketFormFactory.formGrid(ctx, "ao_settings_grid", settingsFields, 1)));
        settings.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        // View models are fetched from the screen by key, so each reopen of this modal reuses the
        // same model for a given table.
        TableViewModel listingsVm = screen.tableViewModel("admin_listings");
        // Listing rows are decoded from state under the admin_listings key; the row callback
        // passed here is empty.
        VirtualTable<MarketListingRow> listingsTable = MarketTableFactory.browseListings(screen.rootHost(), ctx,
                MarketUiRowCodec.listings(state, "admin_listings"),
                listingsVm, ignored -> {
                }, null, 1L);
        TableViewModel ordersVm = screen.tableViewModel("admin_orders");
        VirtualTable<MarketOrderRow> ordersTable = MarketTableFactory.marketOrders(
                screen.rootHost(), ctx, MarketUiRowCodec.orders(state, "admin_orders"),
                ordersVm, ignored -> {
                }, null, 1L);
        GuiComponent listingsCard = MarketFormFactory.card(ctx, "ao_listings", "Active listings",
                java.util.List.of(listingsTable));
        listingsCard.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        GuiComponent ordersCard = MarketFormFactory.card(ctx, "ao_orders", "Active orders",
                java.util.List.of(ordersTable));
        ordersCard.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        // Listings above orders, each card growing so the two tables share the column height.
        ColumnLayout dataCol = new ColumnLayout("ao_data_col", ctx.spacing().sm(),
                java.util.List.of(listingsCard, ordersCard));
        dataCol.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        // Settings take the first side of the split at a 0.38 ratio; the tables take the rest.
        showModal(screen, ctx, AUCTIONS_ORDERS_MODAL, "Auctions & orders",
                new SplitLayout("ao_split", 0.38, settings, dataCol, true));
    }

    /**
     * Server shop and sell catalogs side by side. Each side has a search field bound to a
     * screen-held filter, an Add item button and an admin table. After showing, it records the
     * dataset revisions and may reopen a catalog editor for the selected shop or sell entry.
     */
    public static void openShopSellModal(MarketShellScreen screen, ModernScreenContext ctx,
                                          MarketUiState state, MarketActionFactory actions) {
        CompoundTag features = state.raw().getCompound("feature_settings");
        boolean shopOn = features.getBoolean("serverShopEnabled");
        boolean sellOn = features.getBoolean("serverSellEnabled");

        // Search text is read from and written back to the screen, so it survives every rebuild of
        // this modal.
        RefreshingEditBoxNode shopSearch = MarketSearchFields.tableFilter(ctx, "modal_shop_search",
                "Search shop...", screen.adminShopFilter(), screen::setAdminShopFilter);
        RefreshingEditBoxNode sellSearch = MarketSearchFields.tableFilter(ctx, "modal_sell_search",
                "Search sell...", screen.adminSellFilter(), screen::setAdminSellFilter);
        TableViewModel shopVm = screen.tableViewModel("admin_shop");
        // The stored filter is applied to the view model right away, so a rebuilt table starts
        // filtered instead of showing all rows until the next keystroke.
        shopVm.setFilter(screen.adminShopFilter());
        TableViewModel sellVm = screen.tableViewModel("admin_sell");
        sellVm.setFilter(screen.adminSellFilter());
        VirtualTable<MarketShopRow> shopTable = MarketTableFactory.serverShopAdmin(
                screen.rootHost(), ctx, MarketUiRowCodec.shop(state), shopVm, actions);
        VirtualTable<MarketSellRow> sellTable = MarketTableFactory.serverSellAdmin(
                screen.rootHost(), ctx, MarketUiRowCodec.sell(state), sellVm, actions);

        // Add item opens the catalog editor in add mode with an empty tag; the shop flag selects
        // which catalog it targets.
        GuiComponent shopPane = buildCatalogPane(ctx, state, actions, screen, true, shopOn,
                shopSearch, new ButtonNode("modal_shop_add", net.minecraft.network.chat.Component.literal("Add item"),
                        () -> openCatalogItemModal(ctx, screen, state, actions, true, new CompoundTag(), false),
                        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.PRIMARY), shopTable);
        GuiComponent sellPane = buildCatalogPane(ctx, state, actions, screen, false, sellOn,
                sellSearch, new ButtonNode("modal_sell_add", net.minecraft.network.chat.Component.literal("Add item"),
                        () -> openCatalogItemModal(ctx, screen, state, actions, false, new CompoundTag(), false),
                        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.PRIMARY), sellTable);
        // Both enabled or both disabled give "Server shop & sell"; only shop gives "Server shop",
        // only sell gives "Server sell".
        String title = shopOn && sellOn ? "Server shop & sell" : shopOn ? "Server shop" : sellOn ? "Server sell" : "Server shop & sell";
        // A fill modal has no scroll wrapper, so the split and its tables take the whole card.
        showFillModal(screen, ctx, SHOP_SELL_MODAL, title,
                new SplitLayout("shop_sell_split", 0.5, shopPane, sellPane, true));
        // Recorded after the modal is shown; refreshShopSellModalIfOpen compares the live
        // revisions with these values.
        shopSellModalShopSig = screen.datasets().shopRevision();
        shopSellModalSellSig = screen.datasets().sellRevision();

        // A missing selection becomes an empty tag with id "", which the empty-tag check below
        // turns into a skip.
        CompoundTag selectedShop = state.raw().contains("selected_shop") ? state.raw().getCompound("selected_shop") : new CompoundTag();
        String selectedShopId = selectedShop.contains("id") ? selectedShop.getString("id") : "";
        // The screen decides whether the editor should reopen for this entry; this runs on every
        // rebuild, so after a data refresh the edit dialog can reappear on top of the rebuilt
        // catalogs.
        if (screen.shouldOpenCatalogEditModal(true, selectedShopId) && !selectedShop.isEmpty()) {
            openCatalogItemModal(ctx, screen, state, actions, true, selectedShop, true);
        }
        CompoundTag selectedSell = state.raw().contains("selected_sell") ? state.raw().getCompound("selected_sell") : new CompoundTag();
        String selectedSellId = selectedSell.contains("id") ? selectedSell.getString("id") : "";
        if (screen.shouldOpenCatalogEditModal(false, selectedSellId) && !selectedSell.isEmpty()) {
            openCatalogItemModal(ctx, screen, state, actions, false, selectedSell, true);
        }
    }

    /**
     * Companies dialog: the left side edits the PTR reset schedule and company value divisor, both
     * sent together as APPLY_CENTRAL_EXCHANGE_SETTINGS on any change. It also offers a team sync
     * button and a PTR reset button; the right side is the admin companies table.
     */
    public static void openCompaniesModal(MarketShellScreen screen, ModernScreenContext ctx,
                                          MarketUiState state, MarketActionFactory actions) {
        CompoundTag cx = state.raw().getCompound("central_exchange_settings");

        // Dropdown values; they line up by index with the display labels passed to the dropdown
        // below.
        String[] ptrSchedules = {"HOURLY", "DAILY", "WEEKLY", "MONTHLY"};
        // A missing schedule defaults to WEEKLY. Passing the stored value through
        // PtrSchedule.fromString gives the dropdown the enum name the value list above expects.
        String currentSchedule = cx.contains("ptr_schedule") ? cx.getString("ptr_schedule") : PtrSchedule.WEEKLY.name();
        String[] selectedPtrSchedule = {PtrSchedule.fromString(currentSchedule).name()};

        EditBoxNode companyDivisor = MarketFormFactory.numberField(ctx, "modal_company_divisor",
                Long.toString(cx.getLong("company_divisor")));

        // Sends the schedule, that schedule's default cycle hours and the divisor. The cycle
        // length always follows the schedule; this form has no separate control for it.
        Runnable pushCompany = () -> {
            CompoundTag data = new CompoundTag();
            data.putString("ptrSchedule", selectedPtrSchedule[0]);
            data.putInt("ptrCycleHours", PtrSchedule.fromString(selectedPtrSchedule[0]).defaultCycleHours());
            // Text that is not a whole number, such as "abc" or "1.5", sends the stored divisor
            // instead of failing.
            data.putLong("companyValueDivisor", parseLong(companyDivisor.rawValue(), cx.getLong("company_divisor")));
            actions.send(new AdminAction(
                    AdminActionCategory.COMPANIES,
                    AdminActionType.APPLY_CENTRAL_EXCHANGE_SETTINGS,
                    "", "", 0L, false, data));
        };
        // Labels and values are paired by index, so "Monthly" selects "MONTHLY".
        GuiComponent ptrScheduleDropdown = MarketFormFactory.sortDropdown("modal_ptr_schedule",
                new String[] {"Hourly", "Daily", "Weekly", "Monthly"},
                ptrSchedules,
                selectedPtrSchedule[0], value -> {
            selectedPtrSchedule[0] = value;
            pushCompany.run();
        });
        companyDivisor.onValueChanged(v -> pushCompany.run());

        java.util.List<GuiComponent> settingsFields = java.util.List.of(
                MarketFormFactory.field(ctx, "PTR reset schedule", ptrScheduleDropdown),
                MarketFormFactory.field(ctx, "Company value divisor", companyDivisor),
                new ButtonNode("modal_company_sync", net.minecraft.network.chat.Component.literal("Sync from FTB Teams"), () ->
                        actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.COMPANY_SYNC_FROM_TEAMS,
                                "", "", 0L, false, new CompoundTag())),
                        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY),
                new ButtonNode("modal_company_reset_ptr", net.minecraft.network.chat.Component.literal("Reset PTR"), () ->
                        actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.RESET_PTR, "", "", 0L,
                                true, new CompoundTag())),
                        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.DANGER));

        GuiComponent settings = MarketFormFactory.card(ctx, "modal_company_settings", "Company settings",
                java.util.List.of(MarketFormFactory.formGrid(ctx, "modal_company_grid", settingsFields, 1)));
        settings.withConstraints(LayoutConstraints.builder().grow(1.0F).build());

        // The companies table panel is built elsewhere and given the same state and actions.
        GuiComponent stocks = ExchangeMarketPanelFactory.buildAdminCompaniesTablePanel(screen, ctx, state, actions);
        stocks.withConstraints(LayoutConstraints.builder().grow(1.0F).build());

        // Settings take 0.35 of the split.
        showModal(screen, ctx, COMPANIES_MODAL, "Companies",
                new SplitLayout("companies_split", 0.35, settings, stocks, true));
    }

    /**
     * Player directory with a detail pane. It makes sure a player is selected: if the selected
     * target is not one of the rows, it picks the first row and sends PLAYER_SELECT. The detail
     * pane is built for that pick right away instead of waiting for the server to echo it back.
     */
    public static void openPlayersModal(MarketShellScreen screen, ModernScreenContext ctx,
                                        MarketUiState state, MarketActionFactory actions) {
        // The selection fallback is chosen from the unfiltered list, so a search that hides the
        // selected player does not change the selection.
        java.util.List<MarketPlayerRow> allRows = MarketUiRowCodec.players(state);
        String selected = MarketUiRowCodec.selectedTarget(state);
        // Example: selected "" with rows [A, B] gives effective selection A and one PLAYER_SELECT
        // for A; selected B keeps B and sends nothing.
        boolean selectedIsPlayer = allRows.stream()
                .anyMatch(row -> row.playerId().equals(selected));
        String effectiveSelected = selectedIsPlayer
                ? selected
                : (allRows.isEmpty() ? "" : allRows.getFirst().playerId());
        // Skips the send when there are no rows, leaving the selection blank, and when the
        // selection is already valid, so an unchanged rebuild does not resend it.
        if (!effectiveSelected.isBlank() && !effectiveSelected.equals(selected)) {
            actions.send(new AdminAction(
                    AdminActionCategory.PLAYERS,
                    AdminActionType.PLAYER_SELECT,
                    effectiveSelected,
                    "",
                    0L,
                    false,
                    new CompoundTag()));
        }

        // Trimmed and lower-cased with the ROOT locale, so matching is case-insensitive and does
        // not depend on the user's locale rules.
        String filterNeedle = screen.adminPlayerDirectoryFilter().trim().toLowerCase(java.util.Locale.ROOT);
        // An empty needle shows every row; otherwise rows match on name or id substrings.
        java.util.List<MarketPlayerRow> rows = filterNeedle.isEmpty()
                ? allRows
                : allRows.stream().filter(row -> matchesPlayer(row, filterNeedle)).toList();

        // The table and the count label both use the filtered rows, so the count shows how many
        // players match.
        TableViewModel tableVm = screen.tableViewModel("admin_players");
        VirtualTable<MarketPlayerRow> table = MarketTableFactory.adminPlayers(screen.rootHost(), ctx, rows, tableVm);

        GuiComponent search = MarketSearchFields.tableFilter(ctx, "modal_players_search",
                "Search players...", screen.adminPlayerDirectoryFilter(),
                screen::setAdminPlayerDirectoryFilter);
        // Search field and count sit on one toolbar row above the table card.
        RowLayout toolbar = new RowLayout("modal_players_toolbar", ctx.spacing().sm(), java.util.List.of(
                search,
                new LabelNode("modal_players_count", net.minecraft.network.chat.Component.literal(
                        rows.size() + " players"), true, false)));

        GuiComponent tableCard = MarketFormFactory.card(ctx, "modal_players_table", "Directory", java.util.List.of(table));
        tableCard.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        ColumnLayout left = new ColumnLayout("modal_players_left", ctx.spacing().sm(), java.util.List.of(toolbar, tableCard));
        left.withConstraints(LayoutConstraints.builder().grow(1.0F).build());

        // The detail pane receives the effective selection, not the raw selected target, so it is
        // filled even before the server confirms the auto-pick.
        GuiComponent detail = AdminPlayerDetailPanelFactory.build(screen, ctx, state, actions, effectiveSelected);
        detail.withConstraints(LayoutConstraints.builder().grow(1.0F).build());

        // Left column takes 0.42 of the split.
        showFillModal(screen, ctx, PLAYERS_MODAL, "Players",
                new SplitLayout("players_split", 0.42, left, detail, true));
    }

    /**
     * Casino settings with a stats pane. Values come from gambling_settings, with fallbacks to
     * older keys and built-in defaults. Every edit sends the full form as APPLY_GAMBLING_SETTINGS.
     * Each game's controls sit in a collapsible section; expanding a section or switching the
     * stats window rebuilds this whole modal from the same state snapshot.
     */
    public static void openGamblingModal(MarketShellScreen screen, ModernScreenContext ctx,
                                          MarketUiState state, MarketActionFactory actions) {
        CompoundTag settings = state.raw().getCompound("gambling_settings");
        EditBoxNode maxGames = MarketFormFactory.numberField(ctx, "gambling_max_games",
                Integer.toString(settings.getInt("max_games_per_day")));
        EditBoxNode minBet = MarketFormFactory.numberField(ctx, "gambling_min_bet",
                Long.toString(settings.getLong("min_bet_spur")));
        EditBoxNode maxBet = MarketFormFactory.numberField(ctx, "gambling_max_bet",
                Long.toString(settings.getLong("max_bet_spur")));
        // Odds sliders default to 50 when the key is absent; oddsSliderControl later clamps the
        // value into 0..100.
        int[] coinOddsVal = { settings.contains("coin_toss_odds_slider") ? settings.getInt("coin_toss_odds_slider") : 50 };
        // Percent key first, then basis points divided by 100 (250 becomes 2.5), then 10.0.
        double swingPct = settings.contains("trader_max_swing_percent")
                ? settings.getDouble("trader_max_swing_percent")
                : settings.contains("trader_max_swing_basis_points")
                        ? settings.getInt("trader_max_swing_basis_points") / 100.0
                        : 10.0;
        EditBoxNode traderSwing = MarketFormFactory.numberField(ctx, "gambling_trader_swing",
                Double.toString(swingPct));
        int[] traderOddsVal = { settings.contains("trader_odds_slider") ? settings.getInt("trader_odds_slider") : 50 };
        // Grid side key first. Otherwise the older grid size key is read: a value above 12 is
        // taken as a cell count and square-rooted and rounded (25 gives 5, 30 gives round(5.477) =
        // 5); 12 or less is taken as the side itself. With neither key the side is 5.
        int gridSide = settings.contains("minesweeper_grid_side")
                ? settings.getInt("minesweeper_grid_side")
                : settings.contains("minesweeper_grid_size")
                        ? (settings.getInt("minesweeper_grid_size") > 12
                                ? (int) Math.round(Math.sqrt(settings.getInt("minesweeper_grid_size")))
                                : settings.getInt("minesweeper_grid_size"))
                        : 5;
        // The floor of 2 applies only to the initial text; later typed values are sent as entered.
        EditBoxNode gridSideField = MarketFormFactory.numberField(ctx, "gambling_grid_side",
                Integer.toString(Math.max(2, gridSide)));
        EditBoxNode mineCount = MarketFormFactory.numberField(ctx, "gambling_mines",
                Integer.toString(settings.getInt("minesweeper_mine_count")));
        int[] minesOddsVal = { settings.contains("minesweeper_odds_slider")
                ? settings.getInt("minesweeper_odds_slider")
                : 50 };
        // Percent key first, then basis points divided by 100 (850 becomes 8.5), then 8.5.
        double crashPct = settings.contains("to_the_moon_crash_chance_percent")
                ? settings.getDouble("to_the_moon_crash_chance_percent")
                : settings.contains("to_the_moon_crash_chance_bps")
                        ? settings.getInt("to_the_moon_crash_chance_bps") / 100.0
                        : 8.5;
        EditBoxNode crashPctField = MarketFormFactory.numberField(ctx, "gambling_crash_pct",
                Double.toString(crashPct));
        int[] moonOddsVal = { settings.contains("to_the_moon_odds_slider")
                ? settings.getInt("to_the_moon_odds_slider")
                : 50 };
        int[] overUnderOddsVal = { settings.contains("over_under_odds_slider")
                ? settings.getInt("over_under_odds_slider")
                : 50 };
        EditBoxNode startMult = MarketFormFactory.numberField(ctx, "gambling_moon_start",
                settings.contains("to_the_moon_start_multiplier")
                        ? Double.toString(settings.getDouble("to_the_moon_start_multiplier"))
                        : "0.5");
        EditBoxNode maxMult = MarketFormFactory.numberField(ctx, "gambling_moon_max",
                settings.contains("to_the_moon_max_multiplier")
                        ? Double.toString(settings.getDouble("to_the_moon_max_multiplier"))
                        : "10.0");
        // Seconds key first; otherwise the millisecond key divided by 1000 and floored at 1 (15000
        // gives 15, 500 gives 0 and then 1); otherwise 15 seconds.
        long intermissionSec = settings.contains("to_the_moon_intermission_seconds")
                ? settings.getLong("to_the_moon_intermission_seconds")
                : settings.contains("to_the_moon_intermission_ms")
                        ? Math.max(1L, settings.getLong("to_the_moon_intermission_ms") / 1000L)
                        : 15L;
        EditBoxNode intermission = MarketFormFactory.numberField(ctx, "gambling_moon_intermission",
                Long.toString(intermissionSec));
        EditBoxNode stepMs = MarketFormFactory.numberField(ctx, "gambling_moon_step",
                Long.toString(settings.contains("to_the_moon_step_interval_ms")
                        ? settings.getLong("to_the_moon_step_interval_ms")
                        : 250L));
        // Missing mode defaults to LIN.
        ToTheMoonStepMode stepMode = settings.contains("to_the_moon_step_mode")
                ? ToTheMoonStepMode.fromString(settings.getString("to_the_moon_step_mode"))
                : ToTheMoonStepMode.LIN;
        ToTheMoonStepMode[] stepModeHolder = { stepMode };
        final String[] stepModeLabels = { "Linear (+)", "Exponential (×)" };
        // Default step matches the loaded mode: 1.10 is a multiplier for EXPO and 0.10 an addend
        // for LIN. It is fixed at build time and also used as the parse fallback in the crash
        // preview, even if the mode dropdown later changes.
        double stepValueDefault = stepMode == ToTheMoonStepMode.EXPO ? 1.10 : 0.10;
        EditBoxNode stepValueField = MarketFormFactory.numberField(ctx, "gambling_moon_step_value",
                settings.contains("to_the_moon_step_value")
                        ? Double.toString(settings.getDouble("to_the_moon_step_value"))
                        : Double.toString(stepValueDefault));

        // The push closure reads these checkboxes while their own callbacks call push, so the
        // holders break the circular reference. All six are filled (see below) before any slider
        // is built or any field callback is registered.
        final CheckboxNode[] coinEnabled = new CheckboxNode[1];
        final CheckboxNode[] traderEnabled = new CheckboxNode[1];
        final CheckboxNode[] minesEnabled = new CheckboxNode[1];
        final CheckboxNode[] moonEnabled = new CheckboxNode[1];
        final CheckboxNode[] overUnderEnabled = new CheckboxNode[1];
        final CheckboxNode[] announceBigWins = new CheckboxNode[1];

        // Sends the whole casino form, rereading every control at call time; numbers are sent as
        // raw text and the slider values as integer strings.
        Runnable pushGambling = () -> {
            CompoundTag data = new CompoundTag();
            // The master enabled flag is copied unchanged from the stored settings; this form has
            // no control for it.
            data.putBoolean("enabled", settings.getBoolean("enabled"));
            data.putString("maxGamesPerDay", maxGames.rawValue());
            data.putString("minBetSpur", minBet.rawValue());
            data.putString("maxBetSpur", maxBet.rawValue());
            // Checkbox states are read through isChecked, so the callback argument is not needed.
            data.putBoolean("coinTossEnabled", coinEnabled[0].isChecked());
            data.putString("coinTossOddsSlider", Integer.toString(coinOddsVal[0]));
            data.putBoolean("traderEnabled", traderEnabled[0].isChecked());
            data.putString("traderMaxSwingPercent", traderSwing.rawValue());
            data.putString("traderOddsSlider", Integer.toString(traderOddsVal[0]));
            data.putBoolean("minesweeperEnabled", minesEnabled[0].isChecked());
            data.putString("minesweeperGridSide", gridSideField.rawValue());
            data.putString("minesweeperMineCount", mineCount.rawValue());
            data.putString("minesweeperOddsSlider", Integer.toString(minesOddsVal[0]));
            data.putBoolean("toTheMoonEnabled", moonEnabled[0].isChecked());
            data.putString("toTheMoonCrashChancePercent", crashPctField.rawValue());
            data.putString("toTheMoonOddsSlider", Integer.toString(moonOddsVal[0]));
            data.putString("toTheMoonStartMultiplier", startMult.rawValue());
            data.putString("toTheMoonMaxMultiplier", maxMult.rawValue());
            data.putString("toTheMoonStepMode", stepModeHolder[0].name());
            data.putString("toTheMoonStepValue", stepValueField.rawValue());
            data.putString("toTheMoonIntermissionSeconds", intermission.rawValue());
            data.putString("toTheMoonStepIntervalMs", stepMs.rawValue());
            data.putBoolean("overUnderEnabled", overUnderEnabled[0].isChecked());
            data.putString("overUnderOddsSlider", Integer.toString(overUnderOddsVal[0]));
            data.putBoolean("announceBigWins", announceBigWins[0].isChecked());
            actions.send(new AdminAction(
                    AdminActionCategory.GENERAL,
                    AdminActionType.APPLY_GAMBLING_SETTINGS,
                    "", "", 0L, false, data));
        };

        // Per-game toggles default to checked when their key is absent: a missing
        // coin_toss_enabled shows the coin toss as enabled.
        coinEnabled[0] = new CheckboxNode("gambling_coin_enabled", net.minecraft.network.chat.Component.literal("Enabled"),
                !settings.contains("coin_toss_enabled") || settings.getBoolean("coin_toss_enabled"), c -> pushGambling.run());
        traderEnabled[0] = new CheckboxNode("gambling_trader_enabled", net.minecraft.network.chat.Component.literal("Enabled"),
                !settings.contains("trader_enabled") || settings.getBoolean("trader_enabled"), c -> pushGambling.run());
        minesEnabled[0] = new CheckboxNode("gambling_mines_enabled", net.minecraft.network.chat.Component.literal("Enabled"),
                !settings.contains("minesweeper_enabled") || settings.getBoolean("minesweeper_enabled"), c -> pushGambling.run());
        moonEnabled[0] = new CheckboxNode("gambling_moon_enabled", net.minecraft.network.chat.Component.literal("Enabled"),
                !settings.contains("to_the_moon_enabled") || settings.getBoolean("to_the_moon_enabled"), c -> pushGambling.run());
        overUnderEnabled[0] = new CheckboxNode("gambling_ou_enabled", net.minecraft.network.chat.Component.literal("Enabled"),
                !settings.contains("over_under_enabled") || settings.getBoolean("over_under_enabled"), c -> pushGambling.run());
        // Unlike the game toggles, the announce option defaults to off when its key is absent.
        announceBigWins[0] = new CheckboxNode("gambling_announce_big_wins",
                net.minecraft.network.chat.Component.literal("Announce wins of 10x or more"),
                settings.contains("announce_big_wins") && settings.getBoolean("announce_big_wins"), c -> pushGambling.run());

        // Each slider writes its rounded value into its holder array and calls push while it is
        // dragged.
        GuiComponent coinOdds = oddsSliderControl(ctx, "gambling_coin_odds", coinOddsVal, pushGambling);
        GuiComponent traderOdds = oddsSliderControl(ctx, "gambling_trader_odds", traderOddsVal, pushGambling);
        GuiComponent minesOdds = oddsSliderControl(ctx, "gambling_mines_odds", minesOddsVal, pushGambling);
        GuiComponent moonOdds = oddsSliderControl(ctx, "gambling_moon_odds", moonOddsVal, pushGambling);
        GuiComponent overUnderOdds = oddsSliderControl(ctx, "gambling_ou_odds", overUnderOddsVal, pushGambling);

        // The changed text is ignored; push rereads every field.
        maxGames.onValueChanged(v -> pushGambling.run());
        minBet.onValueChanged(v -> pushGambling.run());
        maxBet.onValueChanged(v -> pushGambling.run());
        traderSwing.onValueChanged(v -> pushGambling.run());
        gridSideField.onValueChanged(v -> pushGambling.run());
        mineCount.onValueChanged(v -> pushGambling.run());
        crashPctField.onValueChanged(v -> pushGambling.run());
        startMult.onValueChanged(v -> pushGambling.run());
        maxMult.onValueChanged(v -> pushGambling.run());
        intermission.onValueChanged(v -> pushGambling.run());
        stepMs.onValueChanged(v -> pushGambling.run());
        stepValueField.onValueChanged(v -> pushGambling.run());
        // Index 0 is LIN and 1 is EXPO, matching the label order; the initial index comes from the
        // loaded mode.
        SelectDropdownNode stepModeDropdown = new SelectDropdownNode("gambling_moon_step_mode", stepModeLabels,
                stepMode == ToTheMoonStepMode.EXPO ? 1 : 0, idx -> {
                    stepModeHolder[0] = idx == 1 ? ToTheMoonStepMode.EXPO : ToTheMoonStepMode.LIN;
                    pushGambling.run();
                });

        // The three maintenance buttons send parameterless actions with the flag set to true.
        ButtonNode clearHistory = new ButtonNode("gambling_clear_history",
                net.minecraft.network.chat.Component.literal("Clear history (all)"), () ->
                actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.CLEAR_GAMBLING_HISTORY,
                        "", "", 0L, true, new CompoundTag())),
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.DANGER);
        ButtonNode clearMetrics = new ButtonNode("gambling_clear_metrics",
                net.minecraft.network.chat.Component.literal("Clear result metrics"), () ->
                actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.CLEAR_GAMBLING_RESULT_METRICS,
                        "", "", 0L, true, new CompoundTag())),
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.DANGER);
        ButtonNode resetDaily = new ButtonNode("gambling_reset_daily",
                net.minecraft.network.chat.Component.literal("Reset daily counts"), () ->
                actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.RESET_GAMBLING_DAILY_COUNTS,
                        "", "", 0L, true, new CompoundTag())),
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.DANGER);

        String oddsHint = "Odds 0–100: 50 = even/fair, 100 = strong house (50/50 → 25% win), 0 = player-favor (+50% relative).";

        GuiComponent globalCard = MarketFormFactory.card(ctx, "gambling_global_card", "Global", java.util.List.of(
                MarketFormFactory.formGrid(ctx, "gambling_global_grid", java.util.List.of(
                        MarketFormFactory.field(ctx, "Max games / day (0 = unlimited)", maxGames),
                        MarketFormFactory.field(ctx, "Min bet (Spur)", minBet),
                        MarketFormFactory.field(ctx, "Max bet (Spur, 0=inf)", maxBet)), 1),
                announceBigWins[0]));

        // Preview line for the crash game. The supplier reads the current field text each time it
        // runs, falling back to the stored value or the default when a field does not parse.
        GuiComponent moonExpect = new LiveTextNode("gambling_moon_expect", () -> {
            double start = parseDouble(startMult.rawValue(), settings.contains("to_the_moon_start_multiplier") ? settings.getDouble("to_the_moon_start_multiplier") : 0.50);
            double max = parseDouble(maxMult.rawValue(), settings.contains("to_the_moon_max_multiplier") ? settings.getDouble("to_the_moon_max_multiplier") : 10.0);
            double crash = parseDouble(crashPctField.rawValue(), crashPct);
            double step = parseDouble(stepValueField.rawValue(), stepValueDefault);
            // Expected crash multiplier computed by GamblingSettings from start, max, crash
            // chance, the current step mode holder and step value.
            double fairE = com.melvatra.createauctionhouse.market.domain.GamblingSettings.expectedCrashMultiplier(start, max, crash, stepModeHolder[0], step);
            // The house edge comes from the moon odds slider's current value, so moving that
            // slider changes the next evaluation.
            double edge = com.melvatra.createauctionhouse.market.domain.GamblingSettings.houseEdgeFraction(moonOddsVal[0]);
            // Cashouts pay 1 minus the edge: an edge of 0.1 gives "cashouts ×0.9 (edge +10.0%)".
            double cashoutFactor = 1.0 - edge;
            return net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT,
                    "Avg crash ~%.1fx · cashouts ×%.1f (edge %+.1f%%)", fairE, cashoutFactor, edge * 100.0));
        }, false);

        // The game id string is the key stored in the expanded-sections set, so each section keeps
        // its open state across rebuilds.
        GuiComponent coinCard = collapsibleGamblingGameSection(screen, ctx, state, actions, "coin_toss", "Coin Toss",
                java.util.List.of(coinEnabled[0],
                        MarketFormFactory.formGrid(ctx, "gambling_coin_grid", java.util.List.of(
                                MarketFormFactory.field(ctx, "House edge", coinOdds)), 1)));
        GuiComponent traderCard = collapsibleGamblingGameSection(screen, ctx, state, actions, "trader", "Trader",
                java.util.List.of(traderEnabled[0],
                        MarketFormFactory.formGrid(ctx, "gambling_trader_grid", java.util.List.of(
                                MarketFormFactory.field(ctx, "Max swing (%)", traderSwing),
                                MarketFormFactory.field(ctx, "House edge", traderOdds)), 1)));
        GuiComponent minesCard = collapsibleGamblingGameSection(screen, ctx, state, actions, "minesweeper", "Minesweeper",
                java.util.List.of(minesEnabled[0],
                        MarketFormFactory.formGrid(ctx, "gambling_mines_grid", java.util.List.of(
                                MarketFormFactory.field(ctx, "Grid size (side)", gridSideField),
                                MarketFormFactory.field(ctx, "Default mine count", mineCount),
                                MarketFormFactory.field(ctx, "House edge", minesOdds)), 2)));
        // The to_the_moon game is shown to admins under the title "Crash"; the stats pane uses the
        // same name.
        GuiComponent moonCard = collapsibleGamblingGameSection(screen, ctx, state, actions, "to_the_moon", "Crash",
                java.util.List.of(moonEnabled[0],
                        MarketFormFactory.formGrid(ctx, "gambling_moon_grid", java.util.List.of(
                                MarketFormFactory.field(ctx, "Start multiplier", startMult),
                                MarketFormFactory.field(ctx, "Max multiplier", maxMult),
                                MarketFormFactory.field(ctx, "Crash chance / step (%)", crashPctField),
                                MarketFormFactory.field(ctx, "House edge", moonOdds),
                                MarketFormFactory.field(ctx, "Step mode", stepModeDropdown),
                                MarketFormFactory.field(ctx, "Step value (LIN add / EXPO ×)", stepValueField),
                                MarketFormFactory.field(ctx, "Step interval (ms)", stepMs),
                                MarketFormFactory.field(ctx, "Intermission (s)", intermission)), 2),
                        moonExpect));
        GuiComponent overUnderCard = collapsibleGamblingGameSection(screen, ctx, state, actions, "over_under", "Over-Under",
                java.util.List.of(overUnderEnabled[0],
                        MarketFormFactory.formGrid(ctx, "gambling_ou_grid", java.util.List.of(
                                MarketFormFactory.field(ctx, "House edge", overUnderOdds)), 1)));

        GuiComponent actionsCard = MarketFormFactory.card(ctx, "gambling_actions_card", "Maintenance",
                java.util.List.of(clearHistory, clearMetrics, resetDaily));

        // Stacking order on screen: global settings, the five games, then maintenance.
        java.util.List<GuiComponent> settingsStack = new java.util.ArrayList<>();
        settingsStack.add(globalCard);
        settingsStack.add(coinCard);
        settingsStack.add(traderCard);
        settingsStack.add(minesCard);
        settingsStack.add(moonCard);
        settingsStack.add(overUnderCard);
        settingsStack.add(actionsCard);

        // Settings scroll independently of the stats pane beside them.
        GuiComponent settingsScroll = gamblingScrollPane(ctx, "gambling_settings_pane", settingsStack);
        GuiComponent statsPane = buildGamblingStatsPane(ctx, screen, state, actions);

        showFillModal(screen, ctx, GAMBLING_MODAL, "Casino",
                new SplitLayout("gambling_split", 0.52, settingsScroll, statsPane, true));
    }

    /**
     * Wraps the children in a column inside a scroll layout inside a panel. Both column and panel
     * grow, so the scrolled content fills its split side.
     */
    private static GuiComponent gamblingScrollPane(ModernScreenContext ctx, String id, java.util.List<GuiComponent> children) {
        ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        body.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return new PanelNode(id, new ScrollLayout(id + "_scroll", body), false)
                .withConstraints(LayoutConstraints.builder().grow(1.0F).build());
    }

    private static GuiComponent oddsSliderControl(ModernScreenContext ctx, String id, int[] valueOut) {
        return oddsSliderControl(ctx, id, valueOut, null);
    }

    /**
     * Slider plus edge label for a 0..100 odds value held in valueOut. The slider's 0..1 position
     * maps to the stored value by rounding v × 100, so 0.374 becomes 37. The label shows the house
     * edge for that value. onLiveChange may be null.
     */
    private static GuiComponent oddsSliderControl(ModernScreenContext ctx, String id, int[] valueOut,
                                                  Runnable onLiveChange) {
        // Clamps the loaded value so an out-of-range stored number still places the slider on its
        // track.
        int initial = Math.max(0, Math.min(100, valueOut[0]));
        // Writing the clamped value back means the next push sends it even if the slider is never
        // touched: a stored 130 goes out as 100.
        valueOut[0] = initial;
        LabelNode valueLabel = new LabelNode(id + "_val",
                net.minecraft.network.chat.Component.literal(formatEdgePercent(initial)), true, false);
        SliderNode slider = new SliderNode(id + "_slider", v -> {
            // Rounding and clamping keep the held value an integer within 0..100 whatever fraction
            // the slider reports.
            valueOut[0] = Math.max(0, Math.min(100, Math.round(v.floatValue() * 100f)));
            valueLabel.setText(net.minecraft.network.chat.Component.literal(formatEdgePercent(valueOut[0])));
            if (onLiveChange != null) {
                onLiveChange.run();
            }
        });
        // Places the slider at the loaded value, 50 giving the midpoint.
        slider.setValue(initial / 100f);
        // Sizes use ctx.unwrap().px, so the row scales with the context's pixel scale.
        slider.withConstraints(LayoutConstraints.builder().grow(1.0F).prefSize(-1, ctx.unwrap().px(22)).build());
        valueLabel.withConstraints(LayoutConstraints.builder()
                .prefSize(ctx.unwrap().px(48), ctx.unwrap().px(18)).shrinkAllowed(false).build());
        return new RowLayout(id, 4, java.util.List.of(slider, valueLabel));
    }

    /**
     * Edge fraction from GamblingSettings, shown as a signed percent with one decimal: 0.025 gives
     * "+2.5%".
     */
    private static String formatEdgePercent(int slider) {
        double edge = com.melvatra.createauctionhouse.market.domain.GamblingSettings.houseEdgeFraction(slider);
        return String.format(java.util.Locale.ROOT, "%+.1f%%", edge * 100.0);
    }

    /**
     * Parses a decimal after trimming; null becomes "", which fails to parse. Any parse failure
     * returns the fallback.
     */
    private static double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw == null ? "" : raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Stats pane for the chosen window: a Daily/7d switch, an overall card, a bar chart of
     * per-game expectancy and a per-game table. Switching windows sets the static flag and
     * rebuilds the whole gambling modal from the state object captured here.
     */
    private static GuiComponent buildGamblingStatsPane(ModernScreenContext ctx, MarketShellScreen screen,
                                                          MarketUiState state, MarketActionFactory actions) {
        CompoundTag root = state.raw().getCompound("gambling_admin_stats");
        // Uses days_7 or today when present; if that sub-compound is missing, the root compound
        // itself is read as the window.
        CompoundTag stats = adminGamblingStatsSevenDay
                ? (root.contains("days_7") ? root.getCompound("days_7") : root)
                : (root.contains("today") ? root.getCompound("today") : root);
        // Missing overall data reads as zeros through the empty compound.
        CompoundTag overall = stats.getCompound("overall");
        String windowLabel = adminGamblingStatsSevenDay ? "7d" : "today";

        // The active window's button is drawn PRIMARY and the other SECONDARY.
        ButtonNode dailyBtn = new ButtonNode("gambling_stats_daily",
                net.minecraft.network.chat.Component.literal("Daily"), () -> {
                    adminGamblingStatsSevenDay = false;
                    openGamblingModal(screen, ctx, state, actions);
                }, !adminGamblingStatsSevenDay
                        ? com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.PRIMARY
                        : com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY)
                .compactChrome();
        ButtonNode weekBtn = new ButtonNode("gambling_stats_7d",
                net.minecraft.network.chat.Component.literal("7d"), () -> {
                    adminGamblingStatsSevenDay = true;
                    openGamblingModal(screen, ctx, state, actions);
                }, adminGamblingStatsSevenDay
                        ? com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.PRIMARY
                        : com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY)
                .compactChrome();
        RowLayout windowToggle = new RowLayout("gambling_stats_window_toggle", ctx.spacing().xs(),
                java.util.List.of(dailyBtn, weekBtn));
        // Grow 0 keeps the switch at its natural height inside the scrolled column.
        windowToggle.withConstraints(LayoutConstraints.builder().grow(0.0F).build());

        float overallExpectancy = overall.getFloat("expectancy_pct");
        float overallWinRate = overall.getFloat("win_rate_pct");
        long overallAvgNet = overall.getLong("avg_net_mills");
        long overallHouseNet = overall.getLong("house_net_mills");
        java.util.List<GuiComponent> overallLines = java.util.List.of(
                new LabelNode("gambling_overall_games",
                        net.minecraft.network.chat.Component.literal("Games played " + windowLabel + ": " + overall.getLong("games")),
                        false, false),
                new LabelNode("gambling_overall_expectancy",
                        coloredExpectancy(overallExpectancy), false, false),
                new LabelNode("gambling_overall_winrate",
                        coloredWinRate(overallWinRate), false, false),
                new LabelNode("gambling_overall_avg",
                        coloredNetLine("Avg net / game: ", overallAvgNet), false, false),
                new LabelNode("gambling_overall_house",
                        coloredNetLine("House net (" + windowLabel + "): ", overallHouseNet), false, false));
        GuiComponent overallCard = MarketFormFactory.card(ctx, "gambling_overall_card",
                "All games (" + windowLabel + ")", overallLines);

        // Type id 10 is the NBT compound type; a games list of another type reads as empty,
        // leaving just the table header.
        ListTag games = stats.getList("games", 10);
        java.util.List<String> chartLabels = new java.util.ArrayList<>();
        java.util.List<Float> chartValues = new java.util.ArrayList<>();
        java.util.List<GuiComponent> tableLines = new java.util.ArrayList<>();
        tableLines.add(gamblingStatsHeaderRow(ctx));
        for (int i = 0; i < games.size(); i++) {
            // Entries are cast to CompoundTag, matching the compound type requested above.
            CompoundTag row = (CompoundTag) games.get(i);
            String game = row.getString("game");
            String niceName = gamblingGameNiceName(game);
            chartLabels.add(niceName);
            chartValues.add(row.getFloat("expectancy_pct"));
            tableLines.add(gamblingStatsDataRow(ctx, i, row));
        }
        ColumnLayout perGameTable = new ColumnLayout("gambling_per_game_table", ctx.spacing().xs(), tableLines);
        perGameTable.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        GuiComponent perGameCard = MarketFormFactory.card(ctx, "gambling_per_game_card", "By game",
                java.util.List.of(perGameTable));

        java.util.List<GuiComponent> dataStack = new java.util.ArrayList<>();
        dataStack.add(windowToggle);
        dataStack.add(overallCard);
        // With no per-game rows the chart is left out rather than drawn empty.
        if (!chartValues.isEmpty()) {
            float[] values = new float[chartValues.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = chartValues.get(i);
            }
            // Bars diverge around zero because expectancy is signed, with losses below zero.
            GuiComponent chart = Chart.bar("gambling_expectancy_chart",
                    net.minecraft.network.chat.Component.literal("Expectancy " + windowLabel + " (% of stake)"),
                    chartLabels.toArray(new String[0]),
                    values,
                    ChartOptions.builder()
                            .hoverGuide(true)
                            .divergingBars(true)
                            .build())
                    .withConstraints(LayoutConstraints.builder()
                            .prefSize(-1, ctx.unwrap().px(140))
                            .grow(0.0F)
                            .shrinkAllowed(false)
                            .build());
            dataStack.add(chart);
        }
        // The per-game card is always added, showing only its header row when there are no games.
        dataStack.add(perGameCard);
        return gamblingScrollPane(ctx, "gambling_stats_pane", dataStack);
    }

    /**
     * Collapsible card for one game. The header shows a ▼ or ▶ marker and, when clicked, toggles
     * the game id in the expanded set and rebuilds the gambling modal. The body is added only
     * while expanded.
     */
    private static GuiComponent collapsibleGamblingGameSection(MarketShellScreen screen, ModernScreenContext ctx,
                                                               MarketUiState state, MarketActionFactory actions,
                                                               String gameId, String title,
                                                               java.util.List<GuiComponent> body) {
        // Read once for the marker and to decide whether the body is included.
        boolean open = adminGamblingExpandedGames.contains(gameId);
        ButtonNode header = new ButtonNode("gambling_collapse_" + gameId,
                net.minecraft.network.chat.Component.literal((open ? "▼  " : "▶  ") + title), () -> {
                    // The click rechecks the set instead of trusting the captured flag, so it
                    // toggles correctly against the current membership.
                    if (adminGamblingExpandedGames.contains(gameId)) {
                        adminGamblingExpandedGames.remove(gameId);
                    } else {
                        adminGamblingExpandedGames.add(gameId);
                    }
                    // The whole modal is rebuilt because only the body list decides what is shown;
                    // the new layout picks up the changed set.
                    openGamblingModal(screen, ctx, state, actions);
                }, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.GHOST)
                .compactChrome();
        header.withConstraints(LayoutConstraints.builder()
                .grow(1.0F)
                .minSize(-1, ctx.unwrap().px(22))
                .build());
        java.util.List<GuiComponent> parts = new java.util.ArrayList<>();
        parts.add(header);
        // Collapsed sections keep their widgets built but do not place them in the card.
        if (open) {
            parts.addAll(body);
        }
        return MarketFormFactory.card(ctx, "gambling_" + gameId + "_card", "", parts);
    }

    /**
     * Header of the per-game table. The widths 70, 40, 56, 48, 64 and 64 are each cell's minimum
     * and preferred width, and every cell also grows to share spare space.
     */
    private static GuiComponent gamblingStatsHeaderRow(ModernScreenContext ctx) {
        return gamblingStatsRow(ctx, "gambling_stats_hdr",
                statsCell("gambling_stats_hdr_g", "GAME", net.minecraft.ChatFormatting.GRAY, true, 70),
                statsCell("gambling_stats_hdr_n", "GAMES", net.minecraft.ChatFormatting.GRAY, true, 40),
                statsCell("gambling_stats_hdr_e", "EXPECT.", net.minecraft.ChatFormatting.GRAY, true, 56),
                statsCell("gambling_stats_hdr_w", "WIN%", net.minecraft.ChatFormatting.GRAY, true, 48),
                statsCell("gambling_stats_hdr_a", "AVG NET", net.minecraft.ChatFormatting.GRAY, true, 64),
                statsCell("gambling_stats_hdr_h", "HOUSE", net.minecraft.ChatFormatting.GRAY, true, 64));
    }

    /**
     * One table row. Expectancy and net columns are coloured by their sign; win rate is coloured
     * against 50%, so 48.0% gives −2 and shows red, and 55.0% shows green.
     */
    private static GuiComponent gamblingStatsDataRow(ModernScreenContext ctx, int index, CompoundTag row) {
        String game = row.getString("game");
        String id = "gambling_stats_row_" + index;
        float expectancy = row.getFloat("expectancy_pct");
        float winRate = row.getFloat("win_rate_pct");
        long avgNet = row.getLong("avg_net_mills");
        long houseNet = row.getLong("house_net_mills");
        return gamblingStatsRow(ctx, id,
                statsCell(id + "_g", gamblingGameNiceName(game), net.minecraft.ChatFormatting.WHITE, false, 70),
                statsCell(id + "_n", Long.toString(row.getLong("games")), net.minecraft.ChatFormatting.WHITE, false, 40),
                statsColoredCell(id + "_e", String.format(java.util.Locale.ROOT, "%+.1f%%", expectancy), expectancy),
                statsColoredCell(id + "_w", String.format(java.util.Locale.ROOT, "%.1f%%", winRate), winRate - 50.0f),
                statsColoredCell(id + "_a", formatGamblingStatsSpur(avgNet), avgNet),
                statsColoredCell(id + "_h", formatGamblingStatsSpur(houseNet), houseNet));
    }

    /**
     * Lays out six cells in a row that does not grow vertically.
     */
    private static GuiComponent gamblingStatsRow(ModernScreenContext ctx, String id,
                                                  GuiComponent game, GuiComponent games, GuiComponent expectancy,
                                                  GuiComponent winRate, GuiComponent avgNet, GuiComponent houseNet) {
        RowLayout row = new RowLayout(id, ctx.spacing().xs(), java.util.List.of(
                game, games, expectancy, winRate, avgNet, houseNet));
        row.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        return row;
    }

    /**
     * Label cell with a fixed minimum and preferred width that can grow wider; null text shows as
     * empty.
     */
    private static LabelNode statsCell(String id, String text, net.minecraft.ChatFormatting color, boolean bold, int minW) {
        LabelNode node = new LabelNode(id, net.minecraft.network.chat.Component.literal(text == null ? "" : text)
                .withStyle(color), true, bold);
        node.withConstraints(LayoutConstraints.builder()
                .minSize(minW, -1)
                .prefSize(minW, -1)
                .grow(1.0F)
                .build());
        return node;
    }

    /**
     * Colour follows the sign: above zero green, below zero red, zero grey. NaN fails both
     * comparisons and is also grey.
     */
    private static LabelNode statsColoredCell(String id, String text, double signedForColor) {
        net.minecraft.ChatFormatting color = signedForColor > 0.0
                ? net.minecraft.ChatFormatting.GREEN
                : signedForColor < 0.0
                ? net.minecraft.ChatFormatting.RED
                : net.minecraft.ChatFormatting.GRAY;
        LabelNode node = new LabelNode(id, net.minecraft.network.chat.Component.literal(text == null ? "" : text)
                .withStyle(color), true, false);
        // Coloured cells use a minimum of 48 and a preferred width of 56 regardless of column.
        node.withConstraints(LayoutConstraints.builder().minSize(48, -1).prefSize(56, -1).grow(1.0F).build());
        return node;
    }

    /**
     * Converts mills to Spur and prints it signed with one decimal, switching to thousands with a
     * k suffix from ±1000: 1234.5 gives "+1.2k", −2500 gives "-2.5k" and 12.34 gives "+12.3".
     */
    private static String formatGamblingStatsSpur(long mills) {
        double spur = SpurMoney.toSpur(mills);
        if (Math.abs(spur) >= 1000.0) {
            return String.format(java.util.Locale.ROOT, "%+.1fk", spur / 1000.0);
        }
        return String.format(java.util.Locale.ROOT, "%+.1f", spur);
    }

    /**
     * Display name for a game id; null is handled as "".
     */
    private static String gamblingGameNiceName(String game) {
        return switch (game == null ? "" : game) {
            case "coin_toss" -> "Coin Toss";
            case "trader" -> "Trader";
            case "minesweeper" -> "Minesweeper";
            // The to_the_moon game is shown as "Crash", the same title as its settings section.
            case "to_the_moon" -> "Crash";
            case "over_under" -> "Over-Under";
            // Unknown ids fall back to MarketUiFormatters.words.
            default -> MarketUiFormatters.words(game);
        };
    }

    /**
     * Thin wrappers so the stats lines share the exchange UI's signed formatting.
     */
    private static net.minecraft.network.chat.Component coloredExpectancy(float pctOfStake) {
        return ExchangeUiFormat.signedPercentLine(
                "Expectancy: ", pctOfStake);
    }

    /**
     * Win rate is judged against a neutral point of 50 percent.
     */
    private static net.minecraft.network.chat.Component coloredWinRate(float winRatePct) {
        return ExchangeUiFormat.winRateLine(
                "Win rate: ", winRatePct, 50.0);
    }

    private static net.minecraft.network.chat.Component coloredNetLine(String prefix, long mills) {
        return ExchangeUiFormat.signedSpurLine(prefix, mills);
    }

    /**
     * Savings bank dialog. The left card edits yield and hold settings; the right side is a data
     * pane in a ChildSlot. Text fields send on each edit and schedule a rebuild of the data pane
     * 350 ms later; the curve, cycle and announce controls send and rebuild at once. Each send
     * first patches the client-side state so the rebuilt pane shows the new yield.
     */
    public static void openBankModal(MarketShellScreen screen, ModernScreenContext ctx,
                                     MarketUiState state, MarketActionFactory actions) {
        CompoundTag settings = state.raw().getCompound("savings_bank_settings");
        boolean enabledCurrent = settings.getBoolean("enabled");
        long minHoldMs = settings.getLong("min_hold_ms");
        // Interest cycle defaults to 86,400,000 ms, 24 hours, when absent.
        long cycleMsCurrent = settings.contains("interest_cycle_ms") ? settings.getLong("interest_cycle_ms") : 86_400_000L;
        // Uses min_hold_cycles when present, floored at 1. Otherwise it converts the older
        // min_hold_ms to cycles, dividing by the cycle with the cycle floored at one hour,
        // rounding, and keeping at least 1: 172,800,000 ms with a 24-hour cycle gives 2.
        int minHoldCyclesCurrent = settings.contains("min_hold_cycles")
                ? Math.max(1, settings.getInt("min_hold_cycles"))
                : (int) Math.max(1L, Math.round((double) minHoldMs / Math.max(60L * 60L * 1000L, cycleMsCurrent)));
        // Percent key first, then daily basis points divided by 100 (500 becomes 5.0), then 5.0.
        double maxYield = settings.contains("max_yield_percent")
                ? settings.getDouble("max_yield_percent")
                : settings.contains("daily_rate_basis_points")
                        ? settings.getInt("daily_rate_basis_points") / 100.0
                        : 5.0;
        // Minimum yield and knee default to 0.10 and 0.30 when absent.
        double minYield = settings.contains("min_yield_percent") ? settings.getDouble("min_yield_percent") : 0.10;
        double kneeRatio = settings.contains("knee_ratio") ? settings.getDouble("knee_ratio") : 0.30;
        String curveModeCurrent = settings.contains("curve_mode") ? settings.getString("curve_mode") : "LOG";

        // formatDecimal drops trailing zeros, so 5.0 shows as "5" and 0.30 as "0.3".
        EditBoxNode maxYieldField = MarketFormFactory.numberField(ctx, "bank_max_yield", formatDecimal(maxYield));
        EditBoxNode minYieldField = MarketFormFactory.numberField(ctx, "bank_min_yield", formatDecimal(minYield));
        EditBoxNode kneeField = MarketFormFactory.numberField(ctx, "bank_knee", formatDecimal(kneeRatio));
        EditBoxNode minHoldCyclesField = MarketFormFactory.numberField(ctx, "bank_min_hold_cycles",
                Integer.toString(minHoldCyclesCurrent));
        // Holders let the dropdown and checkbox callbacks update values that the push closures
        // read when they run.
        long[] selectedCycleMs = {cycleMsCurrent};
        String[] selectedCurve = {curveModeCurrent};
        boolean[] announce = {settings.contains("announce_interest_claims") && settings.getBoolean("announce_interest_claims")};

        // The two pushes differ only in refreshNow. Both pass the enabled flag and the hold-cycle
        // fallback from build time, and read the holders when they run.
        Runnable pushLive = () -> pushBankSettingsLive(screen, ctx, state, actions,
                enabledCurrent, maxYieldField, minYieldField, kneeField, minHoldCyclesField,
                selectedCurve[0], selectedCycleMs[0], announce[0], minHoldCyclesCurrent, false);
        Runnable pushAndRefresh = () -> pushBankSettingsLive(screen, ctx, state, actions,
                enabledCurrent, maxYieldField, minYieldField, kneeField, minHoldCyclesField,
                selectedCurve[0], selectedCycleMs[0], announce[0], minHoldCyclesCurrent, true);

        // The deadline is scheduled first and the push then patches local state, so by the time
        // the debounced rebuild runs it reads the patched values.
        maxYieldField.onValueChanged(v -> {
            scheduleBankLiveRefresh(screen, ctx, actions);
            pushLive.run();
        });
        minYieldField.onValueChanged(v -> {
            scheduleBankLiveRefresh(screen, ctx, actions);
            pushLive.run();
        });
        kneeField.onValueChanged(v -> {
            scheduleBankLiveRefresh(screen, ctx, actions);
            pushLive.run();
        });
        minHoldCyclesField.onValueChanged(v -> {
            scheduleBankLiveRefresh(screen, ctx, actions);
            pushLive.run();
        });

        // The checkbox saves its value into the holder before the immediate push and rebuild.
        CheckboxNode announceInterest = new CheckboxNode("bank_announce_interest",
                net.minecraft.network.chat.Component.literal("Announce interest claims"), announce[0], checked -> {
                    announce[0] = checked;
                    pushAndRefresh.run();
                });

        // Cycle values are millisecond strings for 1, 12 and 24 hours; the selected one is parsed
        // back into the holder.
        GuiComponent cycleDropdown = MarketFormFactory.sortDropdown("bank_cycle",
                new String[] {"1 hour", "12 hours", "24 hours"},
                new String[] {"3600000", "43200000", "86400000"},
                Long.toString(cycleMsCurrent), value -> {
                    selectedCycleMs[0] = Long.parseLong(value);
                    pushAndRefresh.run();
                });
        // Curve values are the mode names LOG, EXPO and LINEAR.
        GuiComponent curveDropdown = MarketFormFactory.sortDropdown("bank_curve",
                new String[] {"Log", "Expo", "Linear"},
                new String[] {"LOG", "EXPO", "LINEAR"},
                curveModeCurrent, value -> {
                    selectedCurve[0] = value;
                    pushAndRefresh.run();
                });

        java.util.List<GuiComponent> settingsFields = java.util.List.of(
                MarketFormFactory.field(ctx, "Max yield % / cycle", maxYieldField),
                MarketFormFactory.field(ctx, "Min yield % / cycle", minYieldField),
                MarketFormFactory.field(ctx, "Knee funding ratio (0-1)", kneeField),
                MarketFormFactory.field(ctx, "Yield curve", curveDropdown),
                MarketFormFactory.field(ctx, "Interest cycle", cycleDropdown),
                MarketFormFactory.field(ctx, "Minimum hold (cycles)", minHoldCyclesField),
                announceInterest,
                new LabelNode("bank_min_hold_hint", net.minecraft.network.chat.Component.literal(
                        "Yield falls as bank funding / total supply rises. Knee sets where the curve bottoms toward min yield."), true, false));
        ColumnLayout settingsStack = new ColumnLayout("bank_settings_stack", 2, settingsFields);
        settingsStack.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        GuiComponent settingsCard = MarketFormFactory.card(ctx, "bank_settings_card", "", java.util.List.of(settingsStack));
        settingsCard.withConstraints(LayoutConstraints.builder().grow(1.0F).build());

        // The ChildSlot lets refreshBankDataPane swap just the data pane without rebuilding the
        // modal or its text fields.
        ChildSlot dataSlot = new ChildSlot("bank_data_slot", buildBankDataPane(screen, ctx, state, actions));
        dataSlot.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        // Recorded so later refreshes know which slot to replace and with which screen, context
        // and actions.
        adminBankDataSlot = dataSlot;
        adminBankRefreshScreen = screen;
        adminBankRefreshCtx = ctx;
        adminBankRefreshActions = actions;

        // Settings take 0.34 of the split.
        showAdminFeatureModal(screen, ctx, BANK_MODAL, "Savings bank",
                new SplitLayout("bank_split", 0.34, settingsCard, dataSlot, true));
    }

    // Debounces data pane rebuilds while the admin is typing; polled via pollBankLiveRefreshNeeded.
    private static void scheduleBankLiveRefresh(MarketShellScreen screen, ModernScreenContext ctx,
                                                MarketActionFactory actions) {
        adminBankRefreshScreen = screen;
        adminBankRefreshCtx = ctx;
        adminBankRefreshActions = actions;
        // Each call moves the deadline to 350 ms from now, so continuous typing keeps postponing
        // it: edits at 0, 200 and 400 ms give one rebuild due at 750 ms.
        adminBankRefreshAtMs = System.currentTimeMillis() + 350L;
    }

    /**
     * Rebuilds the bank data pane from the screen's current UI state and places it in the recorded
     * slot. Returns false without changes when a recorded piece or the screen's state is missing,
     * or the bank modal is not on top.
     */
    private static boolean refreshBankDataPane() {
        MarketShellScreen screen = adminBankRefreshScreen;
        ModernScreenContext ctx = adminBankRefreshCtx;
        MarketActionFactory actions = adminBankRefreshActions;
        ChildSlot slot = adminBankDataSlot;
        // Any of these may be unset before the bank modal has been opened, or on a screen with no
        // state yet.
        if (screen == null || ctx == null || actions == null || slot == null || screen.uiState() == null) {
            return false;
        }
        // Only rebuilds when the bank modal is topmost; a dialog stacked above it holds off the
        // rebuild.
        if (!BANK_MODAL.equals(screen.marketOverlay().topModalId())) {
            return false;
        }
        // Uses screen.uiState() rather than a captured state, so data that arrived after the modal
        // opened is included.
        GuiComponent dataPane = buildBankDataPane(screen, ctx, screen.uiState(), actions);
        dataPane.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        // Replacing the slot child keeps the rest of the modal as it is.
        slot.setChild(dataPane);
        return true;
    }

    /**
     * Packs the bank form into a tag, mirrors it into local state, sends
     * APPLY_SAVINGS_BANK_SETTINGS and, when refreshNow is set, rebuilds the data pane at once.
     */
    private static void pushBankSettingsLive(MarketShellScreen screen, ModernScreenContext ctx,
                                              MarketUiState state, MarketActionFactory actions,
                                              boolean enabled, EditBoxNode maxYieldField, EditBoxNode minYieldField,
                                              EditBoxNode kneeField, EditBoxNode minHoldCyclesField,
                                              String curveMode, long cycleMs,
                                              boolean announceInterest, int fallbackMinHoldCycles,
                                              boolean refreshNow) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("enabled", enabled);
        data.putString("maxYieldPercent", maxYieldField.rawValue());
        data.putString("minYieldPercent", minYieldField.rawValue());
        data.putString("kneeRatio", kneeField.rawValue());
        // A null curve mode is sent as LOG.
        data.putString("curveMode", curveMode == null ? "LOG" : curveMode);
        // Hold cycles are parsed, fall back to the value shown at build time, and are floored at
        // 1: "0" sends 1, and "abc" with a fallback of 3 sends 3.
        data.putString("minHoldCycles", Long.toString(Math.max(1L,
                parseLong(minHoldCyclesField.rawValue(), fallbackMinHoldCycles))));
        data.putString("interestCycleMs", Long.toString(cycleMs));
        data.putBoolean("announceInterestClaims", announceInterest);
        // Patched before sending so a rebuild reads the edited values without waiting for new data
        // from the server.
        patchLocalBankSettings(state, data);
        actions.send(new AdminAction(
                AdminActionCategory.GENERAL,
                AdminActionType.APPLY_SAVINGS_BANK_SETTINGS,
                "", "", 0L, false, data));
        // An immediate rebuild makes any pending debounced one redundant, so the deadline is
        // cleared.
        if (refreshNow) {
            adminBankRefreshAtMs = 0L;
            adminBankRefreshScreen = screen;
            adminBankRefreshCtx = ctx;
            adminBankRefreshActions = actions;
            refreshBankDataPane();
        }
    }

    /**
     * Mirrors the sent values into the client's savings_bank_settings, then recomputes
     * current_yield_percent in savings_bank_admin from the stored funding ratio, so the data pane
     * previews the effect. Unparseable numbers leave the previous stored value.
     */
    private static void patchLocalBankSettings(MarketUiState state, CompoundTag data) {
        if (state == null || data == null) {
            return;
        }
        // getCompound yields the stored tag or a fresh empty one; the put below makes sure the
        // changes end up under the key either way.
        CompoundTag settings = state.raw().getCompound("savings_bank_settings");
        // The three decimals share one try block, so a parse failure stops the rest of the block:
        // a max yield of "abc" leaves min yield and knee unpatched as well.
        try {
            if (data.contains("maxYieldPercent")) {
                settings.putDouble("max_yield_percent", Double.parseDouble(data.getString("maxYieldPercent").trim()));
            }
            if (data.contains("minYieldPercent")) {
                settings.putDouble("min_yield_percent", Double.parseDouble(data.getString("minYieldPercent").trim()));
            }
            if (data.contains("kneeRatio")) {
                settings.putDouble("knee_ratio", Double.parseDouble(data.getString("kneeRatio").trim()));
            }
        } catch (NumberFormatException ignored) {
        }
        if (data.contains("curveMode")) {
            settings.putString("curve_mode", data.getString("curveMode"));
        }
        // Cycle and hold cycles each have their own try, so either one can fail without blocking
        // the other.
        if (data.contains("interestCycleMs")) {
            try {
                settings.putLong("interest_cycle_ms", Long.parseLong(data.getString("interestCycleMs").trim()));
            } catch (NumberFormatException ignored2) {
            }
        }
        if (data.contains("minHoldCycles")) {
            try {
                settings.putInt("min_hold_cycles", Math.max(1, Integer.parseInt(data.getString("minHoldCycles").trim())));
            } catch (NumberFormatException ignored3) {
            }
        }
        // Always written, since the form always includes the flag.
        settings.putBoolean("announce_interest_claims", data.getBoolean("announceInterestClaims"));
        // Puts the settings back so a compound created for a missing key is stored.
        state.raw().put("savings_bank_settings", settings);

        // The yield preview uses the funding ratio last received, defaulting to 0.0 when absent.
        CompoundTag admin = state.raw().getCompound("savings_bank_admin");
        double fundingRatio = admin.contains("funding_ratio") ? admin.getDouble("funding_ratio") : 0.0;
        // Settings are rebuilt from the just-patched tag, so the preview matches the edited curve.
        com.melvatra.createauctionhouse.market.domain.SavingsBankSettings yieldSettings = bankSettingsFromTag(settings);
        admin.putDouble("current_yield_percent",
                com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath.yieldPercentForFundingRatio(
                        fundingRatio, yieldSettings));
        state.raw().put("savings_bank_admin", admin);
    }

    /**
     * Converts a settings tag into SavingsBankSettings with the same older-key fallback for max
     * yield as the dialog. Defaults: min yield 0.10, knee 0.30, the domain's default curve, hold 1
     * cycle, cycle 1 hour, announce off, enabled on.
     */
    private static com.melvatra.createauctionhouse.market.domain.SavingsBankSettings bankSettingsFromTag(
            CompoundTag settingsTag) {
        double maxYield = settingsTag.contains("max_yield_percent")
                ? settingsTag.getDouble("max_yield_percent")
                : settingsTag.contains("daily_rate_basis_points")
                        ? settingsTag.getInt("daily_rate_basis_points") / 100.0
                        : 5.0;
        double minYield = settingsTag.contains("min_yield_percent") ? settingsTag.getDouble("min_yield_percent") : 0.10;
        double kneeRatio = settingsTag.contains("knee_ratio") ? settingsTag.getDouble("knee_ratio") : 0.30;
        com.melvatra.createauctionhouse.market.domain.SavingsBankYieldCurveMode curveMode =
                settingsTag.contains("curve_mode")
                        ? com.melvatra.createauctionhouse.market.domain.SavingsBankYieldCurveMode.fromString(
                                settingsTag.getString("curve_mode"))
                        : com.melvatra.createauctionhouse.market.domain.SavingsBankSettings.DEFAULT_CURVE_MODE;
        // Stored hold counts below 1 are raised to 1.
        int minHold = settingsTag.contains("min_hold_cycles")
                ? Math.max(1, settingsTag.getInt("min_hold_cycles"))
                : 1;
        // 60 × 60 × 1000 = 3,600,000 ms, one hour.
        long cycleMs = settingsTag.contains("interest_cycle_ms") ? settingsTag.getLong("interest_cycle_ms") : 60L * 60L * 1000L;
        boolean announce = settingsTag.contains("announce_interest_claims") && settingsTag.getBoolean("announce_interest_claims");
        // Treated as enabled unless the key is present and false.
        boolean enabled = !settingsTag.contains("enabled") || settingsTag.getBoolean("enabled");
        return new com.melvatra.createauctionhouse.market.domain.SavingsBankSettings(
                enabled, maxYield, minYield, kneeRatio, curveMode, minHold, cycleMs, announce);
    }

    /**
     * Data pane: a vault summary card, two chart tab buttons and the chart for the selected tab.
     * The current yield is recomputed here from the funding ratio and settings rather than read
     * from a stored field.
     */
    private static GuiComponent buildBankDataPane(MarketShellScreen screen, ModernScreenContext ctx,
                                                   MarketUiState state, MarketActionFactory actions) {
        CompoundTag admin = state.raw().getCompound("savings_bank_admin");
        int holderCount = admin.getInt("holder_count");
        long totalPrincipal = admin.getLong("total_principal_mills");
        long totalEligible = admin.getLong("total_eligible_mills");
        long totalPending = admin.getLong("total_pending_interest_mills");
        double fundingRatio = admin.contains("funding_ratio") ? admin.getDouble("funding_ratio") : 0.0;
        com.melvatra.createauctionhouse.market.domain.SavingsBankSettings yieldSettings =
                bankSettingsFromTag(state.raw().getCompound("savings_bank_settings"));
        double currentYield = com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath.yieldPercentForFundingRatio(
                fundingRatio, yieldSettings);

        // Clamped into 0..1: a stored 5 shows the yield curve and −1 shows top holders.
        int chartTab = Math.max(0, Math.min(1, adminBankChartTab));

        // The yield is printed with three decimals per cycle and green when positive, otherwise
        // grey.
        LabelNode summaryLine1 = new LabelNode("bank_admin_summary_l1",
                net.minecraft.network.chat.Component.literal("Holders " + holderCount)
                        .append(net.minecraft.network.chat.Component.literal("  ·  "))
                        .append(net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT,
                                "Supply invested %.1f%%", fundingRatio * 100.0)).withStyle(net.minecraft.ChatFormatting.AQUA))
                        .append(net.minecraft.network.chat.Component.literal("  ·  "))
                        .append(net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT,
                                "Yield %.3f%%/cycle", currentYield)).withStyle(
                                        currentYield > 0.0 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY)),
                true, false);
        LabelNode summaryLine2 = new LabelNode("bank_admin_summary_l2",
                net.minecraft.network.chat.Component.literal("Principal " + MarketUiFormatters.formatSpur(totalPrincipal))
                        .append(net.minecraft.network.chat.Component.literal(" (earning " + MarketUiFormatters.formatSpur(totalEligible) + ")"))
                        .append(net.minecraft.network.chat.Component.literal("  ·  Pending " + MarketUiFormatters.formatSpur(totalPending))),
                true, false);
        GuiComponent summaryCard = MarketFormFactory.card(ctx, "bank_admin_summary", "Vault summary",
                java.util.List.of(summaryLine1, summaryLine2));
        summaryCard.withConstraints(LayoutConstraints.builder().grow(0.0F).shrinkAllowed(false).build());

        // Each tab sets the static tab, records the refresh targets and rebuilds the pane in
        // place. The supplier reports the tab this pane was built with; every tab click rebuilds
        // the pane, so it follows adminBankChartTab.
        ButtonNode holdersTab = new ButtonNode("bank_admin_chart_holders",
                net.minecraft.network.chat.Component.literal("Top holders"), () -> {
                    adminBankChartTab = 0;
                    adminBankRefreshScreen = screen;
                    adminBankRefreshCtx = ctx;
                    adminBankRefreshActions = actions;
                    refreshBankDataPane();
                },
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.GHOST,
                () -> chartTab == 0);
        ButtonNode yieldTab = new ButtonNode("bank_admin_chart_yield",
                net.minecraft.network.chat.Component.literal("Yield curve"), () -> {
                    adminBankChartTab = 1;
                    adminBankRefreshScreen = screen;
                    adminBankRefreshCtx = ctx;
                    adminBankRefreshActions = actions;
                    refreshBankDataPane();
                },
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.GHOST,
                () -> chartTab == 1);
        RowLayout chartTabs = new RowLayout("bank_admin_chart_tabs", ctx.spacing().xs(),
                java.util.List.of(holdersTab, yieldTab));
        chartTabs.withConstraints(LayoutConstraints.builder()
                .grow(0.0F)
                .shrinkAllowed(false)
                .build());

        // Only the selected chart is built.
        GuiComponent activeChart = chartTab == 1
                ? buildAdminYieldCurveChart(ctx, state, admin)
                : buildAdminTopHoldersChart(ctx, admin);
        ColumnLayout column = new ColumnLayout("bank_admin_data_col", 4, java.util.List.of(
                summaryCard,
                chartTabs,
                activeChart));
        column.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return column;
    }

    /**
     * Bar chart of the first ten entries of the holders list in the order received; no sorting
     * happens here. Principal mills are converted to Spur floats. With no holders a grey
     * placeholder label of similar height is shown instead.
     */
    private static GuiComponent buildAdminTopHoldersChart(ModernScreenContext ctx, CompoundTag admin) {
        ListTag holders = admin.getList("holders", 10);
        java.util.List<String> chartLabels = new java.util.ArrayList<>();
        java.util.List<Float> chartValues = new java.util.ArrayList<>();
        // Caps the chart at ten bars; a list of 3 shows 3.
        int shown = Math.min(holders.size(), 10);
        for (int i = 0; i < shown; i++) {
            CompoundTag holder = holders.getCompound(i);
            String name = holder.getString("name");
            // Names are cut to 8 characters so labels fit under the bars: "Alexandria" becomes
            // "Alexandr".
            chartLabels.add(name.length() > 8 ? name.substring(0, 8) : name);
            chartValues.add((float) SpurMoney.toSpur(holder.getLong("principal_mills")));
        }
        // An empty chart would have no bars, so a message takes its place.
        if (chartValues.isEmpty()) {
            return new LabelNode("bank_admin_chart_empty",
                    net.minecraft.network.chat.Component.literal("No savings holders yet.").withStyle(net.minecraft.ChatFormatting.GRAY),
                    true, false)
                    .withConstraints(LayoutConstraints.builder().grow(1.0F).prefSize(-1, ctx.unwrap().px(200)).build());
        }
        float[] values = new float[chartValues.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = chartValues.get(i);
        }
        // Y starts at zero so bar heights are proportional to principal.
        return Chart.bar("bank_admin_holders_chart",
                net.minecraft.network.chat.Component.literal("Top holders (principal, Spur)"),
                chartLabels.toArray(new String[0]),
                values,
                ChartOptions.builder()
                        .hoverGuide(true)
                        .forceYMinZero(true)
                        .build())
                .withConstraints(LayoutConstraints.builder()
                        .prefSize(-1, ctx.unwrap().px(216))
                        .grow(1.0F)
                        .shrinkAllowed(false)
                        .build());
    }

    /**
     * Line chart of yield against the share of supply invested, with a vertical marker at the live
     * funding ratio and a grey subtitle of the live figures.
     */
    private static GuiComponent buildAdminYieldCurveChart(ModernScreenContext ctx, MarketUiState state, CompoundTag admin) {
        CompoundTag settingsTag = state.raw().getCompound("savings_bank_settings");
        com.melvatra.createauctionhouse.market.domain.SavingsBankSettings settings = bankSettingsFromTag(settingsTag);
        double maxYield = settings.maxYieldPercent();
        double minYield = settings.minYieldPercent();
        com.melvatra.createauctionhouse.market.domain.SavingsBankYieldCurveMode curveMode = settings.curveMode();
        double fundingRatio = admin.contains("funding_ratio") ? admin.getDouble("funding_ratio") : 0.0;
        long principalMills = admin.getLong("total_principal_mills");
        // A missing supply shows as zero in the subtitle.
        long supplyMills = admin.contains("global_supply_mills") ? admin.getLong("global_supply_mills") : 0L;
        double curveNow = com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath.yieldPercentForFundingRatio(
                fundingRatio, settings);

        LabelNode subtitle = new LabelNode("bank_admin_yield_subtitle",
                net.minecraft.network.chat.Component.literal(String.format(java.util.Locale.ROOT,
                        "Live %.1f%% of supply (%s / %s)  ·  %.3f%%/cycle (%s)",
                        fundingRatio * 100.0,
                        MarketUiFormatters.formatSpur(principalMills),
                        MarketUiFormatters.formatSpur(supplyMills),
                        curveNow, curveMode.name())).withStyle(net.minecraft.ChatFormatting.GRAY),
                true, true);

        // Samples the curve at 0, 5, …, 100 percent, 21 points, each computed with the same yield
        // function the summary uses.
        java.util.List<ChartPoint> curvePts = new java.util.ArrayList<>();
        for (int pct = 0; pct <= 100; pct += 5) {
            double ratio = pct / 100.0;
            curvePts.add(new ChartPoint((double) pct,
                    com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath.yieldPercentForFundingRatio(
                            ratio, settings),
                    Integer.toString(pct)));
        }
        // Two points at the same x draw a vertical marker spanning min to max yield; a 0.42 ratio
        // puts it at x 42, labelled "live 42.0%".
        java.util.List<ChartPoint> markerPts = java.util.List.of(
                new ChartPoint(fundingRatio * 100.0, minYield, String.format(java.util.Locale.ROOT, "live %.1f%%", fundingRatio * 100.0)),
                new ChartPoint(fundingRatio * 100.0, maxYield, ""));

        // Legend off; X labels are the rounded percent with a % sign.
        GuiComponent chart = Chart.multiLine("bank_admin_yield_curve_chart",
                "Yield vs % of supply invested",
                java.util.List.of(
                        new ChartSeries("Yield %/cycle", curvePts, ChartAxisSide.LEFT, 0),
                        new ChartSeries("Live", markerPts, ChartAxisSide.LEFT, 0)),
                ChartOptions.builder()
                        .legend(false)
                        .hoverGuide(true)
                        .forceYMinZero(true)
                        .xLabelFormatter(x -> Long.toString(Math.round(x)) + "%")
                        .build())
                .withConstraints(LayoutConstraints.builder()
                        .prefSize(-1, ctx.unwrap().px(198))
                        .grow(1.0F)
                        .shrinkAllowed(false)
                        .build());

        ColumnLayout container = new ColumnLayout("bank_admin_yield_col", 2, java.util.List.of(subtitle, chart));
        container.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return container;
    }

    /**
     * Central exchange dialog whose body is built by ExchangeMarketPanelFactory with a final true
     * argument.
     */
    public static void openExchangeModal(MarketShellScreen screen, ModernScreenContext ctx,
                                          MarketUiState state, MarketActionFactory actions) {
        GuiComponent body = ExchangeMarketPanelFactory.build(screen, ctx, state, actions, true);
        body.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        showModal(screen, ctx, EXCHANGE_MODAL, "Central exchange", body);
    }

    /**
     * Mailbox dialog whose body comes from AdminMarketViewFactory.
     */
    public static void openMailboxModal(MarketShellScreen screen, ModernScreenContext ctx,
                                         MarketUiState state, MarketActionFactory actions) {
        showModal(screen, ctx, MAILBOX_MODAL, "Mailbox",
                AdminMarketViewFactory.buildMailboxModalBody(screen, ctx, state, actions));
    }

    /**
     * Daily rewards dialog whose body comes from AdminMarketViewFactory.
     */
    public static void openDailyRewardsModal(MarketShellScreen screen, ModernScreenContext ctx,
                                              MarketUiState state, MarketActionFactory actions) {
        showModal(screen, ctx, DAILY_REWARDS_MODAL, "Daily rewards",
                AdminMarketViewFactory.buildDailyRewardSettingsPanel(ctx, state, actions, screen));
    }

    /**
     * Add or edit dialog for one shop or sell catalog entry. Edit mode seeds the fields from
     * existing; add mode starts blank with price 1 and also offers an Add from hand button. Save
     * or Create sends APPLY_SHOP_EDITOR or APPLY_SELL_EDITOR and closes. The modal id encodes mode
     * and catalog, and closing in edit mode notifies the screen.
     */
    public static void openCatalogItemModal(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state,
                                             MarketActionFactory actions, boolean shop,
                                             CompoundTag existing, boolean edit) {
        String idPrefix = edit ? "modal_edit" : "modal_add";
        // Empty in add mode, and in edit mode when existing has no id.
        String catalogId = edit && existing.contains("id") ? existing.getString("id") : "";
        String itemInitial = edit ? existing.getString("itemId") : "";
        String categoryInitial = edit ? existing.getString("category") : "";
        // New entries start enabled; edited entries are enabled unless their tag says false.
        boolean enabledInitial = !edit || !existing.contains("enabled") || existing.getBoolean("enabled");

        var itemId = MarketSearchFields.itemId(ctx, idPrefix + (shop ? "_shop_item" : "_sell_item"),
                "Search item...", state, itemInitial);
        var category = MarketSearchFields.category(ctx, idPrefix + (shop ? "_shop_cat" : "_sell_cat"),
                "Category", shop ? MarketSuggestionProvider.shopCategories(state, 256)
                        : MarketSuggestionProvider.sellCategories(state, 256), categoryInitial);
        // The price text starts at "1" for new entries and for edited entries that have no stored
        // price for their catalog.
        String priceInitial = "1";
        // Stored prices are longs run through SpurInputParser.parseStoredMills and shown in
        // non-negative input form.
        if (edit) {
            if (shop && existing.contains("basePriceSpur")) {
                priceInitial = MarketUiFormatters.formatSpurInputNonNegative(SpurInputParser.parseStoredMills(existing.getLong("basePriceSpur")));
            } else if (!shop && existing.contains("basePayoutSpur")) {
                priceInitial = MarketUiFormatters.formatSpurInputNonNegative(SpurInputParser.parseStoredMills(existing.getLong("basePayoutSpur")));
            }
        }
        var price = MarketFormFactory.spurEditBox(ctx, idPrefix + "_price", priceInitial);
        // Limits default to "0"; shop entries read purchaseLimit and sell entries sellLimit.
        var limit = MarketFormFactory.numberField(ctx, idPrefix + "_limit",
                edit ? (shop
                        ? (existing.contains("purchaseLimit") ? Long.toString(existing.getLong("purchaseLimit")) : "0")
                        : (existing.contains("sellLimit") ? Long.toString(existing.getLong("sellLimit")) : "0")) : "0");
        var cooldown = MarketFormFactory.numberField(ctx, idPrefix + "_cooldown",
                edit && existing.contains("cooldownSeconds") ? Long.toString(existing.getLong("cooldownSeconds")) : "0");
        var enabled = new com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode(
                idPrefix + "_enabled", net.minecraft.network.chat.Component.literal("Enabled"), enabledInitial);

        // Fields are fixed at 320 × 24 scaled pixels by making preferred, minimum and maximum
        // sizes equal.
        int fieldW = ctx.unwrap().px(320);
        int fieldH = ctx.unwrap().px(24);
        category.withConstraints(LayoutConstraints.builder()
                .prefSize(fieldW, fieldH).minSize(fieldW, fieldH).maxSize(fieldW, fieldH).build());
        price.withConstraints(LayoutConstraints.builder().grow(1.0F).prefSize(-1, fieldH).minSize(ctx.unwrap().px(64), fieldH).build());
        GuiComponent priceInput = MarketFormFactory.spurAmountInput(ctx, idPrefix + "_price_row", price);
        priceInput.withConstraints(LayoutConstraints.builder()
                .prefSize(fieldW, fieldH).minSize(fieldW, fieldH).maxSize(fieldW, fieldH).build());
        limit.withConstraints(LayoutConstraints.builder()
                .prefSize(fieldW, fieldH).minSize(fieldW, fieldH).maxSize(fieldW, fieldH).build());
        cooldown.withConstraints(LayoutConstraints.builder()
                .prefSize(fieldW, fieldH).minSize(fieldW, fieldH).maxSize(fieldW, fieldH).build());

        java.util.List<GuiComponent> actionButtons = new java.util.ArrayList<>();
        // Closing notifies the screen of the closed editor in edit mode, then pops the modal by
        // its id.
        Runnable closeEdit = () -> {
            if (edit) {
                screen.onCatalogEditModalClosed();
            }
            // These ids must match modalId below, or the close would not find the open modal.
            screen.marketOverlay().popIfId(edit
                    ? (shop ? "admin_edit_shop_modal" : "admin_edit_sell_modal")
                    : (shop ? "admin_add_shop_modal" : "admin_add_sell_modal"));
        };
        // Only new entries can be added from the held item.
        if (!edit) {
            actionButtons.add(new ButtonNode(idPrefix + "_from_hand", net.minecraft.network.chat.Component.literal("Add from hand"), () -> {
                actions.send(new AdminAction(
                        shop ? AdminActionCategory.SERVER_SHOP : AdminActionCategory.SERVER_SELL,
                        shop ? AdminActionType.SHOP_ADD_HELD : AdminActionType.SELL_ADD_HELD,
                        "", "", 0L, false, new CompoundTag()));
                closeEdit.run();
            }, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY));
        }
        // Reads every field on click and sends the whole entry, with the catalog id as both the
        // action target and the id in the tag; both are empty when creating.
        actionButtons.add(new ButtonNode(idPrefix + "_save", net.minecraft.network.chat.Component.literal(edit ? "Save" : "Create"), () -> {
            String rawItem = itemId.rawValue();
            CompoundTag data = new CompoundTag();
            data.putString("id", edit ? catalogId : "");
            data.putString("itemId", rawItem);
            data.putString("displayName", MarketSearchFields.itemOptionLabel(rawItem));
            // A blank category is sent as "uncategorized".
            data.putString("category", category.rawValue().isBlank() ? "uncategorized" : category.rawValue());
            // The single price field fills base, min and max, so "2.5" is sent as all three.
            if (shop) {
                data.putString("basePriceSpur", price.rawValue());
                data.putString("minPriceSpur", price.rawValue());
                data.putString("maxPriceSpur", price.rawValue());
                data.putString("purchaseLimit", limit.rawValue());
            } else {
                data.putString("basePayoutSpur", price.rawValue());
                data.putString("minPayoutSpur", price.rawValue());
                data.putString("maxPayoutSpur", price.rawValue());
                data.putString("sellLimit", limit.rawValue());
            }
            data.putString("cooldownSeconds", cooldown.rawValue());
            data.putBoolean("enabled", enabled.isChecked());
            actions.send(new AdminAction(
                    shop ? AdminActionCategory.SERVER_SHOP : AdminActionCategory.SERVER_SELL,
                    shop ? AdminActionType.APPLY_SHOP_EDITOR : AdminActionType.APPLY_SELL_EDITOR,
                    edit ? catalogId : "",
                    "",
                    0L,
                    false,
                    data));
            closeEdit.run();
        }, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.PRIMARY));
        actionButtons.add(new ButtonNode(idPrefix + "_cancel", net.minecraft.network.chat.Component.literal("Cancel"), closeEdit,
                com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor.ActionStyle.SECONDARY));
        // All buttons get the field width and do not grow, so the actions line up with the inputs.
        for (GuiComponent button : actionButtons) {
            button.withConstraints(LayoutConstraints.builder()
                    .prefSize(fieldW, -1).minSize(fieldW, -1).maxSize(fieldW, -1)
                    .grow(0.0F).build());
        }

        java.util.List<GuiComponent> body = java.util.List.of(
                MarketFormFactory.field(ctx, "Item", itemId),
                MarketFormFactory.field(ctx, "Category", category),
                MarketFormFactory.field(ctx, shop ? "Price ea" : "Payout ea", priceInput),
                MarketFormFactory.field(ctx, shop ? "Purchase limit" : "Sell limit", limit),
                MarketFormFactory.field(ctx, "Cooldown (sec)", cooldown),
                enabled,
                new ColumnLayout(idPrefix + "_actions", ctx.spacing().xs(), actionButtons));
        // Four ids: add or edit, crossed with shop or sell.
        String modalId = edit
                ? (shop ? "admin_edit_shop_modal" : "admin_edit_sell_modal")
                : (shop ? "admin_add_shop_modal" : "admin_add_sell_modal");
        GuiComponent card = MarketFormFactory.modalCard(ctx, modalId + "_card",
                edit ? "Edit item" : "Add item", body);
        card.withConstraints(LayoutConstraints.builder()
                .prefSize(fieldW, -1).maxSize(fieldW, -1).minSize(fieldW, -1)
                .grow(0.0F)
                .build());
        // Dismissing the modal through the overlay also notifies the screen in edit mode, matching
        // the Cancel and Save path.
        screen.marketOverlay().showBlockingModal(modalId, card, () -> {
            if (edit) {
                screen.onCatalogEditModalClosed();
            }
        });
        // The screen is told which entry is being edited only when there is a real id.
        if (edit && !catalogId.isBlank()) {
            screen.onCatalogEditModalOpened(catalogId, shop);
        }
    }

    /**
     * One catalog side: a toolbar with search field and add button above the table card. The card
     * title marks a disabled catalog, for example "Shop (disabled)".
     */
    private static GuiComponent buildCatalogPane(ModernScreenContext ctx, MarketUiState state,
                                                  MarketActionFactory actions, MarketShellScreen screen,
                                                  boolean shop, boolean enabled,
                                                  RefreshingEditBoxNode search,
                                                  ButtonNode addButton, VirtualTable<?> table) {
        java.util.List<GuiComponent> toolbar = java.util.List.of(
                MarketFormFactory.field(ctx, "Search", search),
                addButton);
        // Card ids and titles differ by side so the two panes in one split do not share ids.
        GuiComponent tableCard = MarketFormFactory.card(ctx,
                shop ? "modal_shop_table" : "modal_sell_table",
                shop ? (enabled ? "Shop (sales)" : "Shop (disabled)") : (enabled ? "Sell (buys)" : "Sell (disabled)"),
                java.util.List.of(table));
        tableCard.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        ColumnLayout col = new ColumnLayout(shop ? "modal_shop_col" : "modal_sell_col", ctx.spacing().sm(),
                java.util.List.of(new RowLayout(shop ? "modal_shop_toolbar" : "modal_sell_toolbar", ctx.spacing().sm(), toolbar), tableCard));
        col.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return col;
    }

    /**
     * Shows body in a scrolling expanded card; dismissing pops the top modal. An existing modal
     * with the same id is not removed first.
     */
    private static void showModal(MarketShellScreen screen, ModernScreenContext ctx, String id, String title, GuiComponent body) {
        body.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        GuiComponent scroll = MarketFormFactory.modalScroll(ctx, id + "_scroll", java.util.List.of(body));
        GuiComponent card = MarketFormFactory.expandedModalCard(ctx, id + "_card", title, java.util.List.of(scroll));
        // Dismissal pops whatever is on top of the overlay.
        screen.marketOverlay().showBlockingModal(id, card, screen.marketOverlay()::pop);
    }

    /**
     * Like showModal but with the admin feature card style, and it first removes a modal already
     * open under the same id.
     */
    private static void showAdminFeatureModal(MarketShellScreen screen, ModernScreenContext ctx, String id,
                                               String title, GuiComponent body) {
        body.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        GuiComponent scroll = MarketFormFactory.modalScroll(ctx, id + "_scroll", java.util.List.of(body));
        GuiComponent card = MarketFormFactory.adminFeatureModalCard(ctx, id + "_card", title, java.util.List.of(scroll));
        // Popping first makes a reopen replace the dialog instead of stacking two with one id.
        screen.marketOverlay().popIfId(id);
        screen.marketOverlay().showBlockingModal(id, card, screen.marketOverlay()::pop);
    }

    /**
     * No scroll wrapper: the body fills the expanded card and scrolls on its own, as the split
     * panes here do.
     */
    private static void showFillModal(MarketShellScreen screen, ModernScreenContext ctx, String id, String title, GuiComponent body) {
        body.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        GuiComponent card = MarketFormFactory.expandedModalCard(ctx, id + "_card", title, java.util.List.of(body));
        screen.marketOverlay().showBlockingModal(id, card, screen.marketOverlay()::pop);
    }

    /**
     * Creates a Spur text field from a stored numeric tag. A missing key or a non-numeric tag
     * yields 0; the value goes through parseStoredMills and is shown in non-negative input form.
     */
    private static EditBoxNode spurField(ModernScreenContext ctx, String id, CompoundTag tag, String key) {
        // Any numeric NBT type is accepted through NumericTag, so an int or long stored value both
        // work.
        long raw = tag.contains(key) && tag.get(key) instanceof net.minecraft.nbt.NumericTag numeric ? numeric.getAsLong() : 0L;
        long mills = SpurInputParser.parseStoredMills(raw);
        return MarketFormFactory.spurEditBox(ctx, id, MarketUiFormatters.formatSpurInputNonNegative(mills));
    }

    /**
     * Copies the auction settings that the shared form does not edit. Missing booleans copy as
     * false, missing strings as "", and the fee and tax as "0" when absent; numbers go out as text
     * like the edited fields.
     */
    private static CompoundTag copyAuctionBase(CompoundTag current) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("allowListingCreation", current.getBoolean("allowListingCreation"));
        data.putBoolean("allowListingCancellation", current.getBoolean("allowListingCancellation"));
        data.putBoolean("allowPartialPurchases", current.getBoolean("allowPartialPurchases"));
        data.putBoolean("allowExpiredListingAutoReturn", current.getBoolean("allowExpiredListingAutoReturn"));
        data.putBoolean("whitelistMode", current.getBoolean("whitelistMode"));
        // Fee and tax are written as strings so the whole form uses text for numbers.
        data.putString("listingCreationFeeSpur", current.contains("listingCreationFeeSpur")
                ? Long.toString(current.getLong("listingCreationFeeSpur")) : "0");
        data.putString("saleTaxPercent", current.contains("saleTaxPercent")
                ? Integer.toString(current.getInt("saleTaxPercent")) : "0");
        data.putString("bannedItemIds", current.getString("bannedItemIds"));
        data.putString("allowedItemIds", current.getString("allowedItemIds"));
        return data;
    }

    /**
     * Order counterpart of copyAuctionBase, with the escrow flags and order fee and tax; the same
     * defaults apply.
     */
    private static CompoundTag copyOrderBase(CompoundTag current) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("allowOrderCreation", current.getBoolean("allowOrderCreation"));
        data.putBoolean("allowOrderCancellation", current.getBoolean("allowOrderCancellation"));
        data.putBoolean("allowPartialFulfillment", current.getBoolean("allowPartialFulfillment"));
        data.putBoolean("requireEscrowUpfront", current.getBoolean("requireEscrowUpfront"));
        data.putBoolean("refundEscrowOnCancel", current.getBoolean("refundEscrowOnCancel"));
        data.putBoolean("refundEscrowOnExpire", current.getBoolean("refundEscrowOnExpire"));
        data.putBoolean("whitelistMode", current.getBoolean("whitelistMode"));
        data.putString("orderCreationFeeSpur", current.contains("orderCreationFeeSpur")
                ? Long.toString(current.getLong("orderCreationFeeSpur")) : "0");
        data.putString("fulfillmentTaxPercent", current.contains("fulfillmentTaxPercent")
                ? Integer.toString(current.getInt("fulfillmentTaxPercent")) : "0");
        data.putString("bannedItemIds", current.getString("bannedItemIds"));
        data.putString("allowedItemIds", current.getString("allowedItemIds"));
        return data;
    }

    /**
     * Substring match on lower-cased name or id; the needle is expected to be lower-cased already,
     * as openPlayersModal does.
     */
    private static boolean matchesPlayer(MarketPlayerRow row, String needle) {
        return row.playerName().toLowerCase(java.util.Locale.ROOT).contains(needle)
                || row.playerId().toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * Parses a whole number after trimming; "12 " gives 12, while "1.5" or "" returns the
     * fallback.
     */
    private static long parseLong(String raw, long fallback) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Formats for an input field: whole values without decimals, others to four places with
     * trailing zeros removed.
     */
    private static String formatDecimal(double value) {
        // Whole numbers print as a long: 5.0 becomes "5".
        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }
        // Trailing zeros are removed, then a dangling point: 0.1 goes "0.1000" → "0.1", and
        // 0.00001 goes "0.0000" → "0." → "0".
        return String.format(java.util.Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
