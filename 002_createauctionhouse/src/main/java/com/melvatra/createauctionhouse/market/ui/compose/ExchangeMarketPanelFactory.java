/*
 * Builds the Central Exchange panel of the market screen for both players and admins, reading
 * everything from the raw NBT held in MarketUiState and turning button presses into AdminAction
 * messages or subview changes sent through MarketActionFactory. The public build entry resolves
 * which subview is active, stacks a tab bar above that subview's content, and hands off to the
 * items catalog, the admin tuning form, or the history, trade and company views. The items catalog
 * filters and sorts rows through state kept on the screen, so the search text, sort choice and
 * per-mode table view models carry over from one build to the next. Admin dropdown choices are
 * written into the screen's tuning draft and read back on the next build, while text fields and
 * checkboxes are read only when Apply is pressed. Company stock tables and charts are also exposed
 * through two public entry points for the admin and leaderboard screens.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.CentralExchangeSettings;
import com.melvatra.createauctionhouse.market.domain.DemandSynthesisMode;
import com.melvatra.createauctionhouse.market.domain.ExchangeMarketMode;
import com.melvatra.createauctionhouse.market.domain.ExchangePriceMode;
import com.melvatra.createauctionhouse.market.domain.SpurDisplayFormat;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.model.CompanyStockRow;
import com.melvatra.createauctionhouse.market.ui.model.ExchangeMarketRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class ExchangeMarketPanelFactory {
    /**
     * Never instantiated; every member is static and is reached through the public build methods.
     */
    private ExchangeMarketPanelFactory() {}

    /**
     * Builds the whole exchange panel from the current state. The admin flag picks both the
     * subview normalizer and the content branch, so the same stored "exchange_subview" value can
     * resolve to different tabs for an admin and for a player.
     */
    public static GuiComponent build(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions, boolean admin) {
        // The raw subview string is normalized before use, so the switch statements below only
        // have to handle the names the normalizer returns and can send anything else to their
        // default branch.
        String subview = admin
            ? ExchangeSubview.normalizeAdmin(state.raw().getString("exchange_subview"))
            : ExchangeSubview.normalize(state.raw().getString("exchange_subview"));
        // The tab bar always comes first in the stack, with the chosen content directly under it.
        List<GuiComponent> stack = new ArrayList<>();
        stack.add(buildSubviewBar(ctx, subview, actions, admin));
        stack.add(admin
            ? buildAdminSubviewContent(screen, ctx, state, actions, subview)
            : buildPlayerSubviewContent(screen, ctx, state, actions, subview));
        // Both the column and the outer panel are set to grow with weight 1, so the content fills
        // the space the shell screen gives this panel.
        ColumnLayout col = new ColumnLayout("exchange_panel_col", ctx.spacing().sm(), stack);
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode("exchange_panel", col, false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Chooses the player's content for a normalized subview name. "History", "Companies" and
     * "Trade" have their own builders, and any other value, including "Items", falls back to the
     * items catalog in player mode.
     */
    private static GuiComponent buildPlayerSubviewContent(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions, String subview) {
        return switch (subview) {
            case "History" -> ExchangeHistoryPanelFactory.build(screen, ctx, state, actions);
            case "Companies" -> buildCompaniesTab(screen, ctx, state, false, actions);
            // The Trade view is entered from the catalog's trade cell handler in buildItemsTab,
            // which passes the row's item id along with the subview name.
            case "Trade" -> ExchangeChartsPanelFactory.build(screen, ctx, state, actions);
            default -> buildItemsTab(screen, ctx, state, actions, false);
        };
    }

    /**
     * Admins see only two views: "Settings" opens the general tuning form, and every other name
     * shows the items catalog in admin mode together with the item editor.
     */
    private static GuiComponent buildAdminSubviewContent(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions, String subview) {
        return switch (subview) {
            case "Settings" -> buildAdminGeneralSettingsTab(screen, ctx, state, actions);
            default -> buildItemsTab(screen, ctx, state, actions, true);
        };
    }

    /**
     * Wraps the tuning form in a growing scroll layout, because it stacks several cards of fields
     * that can be taller than the panel.
     */
    private static GuiComponent buildAdminGeneralSettingsTab(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        GuiComponent tuning = buildAdminExchangeTuning(screen, ctx, state, actions);
        ScrollLayout scroll = new ScrollLayout("exchange_admin_settings_scroll", tuning);
        scroll.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return scroll;
    }

    /**
     * Builds the tab buttons. Admins get Items and General settings, players get Items and
     * History; the player's Trade view has no tab and is opened from the catalog instead.
     */
    private static GuiComponent buildSubviewBar(ModernScreenContext ctx, String active, MarketActionFactory actions, boolean admin) {
        List<GuiComponent> tabs = new ArrayList<>();
        if (admin) {
            tabs.add(subviewButton("Items", "Items", active, actions));
            tabs.add(subviewButton("General settings", "Settings", active, actions));
        } else {
            tabs.add(subviewButton("Items", "Items", active, actions));
            tabs.add(subviewButton("History", "History", active, actions));
        }
        return ResponsiveLayoutHelper.responsiveToolbar(ctx, "exchange_subview_bar", tabs);
    }

    /**
     * Each tab button switches the subview with an empty second argument, so no item is carried
     * along. The button whose id equals the active name is drawn PRIMARY and the rest SECONDARY;
     * for example, with active "History" the History tab is PRIMARY and the Items tab SECONDARY.
     */
    private static ButtonNode subviewButton(String label, String id, String active, MarketActionFactory actions) {
        return new ButtonNode(
                "exchange_tab_" + id,
                Component.literal(label),
                () -> actions.selectExchangeSubview(id, ""),
                id.equals(active) ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY);
    }

    /**
     * Builds the items catalog. In admin mode an item editor card sits above the table; in player
     * mode a pending row-quantity clear is applied first, so the table built below already shows
     * the cleared quantity.
     */
    private static GuiComponent buildItemsTab(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions, boolean admin) {
        List<ExchangeMarketRow> rows = MarketUiRowCodec.exchange(state);
        List<GuiComponent> stack = new ArrayList<>();
        // The player form may name a row whose exchange quantity should be cleared; a blank value
        // means nothing to clear.
        if (!admin) {
            String clearQtyRow = state.raw().getCompound("player_form").getString("exchange_clear_qty_row");
            if (!clearQtyRow.isBlank()) {
                screen.rowQuantities.clearExchangeQty(clearQtyRow);
            }
        }
        // The admin editor is added even when the catalog is empty, and in that case it shows its
        // own hint label, because no row can match the selected item.
        if (admin) {
            stack.add(buildAdminExchangeItemEditor(screen, ctx, state, actions, rows));
        }
        // With no rows the tab shows only an explanatory label, with wording that differs for
        // admins and players, and no toolbar or table is built.
        if (rows.isEmpty()) {
            stack.add(new LabelNode(
                    "exchange_items_empty",
                    Component.literal(admin
                            ? "No exchange items yet. Use Rebuild from roles on this tab, or wait for auto-seed on login."
                            : "No exchange items yet. An admin must enable Central Exchange and seed the catalog."),
                    true,
                    false));
        } else {
            // Only admins see the catalog heading and the long legend that explains the table's
            // columns.
            if (admin) {
                stack.add(MarketFormFactory.section("Exchange catalog"));
                stack.add(new LabelNode(
                        "exchange_catalog_legend",
                        Component.literal(
                                "Stock = bank inventory; live price is always computed from stock (+1 supply / \u00e2\u02c6\u20191 demand). "
                                        + "\u00e2\u20ac\u0153Stock responds to synthetic\u00e2\u20ac\u009d = model ticks also move stock (price follows automatically). "
                                        + "Supply/Demand = player volume since local midnight (resets 00:00; not synthetic). "
                                        + "\u00ce\u201d Stock (24h) = net supply\u00e2\u02c6\u2019demand qty today (player + model). "
                                        + "24h % = price change. Model \u00e2\u2013\u00bc/\u00e2\u2013\u00b2 = synthetic gross today. "
                                        + "Each tick: item chance, then supply OR demand (not both). "
                                        + "Run model tick now = force one synthesis pass. "
                                        + "Select a row to edit pricing and simulate trades in the item editor. "
                                        + "Use Clear ALL metrics to reset stock, 24h volumes, snapshots, candles, and synthetic counters."),
                        true,
                        true));
            }
            // Filtering and sorting use the search text and sort key stored on the screen, so they
            // persist across rebuilds; the unfiltered rows are still passed to the toolbar so it
            // can show both counts.
            List<ExchangeMarketRow> prepared = ExchangeItemTableSupport.prepare(
                    rows, screen.exchangeItemFilter(), screen.exchangeItemSort());
            stack.add(buildExchangeItemsToolbar(screen, ctx, state, rows, prepared));
            // Admin and player catalogs request separate view models from the screen by key, so
            // each mode keeps its own table state.
            String vmKey = admin ? "admin_exchange_catalog" : "player_exchange_catalog";
            TableViewModel tableVm = screen.tableViewModel(vmKey);
            // The last two flags are the admin flag and its negation.
            VirtualTable<ExchangeMarketRow> catalog = ExchangeCatalogTableFactory.exchangeItemsTable(
                    screen.rootHost(), ctx, prepared, tableVm, admin, !admin);
            // The screen is told which view model and which prepared row list are on display, so
            // its lookups of rows match what the table is showing.
            screen.trackExchangeTable(tableVm, prepared, admin);
            // Only the player table reacts to its "trade" column: a click opens the Trade subview
            // for that row's item id.
            if (!admin) {
                catalog.setCellActionHandler(Set.of("trade"), (row, column) ->
                        actions.selectExchangeSubview("Trade", row.itemId()));
            }
            // The admin table is given a taller minimum height (180) than the player table (140).
            catalog.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, admin ? 180 : 140).build());
            stack.add(catalog);
        }
        ColumnLayout col = new ColumnLayout("exchange_items_tab", ctx.spacing().sm(), stack);
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return col;
    }

    /**
     * Builds the admin company view: a settings card with two numeric fields and four action
     * buttons, stacked above the company stock table in admin mode.
     */
    public static GuiComponent buildAdminCompaniesPanel(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        // Values are read from the same "central_exchange_settings" compound that the exchange
        // tuning form uses.
        CompoundTag cx = state.raw().getCompound("central_exchange_settings");
        EditBoxNode ptrCycleHours = MarketFormFactory.numberField(ctx, "company_ptr_cycle_hours",
                Integer.toString(cx.getInt("ptr_cycle_hours")));
        EditBoxNode companyDivisor = MarketFormFactory.numberField(ctx, "company_value_divisor",
                Long.toString(cx.getLong("company_divisor")));

        // On Apply the text fields are parsed with parseLong, which falls back to the saved server
        // value when a field does not parse and raises anything below 1 to 1. For example, "0"
        // sends 1 and "abc" sends the saved hours.
        ButtonNode applySettings = new ButtonNode("company_apply_settings", Component.literal("Apply company settings"), () -> {
            CompoundTag data = new CompoundTag();
            data.putInt("ptrCycleHours", (int) parseLong(ptrCycleHours.rawValue(), cx.getInt("ptr_cycle_hours")));
            data.putLong("companyValueDivisor", parseLong(companyDivisor.rawValue(), cx.getLong("company_divisor")));
            actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.APPLY_CENTRAL_EXCHANGE_SETTINGS,
                    "", "", 0L, false, data));
        }, ActionDescriptor.ActionStyle.PRIMARY);

        // Sends a sync request with an empty payload; the receiver of the COMPANY_SYNC_FROM_TEAMS
        // action decides what it does.
        ButtonNode syncNow = new ButtonNode("company_sync_now", Component.literal("Sync from FTB Teams now"), () ->
                actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.COMPANY_SYNC_FROM_TEAMS,
                        "", "", 0L, false, new CompoundTag())),
                ActionDescriptor.ActionStyle.SECONDARY);

        // The two reset actions are drawn in the DANGER style, and they are the only actions in
        // this method that pass true as the sixth AdminAction argument.
        ButtonNode resetPtr = new ButtonNode("company_reset_ptr", Component.literal("Reset PTR cycle"), () ->
                actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.RESET_PTR,
                        "", "", 0L, true, new CompoundTag())),
                ActionDescriptor.ActionStyle.DANGER);

        ButtonNode resetHistory = new ButtonNode("company_reset_history", Component.literal("Reset stock history"), () ->
                actions.send(new AdminAction(AdminActionCategory.COMPANIES, AdminActionType.RESET_COMPANY_STOCK_HISTORY,
                        "", "", 0L, true, new CompoundTag())),
                ActionDescriptor.ActionStyle.DANGER);

        // The six entries are laid out in a three-column grid, which puts the two fields and Apply
        // on the first row and the sync and reset buttons on the second.
        List<GuiComponent> settingsGrid = List.of(
                MarketFormFactory.field(ctx, "PTR cycle hours", ptrCycleHours),
                MarketFormFactory.field(ctx, "Company value divisor", companyDivisor),
                applySettings,
                syncNow,
                resetPtr,
                resetHistory);

        GuiComponent settingsCard = MarketFormFactory.card(ctx, "company_settings_card", "Company stock settings",
                List.of(MarketFormFactory.formGrid(ctx, "company_settings_grid", settingsGrid, 3)));

        GuiComponent stocks = buildCompaniesTab(screen, ctx, state, true, actions);
        ColumnLayout stack = new ColumnLayout("company_admin_stack", ctx.spacing().sm(), List.of(settingsCard, stocks));
        stack.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return stack;
    }

    /**
     * Shows the company stock section in player mode for the leaderboard screen; the admin
     * settings card is left out.
     */
    public static GuiComponent buildLeaderboardCompaniesPanel(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        return buildCompaniesTab(screen, ctx, state, false, actions);
    }

    /**
     * Shared builder for the company stock section. Admin mode fixes the trade quantity at 1, and
     * player mode parses it from the player's form.
     */
    private static GuiComponent buildCompaniesTab(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, boolean admin, MarketActionFactory actions) {
        List<CompanyStockRow> companies = MarketUiRowCodec.companyStocks(state);
        // When the "ftb_teams_available" flag is false, the section shows only its heading and an
        // unavailable notice.
        boolean ftbAvailable = state.raw().getBoolean("ftb_teams_available");
        // parseQty maps a blank or non-numeric value to 1 and raises 0 or negatives to 1, so
        // tradeQty is always at least 1.
        long tradeQty = admin ? 1 : parseQty(state.raw().getCompound("player_form").getString("exchangeQuantity"));
        GuiComponent section = buildCompanyStocksSection(screen, ctx, state, companies, ftbAvailable, admin, actions, tradeQty);
        section.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return section;
    }

    /**
     * Builds the search, sort and count row above the catalog. The search and sort widgets write
     * straight back to the screen's filter and sort state through method references.
     */
    private static GuiComponent buildExchangeItemsToolbar(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state,
                                                          List<ExchangeMarketRow> allRows, List<ExchangeMarketRow> shownRows) {
        RefreshingEditBoxNode search = MarketSearchFields.tableFilter(ctx, "exchange_items_search", "Search items\u00e2\u20ac\u00a6",
                screen.exchangeItemFilter(), screen::setExchangeItemFilter);
        GuiComponent sort = MarketFormFactory.sortDropdown("exchange_items_sort", ExchangeItemTableSupport.SORT_LABELS,
                ExchangeItemTableSupport.SORT_VALUES, screen.exchangeItemSort(), screen::setExchangeItemSort);
        // The count shows rows after filtering over all rows; for example, 3 matches out of 10
        // items reads "3 / 10".
        LabelNode count = new LabelNode("exchange_items_count",
                Component.literal(shownRows.size() + " / " + allRows.size()), true, false);
        // The count label and the toolbar both have a grow weight of 0, so they keep their natural
        // size and the table below takes the extra height.
        count.withConstraints(LayoutConstraints.builder().grow(0f).build());
        GuiComponent toolbar = ResponsiveLayoutHelper.responsiveToolbar(ctx, "exchange_items_toolbar", List.of(
                MarketFormFactory.field(ctx, "Search", search),
                MarketFormFactory.field(ctx, "Sort", sort),
                count));
        toolbar.withConstraints(LayoutConstraints.builder().grow(0f).build());
        return toolbar;
    }

    /**
     * Builds the admin tuning form. Each dropdown starts from the screen's draft when it holds a
     * value, then from the saved server setting, then from a hard default. Fields and checkboxes
     * start from the saved settings, and Apply gathers every value into one payload.
     */
    private static GuiComponent buildAdminExchangeTuning(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        CompoundTag cx = state.raw().getCompound("central_exchange_settings");
        CompoundTag tuningDraft = screen.adminExchangeTuningDraft();
        // The draft wins over the server value, so a dropdown choice made before the panel is
        // rebuilt survives that rebuild. With no draft and no saved key, the defaults are LIVE
        // market mode, PERCENT_OF_BASE pricing, and OFF for both demand and supply synthesis.
        String marketModeRaw = tuningDraftString(tuningDraft, "exchangeMarketMode",
                cx.contains("exchange_market_mode") ? cx.getString("exchange_market_mode") : ExchangeMarketMode.LIVE.name());
        String defaultMode = tuningDraftString(tuningDraft, "defaultPriceMode",
                cx.contains("default_price_mode") ? cx.getString("default_price_mode") : ExchangePriceMode.PERCENT_OF_BASE.name());
        String synthMode = tuningDraftString(tuningDraft, "demandSynthesisMode",
                cx.contains("demand_synthesis_mode") ? cx.getString("demand_synthesis_mode") : DemandSynthesisMode.OFF.name());
        String supplySynthMode = tuningDraftString(tuningDraft, "supplySynthesisMode",
                cx.contains("supply_synthesis_mode") ? cx.getString("supply_synthesis_mode") : DemandSynthesisMode.OFF.name());
        // Both booleans default to true when the key is missing, and use the stored value
        // otherwise.
        boolean priceRespondSynthetic = !cx.contains("price_respond_to_synthetic") || cx.getBoolean("price_respond_to_synthetic");
        boolean manualInstantTrade = !cx.contains("manual_instant_trade_enabled") || cx.getBoolean("manual_instant_trade_enabled");
        // Single-element arrays let the Apply lambda and the checkbox callbacks share mutable
        // values, since locals captured by a lambda must be effectively final.
        String[] marketMode = {marketModeRaw};
        String[] priceMode = {defaultMode};
        String[] demandMode = {synthMode};
        String[] supplyMode = {supplySynthMode};
        boolean[] respondSynthetic = {priceRespondSynthetic};
        boolean[] manualInstantTradeEnabled = {manualInstantTrade};
        // The labels and values are matched by position, so the two arrays must keep the same
        // length and order.
        String[] marketLabels = {"Live (dynamic)", "Frozen", "Static (base only)"};
        String[] marketValues = {ExchangeMarketMode.LIVE.name(), ExchangeMarketMode.FROZEN.name(), ExchangeMarketMode.STATIC.name()};

        // The default price delta falls back to CentralExchangeSettings.defaults() when it has not
        // been saved, while several other fields below fall back to literal numbers.
        double savedPriceDelta = cx.contains("default_price_delta")
                ? cx.getDouble("default_price_delta")
                : CentralExchangeSettings.defaults().defaultPriceDeltaOrPercent();
        EditBoxNode defaultDelta = MarketFormFactory.numberField(ctx, "exchange_default_delta",
                Double.toString(savedPriceDelta));
        EditBoxNode demandMult = MarketFormFactory.numberField(ctx, "exchange_demand_mult",
                Double.toString(cx.getDouble("demand_multiplier")));
        EditBoxNode supplyMult = MarketFormFactory.numberField(ctx, "exchange_supply_mult",
                Double.toString(cx.contains("supply_multiplier") ? cx.getDouble("supply_multiplier") : 1.0));
        EditBoxNode candleInterval = MarketFormFactory.numberField(ctx, "exchange_candle_interval",
                Long.toString(cx.getLong("candle_interval_sec")));
        // Literal defaults when a key is absent: noise min 1.0, noise max 3.0, noise interval 60
        // seconds, item tick chance 0.6, random mix chance 0.4, and supply multiplier 1.0.
        double noiseMinVal = cx.contains("noise_min") ? cx.getDouble("noise_min") : 1.0;
        double noiseMaxVal = cx.contains("noise_max") ? cx.getDouble("noise_max") : 3.0;
        int noiseIntervalVal = cx.contains("noise_interval_sec") ? cx.getInt("noise_interval_sec") : 60;
        EditBoxNode noiseMin = MarketFormFactory.numberField(ctx, "exchange_noise_min", Double.toString(noiseMinVal));
        EditBoxNode noiseMax = MarketFormFactory.numberField(ctx, "exchange_noise_max", Double.toString(noiseMaxVal));
        EditBoxNode noiseInterval = MarketFormFactory.numberField(ctx, "exchange_noise_interval", Integer.toString(noiseIntervalVal));
        double itemTickChanceVal = cx.contains("item_tick_chance") ? cx.getDouble("item_tick_chance") : 0.6;
        double randomMixVal = cx.contains("synthetic_random_mix_chance") ? cx.getDouble("synthetic_random_mix_chance") : 0.4;
        EditBoxNode itemTickChance = MarketFormFactory.numberField(ctx, "exchange_item_tick_chance", Double.toString(itemTickChanceVal));
        EditBoxNode randomMixChance = MarketFormFactory.numberField(ctx, "exchange_random_mix_chance", Double.toString(randomMixVal));

        // The same three pricing-mode labels and values are repeated in the item editor; both
        // pairs must stay in step with each other.
        String[] modeLabels = {"Fixed \u00ce\u201d/qty", "% of base", "% of current"};
        String[] modeValues = {
                ExchangePriceMode.FIXED_DELTA.name(),
                ExchangePriceMode.PERCENT_OF_BASE.name(),
                ExchangePriceMode.PERCENT_OF_CURRENT.name(),
        };
        // MULTIPLIER and EXPONENTIAL make the multiplier fields appear, and NOISE makes the noise
        // fields appear (see the helpers near the end).
        String[] synthLabels = {"Off", "Multiplier", "Noise", "Exponential", "Trend"};
        String[] synthValues = {
                DemandSynthesisMode.OFF.name(),
                DemandSynthesisMode.MULTIPLIER.name(),
                DemandSynthesisMode.NOISE.name(),
                DemandSynthesisMode.EXPONENTIAL.name(),
                DemandSynthesisMode.TREND_CONTINUATION.name(),
        };

        // Builds one payload from the dropdown arrays, the checkbox arrays and the parsed text
        // fields. The draft is cleared before sending, so the next build reads the dropdowns from
        // the server values again.
        ButtonNode applyTuning = new ButtonNode("exchange_apply_tuning", Component.literal("Apply tuning"), () -> {
            CompoundTag data = new CompoundTag();
            data.putString("exchangeMarketMode", marketMode[0]);
            data.putString("defaultPriceMode", priceMode[0]);
            // parseSensitivity raises values below 0.0001 to 0.0001 and maps text that does not
            // parse to 0.001; for example, "0" becomes 0.0001, "x" becomes 0.001, and "0.05" stays
            // 0.05.
            data.putDouble("defaultPriceDeltaOrPercent", parseSensitivity(defaultDelta.rawValue()));
            data.putString("demandSynthesisMode", demandMode[0]);
            data.putString("supplySynthesisMode", supplyMode[0]);
            data.putDouble("demandMultiplier", parseSensitivity(demandMult.rawValue()));
            data.putDouble("supplyMultiplier", parseSensitivity(supplyMult.rawValue()));
            data.putBoolean("priceRespondToSyntheticTrading", respondSynthetic[0]);
            // The candle interval and noise interval use parseLong, so each is at least 1 and
            // falls back to the saved or default value when the text does not parse.
            data.putLong("candleIntervalSeconds", parseLong(candleInterval.rawValue(), cx.getLong("candle_interval_sec")));
            data.putDouble("noiseMin", parseSensitivity(noiseMin.rawValue()));
            data.putDouble("noiseMax", parseSensitivity(noiseMax.rawValue()));
            data.putInt("noiseIntervalSeconds", (int) parseLong(noiseInterval.rawValue(), noiseIntervalVal));
            data.putDouble("itemTickChance", parseSensitivity(itemTickChance.rawValue()));
            data.putDouble("syntheticRandomMixChance", parseSensitivity(randomMixChance.rawValue()));
            data.putBoolean("manualInstantTradeEnabled", manualInstantTradeEnabled[0]);
            // The default delta field is written a second time under the key "sensitivity", with
            // the same parsed value as "defaultPriceDeltaOrPercent".
            data.putDouble("sensitivity", parseSensitivity(defaultDelta.rawValue()));
            screen.clearAdminExchangeTuningDraft();
            // The same payload is sent twice, first as APPLY_CENTRAL_EXCHANGE_SETTINGS and then as
            // APPLY_EXCHANGE_GLOBAL_SETTINGS, in that order.
            actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.APPLY_CENTRAL_EXCHANGE_SETTINGS,
                    "", "", 0L, false, data));
            actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.APPLY_EXCHANGE_GLOBAL_SETTINGS,
                    "", "", 0L, false, data));
        }, ActionDescriptor.ActionStyle.PRIMARY);

        // Forces a single synthesis pass; the button is only placed in the grid while some
        // synthesis mode is active.
        ButtonNode runModelTick = new ButtonNode("exchange_run_model_tick", Component.literal("Run model tick now"), () ->
                actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RUN_SYNTHESIS,
                        "", "", 0L, false, new CompoundTag())),
                ActionDescriptor.ActionStyle.SECONDARY);

        // Resets every exchange metric. Like the company resets, it is drawn as DANGER and passes
        // true as the sixth AdminAction argument.
        ButtonNode clearAllMetrics = new ButtonNode("exchange_clear_all_metrics", Component.literal("Clear ALL metrics"), () ->
                actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_RESET_ALL_METRICS,
                        "", "", 0L, true, new CompoundTag())),
                ActionDescriptor.ActionStyle.DANGER);

        // Opens a modal listing every CENTRAL_EXCHANGE action option the state offers; see
        // openAdminSettings.
        ButtonNode more = new ButtonNode("exchange_more_settings", Component.literal("Advanced\u00e2\u20ac\u00a6"), () ->
                openAdminSettings(screen, ctx, state, actions),
                ActionDescriptor.ActionStyle.SECONDARY);

        // The checkboxes write into their one-element arrays rather than into the draft, so their
        // state reaches the server only through the Apply button.
        CheckboxNode respondSyntheticBox = new CheckboxNode("exchange_respond_synthetic",
                Component.literal("Model ticks change stock"),
                respondSynthetic[0],
                checked -> respondSynthetic[0] = checked);

        CheckboxNode manualTradeBox = new CheckboxNode("exchange_manual_trade",
                Component.literal("Allow manual Buy/Sell (Trade tab)"),
                manualInstantTradeEnabled[0],
                checked -> manualInstantTradeEnabled[0] = checked);

        LabelNode priceHint = new LabelNode("exchange_price_hint",
                Component.literal("Role base prices define starting unit price. Sections below control live stock-based pricing and optional synthetic traffic."),
                true, true);

        // These flags are computed from the mode values read at build time, so which fields appear
        // changes only when the panel is rebuilt after a dropdown choice.
        boolean synthActive = synthesisActive(demandMode[0], supplyMode[0]);
        boolean noiseActive = synthesisUsesNoise(demandMode[0], supplyMode[0]);
        boolean demandUsesMultiplier = synthesisUsesMultiplier(demandMode[0]);
        boolean supplyUsesMultiplier = synthesisUsesMultiplier(supplyMode[0]);

        // The hint text depends on the current default pricing mode; see priceCurveValueHint.
        LabelNode curveHint = new LabelNode("exchange_curve_hint",
                Component.literal("Applies to live stock pricing when an item has no per-item override. "
                        + priceCurveValueHint(priceMode[0])),
                true, true);

        List<GuiComponent> marketGrid = new ArrayList<>();
        // The dropdown callbacks patch the screen's draft and do not touch the arrays, so the
        // Apply lambda sends the modes read when this panel was built.
        marketGrid.add(MarketFormFactory.field(ctx, "Exchange market",
                MarketFormFactory.sortDropdown("exchange_market_mode", marketLabels, marketValues, marketMode[0],
                        v -> screen.patchAdminExchangeTuningDraft(d -> d.putString("exchangeMarketMode", v)))));
        marketGrid.add(manualTradeBox);
        marketGrid.add(applyTuning);
        marketGrid.add(clearAllMetrics);
        marketGrid.add(more);

        // The label of the value field follows the pricing mode: fixed mode asks for a Spur
        // change, and both percent modes ask for a percent.
        List<GuiComponent> curveGrid = List.of(
                MarketFormFactory.field(ctx, "Stock pricing model",
                        MarketFormFactory.sortDropdown("exchange_price_mode", modeLabels, modeValues, priceMode[0],
                                v -> screen.patchAdminExchangeTuningDraft(d -> d.putString("defaultPriceMode", v)))),
                MarketFormFactory.field(ctx, priceCurveValueLabel(priceMode[0]), defaultDelta),
                curveHint);

        List<GuiComponent> synthGrid = new ArrayList<>();
        synthGrid.add(MarketFormFactory.field(ctx, "Demand synthesis",
                MarketFormFactory.sortDropdown("exchange_demand_mode", synthLabels, synthValues, demandMode[0],
                        v -> screen.patchAdminExchangeTuningDraft(d -> d.putString("demandSynthesisMode", v)))));
        synthGrid.add(MarketFormFactory.field(ctx, "Supply synthesis",
                MarketFormFactory.sortDropdown("exchange_supply_mode", synthLabels, synthValues, supplyMode[0],
                        v -> screen.patchAdminExchangeTuningDraft(d -> d.putString("supplySynthesisMode", v)))));
        // With either mode active, the model options are shown. For example, demand NOISE and
        // supply OFF shows the checkbox, the five noise fields and Run model tick, but neither
        // multiplier field, because NOISE is not a multiplier mode.
        if (synthActive) {
            // Each multiplier field appears only when its own side uses MULTIPLIER or EXPONENTIAL.
            // Fields left out of the grid still hold their text, and Apply still sends them.
            if (demandUsesMultiplier) {
                synthGrid.add(MarketFormFactory.field(ctx, "Demand multiplier", demandMult));
            }
            if (supplyUsesMultiplier) {
                synthGrid.add(MarketFormFactory.field(ctx, "Supply multiplier", supplyMult));
            }
            synthGrid.add(respondSyntheticBox);
            if (noiseActive) {
                synthGrid.add(MarketFormFactory.field(ctx, "Noise min (qty/tick)", noiseMin));
                synthGrid.add(MarketFormFactory.field(ctx, "Noise max (qty/tick)", noiseMax));
                synthGrid.add(MarketFormFactory.field(ctx, "Noise interval (sec)", noiseInterval));
                synthGrid.add(MarketFormFactory.field(ctx, "Item tick chance (0\u00e2\u20ac\u201c1)", itemTickChance));
                synthGrid.add(MarketFormFactory.field(ctx, "Random mix chance (0\u00e2\u20ac\u201c1)", randomMixChance));
            }
            synthGrid.add(runModelTick);
        } else {
            synthGrid.add(new LabelNode("exchange_synth_off_hint",
                    Component.literal("Synthetic traffic is off \u00e2\u20ac\u201d enable Demand or Supply synthesis above to configure multipliers, noise, and model ticks.")
                            .withStyle(ChatFormatting.GRAY),
                    true, true));
        }

        List<GuiComponent> chartsGrid = List.of(
                MarketFormFactory.field(ctx, "Candle interval (sec)", candleInterval));

        // Card order from top to bottom is the price hint, market behavior, price curve, synthetic
        // model, then charts; the curve card uses two columns and the others three.
        List<GuiComponent> stackChildren = new ArrayList<>();
        stackChildren.add(priceHint);
        stackChildren.add(MarketFormFactory.card(ctx, "exchange_market_card", "Market behavior",
                List.of(MarketFormFactory.formGrid(ctx, "exchange_market_grid", marketGrid, 3))));
        stackChildren.add(MarketFormFactory.card(ctx, "exchange_curve_card", "Live stock price curve",
                List.of(MarketFormFactory.formGrid(ctx, "exchange_curve_grid", curveGrid, 2))));
        stackChildren.add(MarketFormFactory.card(ctx, "exchange_synth_card", "Synthetic market model",
                List.of(MarketFormFactory.formGrid(ctx, "exchange_synth_grid", synthGrid, 3))));
        stackChildren.add(MarketFormFactory.card(ctx, "exchange_charts_card", "OHLCV charts",
                List.of(MarketFormFactory.formGrid(ctx, "exchange_charts_grid", chartsGrid, 3))));

        ColumnLayout stack = new ColumnLayout("exchange_tuning_stack", ctx.spacing().sm(), stackChildren);
        stack.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return stack;
    }

    /**
     * Builds the admin item editor card for the selected exchange item, or a hint label when no
     * catalog item is selected.
     */
    private static GuiComponent buildAdminExchangeItemEditor(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions, List<ExchangeMarketRow> rows) {
        // The item id comes from "selected_exchange.item" and falls back to "selected_target" when
        // that is blank.
        CompoundTag selected = state.raw().getCompound("selected_exchange");
        String resolvedId = selected.getString("item");
        if (resolvedId.isBlank()) {
            resolvedId = state.raw().getString("selected_target");
        }
        String itemId = resolvedId;
        // Membership is checked against a fresh decode of the exchange rows from the state, not
        // against the rows parameter, so an id that names no catalog item gets the hint.
        boolean knownItem = MarketUiRowCodec.exchange(state).stream().anyMatch(row -> row.itemId().equals(itemId));
        if (itemId.isBlank() || !knownItem) {
            return new LabelNode("exchange_editor_hint",
                    Component.literal("Select an exchange item row to edit pricing mode. Base prices are managed under Admin \u00e2\u2020\u2019 Roles."), true, false);
        }

        // The pricing mode uses the shared tuning draft under its own key "itemEditorPriceMode",
        // then the selected item's saved mode, then FIXED_DELTA.
        String modeRaw = tuningDraftString(screen.adminExchangeTuningDraft(), "itemEditorPriceMode",
                selected.contains("priceMode") ? selected.getString("priceMode") : ExchangePriceMode.FIXED_DELTA.name());
        String[] itemMode = {modeRaw};
        String[] modeLabels = {"Fixed \u00ce\u201d/qty", "% of base", "% of current"};
        String[] modeValues = {
            ExchangePriceMode.FIXED_DELTA.name(),
            ExchangePriceMode.PERCENT_OF_BASE.name(),
            ExchangePriceMode.PERCENT_OF_CURRENT.name()
        };
        // The stored base price is passed through SpurInputParser.parseStoredMills and
        // MarketUiFormatters.formatSpurInputNonNegative before it is shown for editing.
        EditBoxNode basePrice = MarketFormFactory.spurEditBox(
                ctx,
                "exchange_editor_base",
                MarketUiFormatters.formatSpurInputNonNegative(
                        SpurInputParser.parseStoredMills(selected.getLong("basePriceSpur"))));
        // The mode value defaults to 0.0 when the selected item has no saved
        // "priceDeltaOrPercent".
        EditBoxNode modeValue = MarketFormFactory.numberField(ctx, "exchange_editor_mode_value",
                Double.toString(selected.contains("priceDeltaOrPercent") ? selected.getDouble("priceDeltaOrPercent") : 0.0));
        LabelNode warning = new LabelNode("exchange_editor_warn",
                Component.literal("Changing default/base price clears OHLCV candle history for this item.").withStyle(ChatFormatting.GOLD),
                true, false);
        // The base price and the mode value are sent as the raw text from their boxes, so parsing
        // is left to the receiver. Minimum and maximum price and the buy, sell and enabled flags
        // are copied unchanged from the selected item's tag, so this form never changes them.
        ButtonNode apply = new ButtonNode("exchange_editor_apply", Component.literal("Apply item settings"), () -> {
            CompoundTag data = new CompoundTag();
            data.putString("itemId", itemId);
            data.putString("basePriceSpur", basePrice.rawValue());
            data.putString("priceMode", itemMode[0]);
            data.putString("priceDeltaOrPercent", modeValue.rawValue());
            data.putLong("minPriceSpur", selected.getLong("minPriceSpur"));
            data.putLong("maxPriceSpur", selected.getLong("maxPriceSpur"));
            data.putBoolean("buyEnabled", selected.getBoolean("buyEnabled"));
            data.putBoolean("sellEnabled", selected.getBoolean("sellEnabled"));
            data.putBoolean("enabled", selected.getBoolean("enabled"));
            // Only the editor's own draft key is removed before sending, leaving any pending
            // tuning dropdown choices in the draft.
            screen.adminExchangeTuningDraft().remove("itemEditorPriceMode");
            actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.APPLY_EXCHANGE_EDITOR,
                    itemId, "", 0L, false, data));
        }, ActionDescriptor.ActionStyle.PRIMARY);
        List<GuiComponent> editorChildren = new ArrayList<>();
        editorChildren.add(warning);
        editorChildren.add(MarketFormFactory.field(ctx, "Pricing mode",
                MarketFormFactory.sortDropdown("exchange_editor_mode", modeLabels, modeValues, itemMode[0],
                        v -> screen.patchAdminExchangeTuningDraft(d -> d.putString("itemEditorPriceMode", v)))));
        // The label is chosen from the mode read at build time, so it changes only when the panel
        // is rebuilt.
        editorChildren.add(MarketFormFactory.field(ctx, priceCurveValueLabel(itemMode[0]), modeValue));
        editorChildren.add(MarketFormFactory.field(ctx, "Base price (Spur)",
                MarketFormFactory.spurAmountInput(ctx, "exchange_editor_base_field", basePrice)));
        editorChildren.add(apply);

        // The simulate row is added only when the item is in the rows passed in, and it always
        // uses a quantity of 1.
        ExchangeMarketRow row = rows.stream().filter(r -> r.itemId().equals(itemId)).findFirst().orElse(null);
        if (row != null) {
            editorChildren.add(adminSimulateTradeRow(ctx, row, actions, 1));
        }

        return MarketFormFactory.card(ctx, "exchange_item_editor_card",
                "Item editor: " + MarketUiFormatters.itemLabel(itemId), editorChildren);
    }

    /**
     * Builds a player summary card from "exchange_context". It shows node link status in green or
     * red, an optional flow hint, 24h supply and demand values, the signed net delta and the
     * balance; all amounts are stored in mills and formatted as Spur.
     */
    private static GuiComponent buildPlayerExchangeHeader(ModernScreenContext ctx, MarketUiState state) {
        CompoundTag exchangeCtx = state.raw().getCompound("exchange_context");
        CompoundTag summary = exchangeCtx.getCompound("summary_24h");
        long supplyMills = summary.getLong("supply_value_24h_mills");
        long demandMills = summary.getLong("demand_value_24h_mills");
        long netMills = summary.getLong("net_delta_mills");
        List<GuiComponent> lines = new ArrayList<>();
        boolean linked = exchangeCtx.getBoolean("has_linked_node");
        lines.add(new LabelNode(
                "exchange_node_status",
                Component.literal(linked
                        ? "Exchange node: linked \u00e2\u20ac\u201d automation supply enabled"
                        : "Exchange node: not linked \u00e2\u20ac\u201d use Trade tab \u00e2\u2020\u2019 Link node, then right-click your node")
                        .withStyle(linked ? ChatFormatting.GREEN : ChatFormatting.RED),
                true, false));
        // The flow hint line is added only when the server sent a non-blank hint.
        String flowHint = exchangeCtx.getString("supply_flow_hint");
        if (!flowHint.isBlank()) {
            lines.add(new LabelNode("exchange_flow_hint",
                    Component.literal(flowHint).withStyle(ChatFormatting.GRAY),
                    true, true));
        }
        lines.add(new LabelNode("exchange_supply_24h", Component.literal(
                "Supply 24h: " + MarketUiFormatters.formatSpur(supplyMills)), true, false));
        lines.add(new LabelNode("exchange_demand_24h", Component.literal(
                "Demand 24h: " + MarketUiFormatters.formatSpur(demandMills)), true, false));
        lines.add(new LabelNode("exchange_net_delta", Component.literal("Net delta: ")
                .append(ExchangeUiFormat.signedSpur(netMills)), true, false));
        long balanceMills = exchangeCtx.getLong("balance_mills");
        lines.add(new LabelNode("exchange_balance", Component.literal(
                "Your balance: " + MarketUiFormatters.formatSpur(balanceMills)), true, false));
        // The deferred payout notice, and the participation summary after it, appear only when
        // "deferred_payout" is true, and the summary also needs to be non-blank.
        if (exchangeCtx.getBoolean("deferred_payout")) {
            lines.add(new LabelNode("exchange_deferred_hint",
                    Component.literal("Deferred supply payout is ON \u00e2\u20ac\u201d quoted supply pay credits your exchange bank hourly (mills tracked until whole Spur flushes).")
                            .withStyle(ChatFormatting.YELLOW),
                    true, false));
            String participation = exchangeCtx.getString("participation_summary");
            if (!participation.isBlank()) {
                lines.add(new LabelNode("exchange_participation", Component.literal(participation), true, false));
            }
        }
        return MarketFormFactory.card(ctx, "exchange_player_header", "24h market snapshot", lines);
    }

    /**
     * Builds a "title: value" label. With colorize set, a value that starts with '-' is drawn red
     * (0xFFFF5555) and any other value green (0xFF55FF55); for example, "-3.2%" is red and "0.0%"
     * is green. Without colorize the value keeps the default style.
     */
    private static GuiComponent metricCard(ModernScreenContext ctx, String title, String value, boolean colorize) {
        MutableComponent text = Component.literal(value);
        if (colorize && value.startsWith("-")) {
            text.withStyle(Style.EMPTY.withColor(0xFFFF5555));
        } else if (colorize) {
            text.withStyle(Style.EMPTY.withColor(0xFF55FF55));
        }
        // The label id is built from the title, so two metric cards with the same title would get
        // the same id.
        return new LabelNode("metric_" + title, Component.literal(title + ": ").append(text), true, false);
    }

    /**
     * Builds the company stock section: a heading with a help button, then an unavailable notice,
     * an empty notice, or the company table followed by a detail card for the selected company.
     */
    private static GuiComponent buildCompanyStocksSection(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state,
                                                          List<CompanyStockRow> companies, boolean ftbAvailable,
                                                          boolean admin, MarketActionFactory actions, long tradeQty) {
        List<GuiComponent> section = new ArrayList<>();
        RowLayout heading = new RowLayout("company_heading", 8, List.of(
                MarketFormFactory.section("Company stocks"),
                new ButtonNode("company_help", Component.literal("?"),
                        () -> openCompanyHelp(screen, ctx),
                        ActionDescriptor.ActionStyle.GHOST)));
        section.add(heading);
        // When team support is unavailable the method returns at once with only the heading and
        // the notice, and skips the table and detail.
        if (!ftbAvailable) {
            section.add(new LabelNode("company_stocks_disabled",
                    Component.literal("FTB Teams is not loaded \u00e2\u20ac\u201d company stocks are unavailable.")
                            .withStyle(ChatFormatting.GRAY),
                    true, false));
            ColumnLayout col = new ColumnLayout("company_stocks_section", ctx.spacing().xs(), section);
            col.withConstraints(LayoutConstraints.builder().grow(1f).build());
            return col;
        }
        if (companies.isEmpty()) {
            section.add(new LabelNode("company_stocks_empty",
                    Component.literal("No FTB party teams yet. Create a party with /ftbteams party create to list a company here."),
                    true, false));
        } else {
            // The company table uses its own view model key, "company_catalog", and registers its
            // rows with the screen in the same way as the exchange table.
            TableViewModel companyVm = screen.tableViewModel("company_catalog");
            VirtualTable<CompanyStockRow> table = ExchangeCatalogTableFactory.companyCatalog(
                    screen.rootHost(), companies, companyVm);
            screen.trackCompanyTable(companyVm, companies);
            table.withConstraints(LayoutConstraints.builder().grow(1f).minSize(-1, 200).build());
            section.add(table);
            // The detail card is added only when the selected id matches a listed company, and it
            // has a preferred height of 120 and does not grow.
            CompanyStockRow selected = selectedCompanyRow(state, companies);
            if (selected != null) {
                GuiComponent detail = buildCompanyDetail(ctx, screen, selected);
                detail.withConstraints(LayoutConstraints.builder().grow(0f).prefSize(-1, 120).build());
                section.add(detail);
            }
        }
        ColumnLayout col = new ColumnLayout("company_stocks_section", ctx.spacing().xs(), section);
        col.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return col;
    }

    /**
     * Resolves the selected company from "selected_company", falling back to "selected_target"
     * when that is blank. It returns null when no row's teamId matches the key.
     */
    private static CompanyStockRow selectedCompanyRow(MarketUiState state, List<CompanyStockRow> rows) {
        String team = state.raw().getString("selected_company");
        if (team.isBlank()) {
            team = state.raw().getString("selected_target");
        }
        String key = team;
        return rows.stream().filter(r -> r.teamId().equals(key)).findFirst().orElse(null);
    }

    /**
     * Candlesticks are used only when the screen's candle toggle is on and this row actually has
     * OHLC bars; otherwise the chart is a line.
     */
    private static GuiComponent buildCompanyDetail(ModernScreenContext ctx, MarketShellScreen screen, CompanyStockRow row) {
        boolean useCandles = screen.exchangeChartUseCandles && row.hasOhlcBars();
        List<GuiComponent> children = new ArrayList<>();
        children.add(new LabelNode("co_val", Component.literal("Company value: " + row.totalCompanyValue()), true, false));
        children.add(new LabelNode("co_price", Component.literal("Share price: ").append(
                ExchangeUiFormat.spurPriceWithChange(row.formattedPrice(), row.change24hPercent())), true, false));
        children.add(new LabelNode("co_change", Component.literal("24h: ").append(
                ExchangeUiFormat.percentWithTriangle(row.change24hPercent()))
                .append(Component.literal("  \u00c2\u00b7  7d: "))
                .append(ExchangeUiFormat.percentWithTriangle(row.change7dPercent())), true, false));
        children.add(buildCompanyChart(ctx, row, useCandles));
        return MarketFormFactory.card(ctx, "company_detail_card", row.displayName(), children);
    }

    /**
     * Both chart kinds use the team id for the component id and a fixed preferred height of 140.
     * Chart options follow the compact-notation setting of the current display format.
     */
    private static GuiComponent buildCompanyChart(ModernScreenContext ctx, CompanyStockRow row, boolean candles) {
        boolean compact = MarketUiFormatters.displayFormat().compactNotation();
        ChartOptions spurChart = SpurDisplayFormat.chartOptions(compact);
        // hasOhlcBars is checked again here, so a caller that passes true still gets a line chart
        // when the row has no bars.
        if (candles && row.hasOhlcBars()) {
            return Chart.stockCandles(
                            "company_chart_" + row.teamId(),
                            row.displayName() + " share price",
                            row.ohlcBars(),
                            spurChart)
                    .withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(0f).build());
        }
        // The line chart gets its points from lineChartPrices, which guarantees at least two of
        // them.
        return Chart.line(
                "company_chart_" + row.teamId(),
                row.displayName() + " share price",
                lineChartPrices(row.priceSpur(), row.chartPrices()),
                spurChart)
                .withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(0f).build());
    }

    /**
     * Shows the company stock explanation as a blocking modal that is closed by popping the market
     * overlay. A null screen makes this do nothing.
     */
    private static void openCompanyHelp(MarketShellScreen screen, ModernScreenContext ctx) {
        if (screen == null) {
            return;
        }
        List<GuiComponent> body = List.of(
                new LabelNode("co_help_1",
                        Component.literal("Each FTB Team is a company. Stock price = (team value \u00c3\u00b7 divisor) \u00c3\u2014 PTR."),
                        true, false),
                new LabelNode("co_help_2",
                        Component.literal("PTR = (team playtime \u00c3\u00b7 member count) \u00c3\u00b7 (PTR cycle hours \u00c3\u2014 3600), clamped 0\u00e2\u20ac\u201c100%."),
                        true, false),
                new LabelNode("co_help_3",
                        Component.literal("Team value sums member exchange bank balance and online wallet Spur."),
                        true, false),
                new LabelNode("co_help_4",
                        Component.literal("PTR resets on the schedule configured under Exchange tuning (hourly/daily/weekly/monthly)."),
                        true, false),
                new LabelNode("co_help_5",
                        Component.literal("Playtime accrues once per minute while team members are online."),
                        true, false));
        screen.marketOverlay().showBlockingModal("company_help_modal",
                MarketFormFactory.modalCard(ctx, "company_help_card", "Company stocks", body),
                screen.marketOverlay()::pop);
    }

    /**
     * True when either demand or supply is set to anything other than OFF.
     */
    private static boolean synthesisActive(String demandMode, String supplyMode) {
        return !DemandSynthesisMode.OFF.name().equals(demandMode) || !DemandSynthesisMode.OFF.name().equals(supplyMode);
    }

    /**
     * True when either side uses NOISE, which is what makes the shared noise fields appear.
     */
    private static boolean synthesisUsesNoise(String demandMode, String supplyMode) {
        return DemandSynthesisMode.NOISE.name().equals(demandMode) || DemandSynthesisMode.NOISE.name().equals(supplyMode);
    }

    /**
     * MULTIPLIER and EXPONENTIAL both use a multiplier field; NOISE, TREND_CONTINUATION and OFF do
     * not.
     */
    private static boolean synthesisUsesMultiplier(String mode) {
        return DemandSynthesisMode.MULTIPLIER.name().equals(mode) || DemandSynthesisMode.EXPONENTIAL.name().equals(mode);
    }

    /**
     * Returns the draft's value when the draft exists and contains the key, and otherwise the
     * server value, so a null draft is accepted.
     */
    private static String tuningDraftString(CompoundTag draft, String key, String serverValue) {
        if (draft != null && draft.contains(key)) {
            return draft.getString(key);
        }
        return serverValue;
    }

    /**
     * FIXED_DELTA gets a Spur-per-stock label, and every other mode, including an unknown one,
     * gets the percent label.
     */
    private static String priceCurveValueLabel(String modeRaw) {
        if (ExchangePriceMode.FIXED_DELTA.name().equals(modeRaw)) {
            return "Fixed Spur change per +1 stock";
        }
        return "% change per +1 stock";
    }

    /**
     * Picks an example line for the chosen mode; any mode other than FIXED_DELTA or
     * PERCENT_OF_CURRENT gets the percent-of-base example.
     */
    private static String priceCurveValueHint(String modeRaw) {
        if (ExchangePriceMode.FIXED_DELTA.name().equals(modeRaw)) {
            return "Example: 0.001 = 0.001 Spur off base per ingot in stock (legacy; not recommended for mixed-value items).";
        }
        if (ExchangePriceMode.PERCENT_OF_CURRENT.name().equals(modeRaw)) {
            return "Example: 0.01 = 0.01% compound change per +1 stock (price up: current + current \u00c3\u2014 0.0001 per unit).";
        }
        return "Example: 0.01 = 0.01% compound change per +1 stock from the role base price (recommended default).";
    }

    /**
     * Parses a trimmed whole number and raises it to at least 1, returning the fallback only when
     * the text does not parse. For example, " 24 " gives 24, "0" and "-5" give 1, and "" or "1.5"
     * give the fallback.
     */
    private static long parseLong(String raw, long fallback) {
        try {
            return Math.max(1L, Long.parseLong(raw.trim()));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Parses a trimmed decimal and raises it to at least 0.0001; text that does not parse gives
     * 0.001 rather than a saved value.
     */
    private static double parseSensitivity(String raw) {
        try {
            return Math.max(0.0001, Double.parseDouble(raw.trim()));
        } catch (NumberFormatException ex) {
            return 0.001;
        }
    }

    /**
     * Opens a modal of every CENTRAL_EXCHANGE action option in the state, built by the action
     * factory's actionPanel. It does nothing when there are none or the screen is null.
     */
    private static void openAdminSettings(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        List<AdminActionOption> exchangeActions = state.actions().stream()
                .filter(a -> a.category() == AdminActionCategory.CENTRAL_EXCHANGE)
                .toList();
        if (exchangeActions.isEmpty() || screen == null) {
            return;
        }
        GuiComponent body = actions.actionPanel(ctx, exchangeActions);
        screen.marketOverlay().showBlockingModal("exchange_settings_modal",
                MarketFormFactory.modalCard(ctx, "exchange_settings_card", "Central exchange settings",
                        List.of(body)),
                screen.marketOverlay()::pop);
    }

    /**
     * Builds the pair of admin buttons that simulate supply or demand for one row. The quantity is
     * raised to at least 1, and the button labels show it, for example "Simulate supply +1".
     */
    private static GuiComponent adminSimulateTradeRow(ModernScreenContext ctx, ExchangeMarketRow row,
                                                      MarketActionFactory actions, long qty) {
        long amount = Math.max(1, qty);
        ButtonNode supply = new ButtonNode("ex_admin_supply", Component.literal("Simulate supply +" + amount),
                () -> adminExchangeAction(actions, row, amount, AdminActionType.EXCHANGE_SIMULATE_SUPPLY),
                ActionDescriptor.ActionStyle.PRIMARY);
        ButtonNode demand = new ButtonNode("ex_admin_demand", Component.literal("Simulate demand +" + amount),
                () -> adminExchangeAction(actions, row, amount, AdminActionType.EXCHANGE_SIMULATE_DEMAND),
                ActionDescriptor.ActionStyle.SECONDARY);
        return new RowLayout("ex_admin_trade_row", 8, List.of(supply, demand));
    }

    /**
     * Sends two actions in order: EXCHANGE_SELECT_ITEM for the row's item with quantity 0, then
     * the requested simulation carrying the quantity. Both share one empty tag.
     */
    private static void adminExchangeAction(MarketActionFactory actions, ExchangeMarketRow row, long qty, AdminActionType type) {
        CompoundTag empty = new CompoundTag();
        actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, AdminActionType.EXCHANGE_SELECT_ITEM,
                row.itemId(), "", 0L, false, empty));
        actions.send(new AdminAction(AdminActionCategory.CENTRAL_EXCHANGE, type,
                row.itemId(), "", qty, false, empty));
    }

    /**
     * Used for the player trade quantity: blank, non-numeric, zero or negative input all give 1.
     */
    private static long parseQty(String raw) {
        try {
            return Math.max(1, Long.parseLong(raw.trim()));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    /**
     * Unlike parseQty, this lets 0 through: null, blank, non-numeric and negative input all give
     * 0.
     */
    private static long parseExchangeQty(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Math.max(0, Long.parseLong(raw.trim()));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Ensures a line chart always has at least two points. An empty source becomes the fallback
     * price drawn twice, for example [] with 12 becomes [12, 12]; a single value is doubled, so
     * [5.0] becomes [5.0, 5.0]; a source with two or more values is returned as it is.
     */
    private static float[] lineChartPrices(long fallbackSpur, float[] source) {
        float[] prices = source.length == 0 ? new float[]{fallbackSpur} : source;
        return prices.length == 1 ? new float[]{prices[0], prices[0]} : prices;
    }
}
