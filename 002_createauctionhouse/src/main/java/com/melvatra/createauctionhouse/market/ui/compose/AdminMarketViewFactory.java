/*
 * Builds the admin half of the market screen as a tree of GUI components, choosing one panel for
 * the selected tab from the shared MarketUiState snapshot. Each panel reads current values out of
 * compound tags in state.raw() and seeds checkboxes, edit boxes and dropdowns with them. Its
 * buttons have handlers that gather those widgets' contents into a new CompoundTag and pass it to
 * MarketActionFactory.send as an AdminAction. Handlers read widgets when clicked, not when built,
 * so forms capture the widget objects themselves, through small binding records, suppliers or
 * one-element arrays. Filter text, table view models and the overlay used for catalog modals come
 * from the screen rather than from this class.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.AdminPlayerRankingMetric;
import com.melvatra.createauctionhouse.market.domain.SpurInputParser;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.FillColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ScrollLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.SplitLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SearchFieldNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SelectDropdownNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketHistoryRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketListingRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketMailboxRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketOrderRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerLeaderboardRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketSellRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketShopRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.model.MarketValidationRow;
import com.melvatra.createauctionhouse.market.ui.widget.RefreshingEditBoxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Keeps no widget state between builds beyond the three injected collaborators. Each panel method
 * creates new nodes and wires their handlers to the same actions instance.
 */
public final class AdminMarketViewFactory {
    /**
     * Pairs a settings key with a supplier that yields the field's current text when called, so
     * the general Apply handler sees what is on screen at click time. Duration entries supply the
     * chosen seconds as a decimal string instead of edit-box text.
     */
    private record GeneralField(String key, Supplier<String> value) {}

    /**
     * Links a feature's settings key, such as auctionsEnabled rather than the short feature key
     * used for toggling, to its checkbox so Apply can write the checked state under that key.
     */
    private record FeatureBinding(String key, CheckboxNode checkbox) {}

    /**
     * Shared between the rankings card and the general Apply handler, so both use the same
     * checkbox and dropdown instances.
     */
    private record PlayerRankingsBinding(CheckboxNode showRankings, SelectDropdownNode metric) {}

    /**
     * Created before the sections are built, so the checkbox shown in the Display card is the one
     * the Apply handler reads.
     */
    private record DisplayFormatBinding(CheckboxNode thousandsSeparators) {}

    /**
     * Holds the welcome-bonus checkbox that is placed in its own card and read by the general
     * Apply handler.
     */
    private record NewPlayerBonusBinding(CheckboxNode enabled) {}

    /**
     * Supplies table view models, filter text and its setters, the root host for tables, the
     * overlay for modals, and the checks that decide whether a player or catalog modal opens
     * during a build.
     */
    private final MarketShellScreen screen;
    /**
     * Snapshot read by every panel: the selected tab, the raw settings compounds, action options
     * and status lines.
     */
    private final MarketUiState state;
    /**
     * Looks up action options, renders their buttons and groups, shows destructive confirmations
     * and sends the AdminAction messages built here.
     */
    private final MarketActionFactory actions;

    public AdminMarketViewFactory(MarketShellScreen screen, MarketUiState state, MarketActionFactory actions) {
        this.screen = screen;
        this.state = state;
        this.actions = actions;
    }

    /**
     * Picks the panel by an exact, case-sensitive match on the tab name. Leaderboard and Rankings
     * both lead to the same view. Any other name, including an empty one, falls back to
     * legacyAdmin, which shows the raw action list and status lines.
     */
    public GuiComponent build(ModernScreenContext ctx) {
        return switch (state.selectedTab()) {
            case "General" -> general(ctx);
            case "Players" -> players(ctx);
            case "Leaderboard", "Rankings" -> adminRankings(ctx);
            case "Auctions" -> auctions(ctx);
            case "Orders" -> orders(ctx);
            case "Server Shop" -> serverShop(ctx);
            case "Server Sell" -> serverSell(ctx);
            case "Mailbox" -> adminMailbox(ctx);
            case "Daily Rewards" -> dailyRewardsAdmin(ctx);
            case "History" -> history(ctx);
            case "Central Exchange" -> centralExchange(ctx);
            case "Companies" -> companies(ctx);
            default -> legacyAdmin(ctx);
        };
    }

    /**
     * Missing feature_settings or admin_settings compounds come back from getCompound as empty
     * tags, so every control then shows the default its helper uses for a missing key.
     */
    private GuiComponent general(ModernScreenContext ctx) {
        CompoundTag features = state.raw().getCompound("feature_settings");
        CompoundTag settings = state.raw().getCompound("admin_settings");
        List<FeatureBinding> featureBindings = new ArrayList<>();
        List<GeneralField> generalFields = new ArrayList<>();
        AdminDimensionAccessPanelFactory.BuildResult dimensionPanel =
                AdminDimensionAccessPanelFactory.build(ctx, settings);

        // The actions card is added first while featureBindings and generalFields are still empty.
        // Its Apply handler walks those lists only when clicked, and by then the later section
        // builders have filled them, so the same list instances must be passed to every builder
        // below.
        List<GuiComponent> sections = new ArrayList<>();
        // These three bindings are made before any section, so the same checkbox and dropdown
        // instances appear in their own cards and are read by the Apply handler in adminActions.
        PlayerRankingsBinding rankingsBinding = playerRankingsBinding(ctx, settings);
        DisplayFormatBinding displayBinding = displayFormatBinding(ctx, settings);
        NewPlayerBonusBinding newPlayerBonusBinding = newPlayerBonusBinding(ctx, settings);

        sections.add(adminActions(ctx, featureBindings, generalFields, dimensionPanel.binding(),
                rankingsBinding, displayBinding, newPlayerBonusBinding));
        sections.add(featureToggles(ctx, features, featureBindings));
        sections.add(displayFormatSettings(ctx, displayBinding));
        sections.add(playerRankingsSettings(ctx, rankingsBinding));
        sections.add(generalLimits(ctx, settings, generalFields));
        sections.add(generalFees(ctx, settings, generalFields));
        sections.add(newPlayerBonusSettings(ctx, settings, generalFields, newPlayerBonusBinding));
        // The dimension panel and its binding come from one build call, so the panel shown here is
        // the one whose state Apply writes through writeTo.
        sections.add(dimensionPanel.panel());
        sections.add(diagnostics(ctx));
        return scrollPanel(ctx, "general_panel", sections);
    }

    /**
     * A single-card scroll panel; all tier editing and both daily-reward actions live in
     * dailyRewardSettings.
     */
    private GuiComponent dailyRewardsAdmin(ModernScreenContext ctx) {
        return scrollPanel(ctx, "daily_rewards_admin_panel", List.of(
                dailyRewardSettings(ctx, state)
        ));
    }

    /**
     * Each checkbox sends an immediate TOGGLE_FEATURE action when its callback fires, and it also
     * registers itself in bindings, so Apply general settings later writes its checked state under
     * the settings key as well. The list order here is the grid order.
     */
    private GuiComponent featureToggles(
            ModernScreenContext ctx,
            CompoundTag features,
            List<FeatureBinding> bindings
    ) {
        List<GuiComponent> toggles = List.of(
                featureCheckbox("g_auctions", "Auctions", features, "auctionsEnabled", "auctions", bindings),
                featureCheckbox("g_orders", "Orders", features, "ordersEnabled", "orders", bindings),
                featureCheckbox("g_shop", "Server shop", features, "serverShopEnabled", "shop", bindings),
                featureCheckbox("g_sell", "Server sell", features, "serverSellEnabled", "sell", bindings),
                featureCheckbox("g_exchange", "Central exchange", features, "centralExchangeEnabled", "exchange", bindings),
                featureCheckbox("g_history", "History", features, "historyEnabled", "history", bindings),
                featureCheckbox("g_mailbox", "Mailbox", features, "mailboxEnabled", "mailbox", bindings),
                featureCheckbox("g_daily_rewards", "Daily rewards", features, "dailyRewardsEnabled", "daily_rewards", bindings)
        );
        return MarketFormFactory.card(ctx, "features_card", "Feature toggles", List.of(
                MarketFormFactory.formGrid(ctx, "features_grid", toggles)
        ));
    }

    /**
     * Mixes plain number, duration-dropdown and Spur fields. Each helper appends one GeneralField
     * for its key. Every key here is distinct, so the order in which Apply writes them does not
     * change the resulting tag.
     */
    private GuiComponent generalLimits(
            ModernScreenContext ctx,
            CompoundTag settings,
            List<GeneralField> bindings
    ) {
        List<GuiComponent> fields = List.of(
                adminField(ctx, "Admin OP level", "g_op", settings, "adminPermissionLevel", bindings),
                adminField(ctx, "Max listings / player", "g_max_listings", settings, "maxActiveListingsPerPlayer", bindings),
                adminField(ctx, "Max orders / player", "g_max_orders", settings, "maxActiveOrdersPerPlayer", bindings),
                adminDurationField(ctx, "Default listing duration", "g_listing_duration", settings, "defaultListingDurationSeconds", bindings),
                adminDurationField(ctx, "Default order duration", "g_order_duration", settings, "defaultOrderDurationSeconds", bindings),
                adminDurationField(ctx, "Max listing duration", "g_max_listing_duration", settings, "maxListingDurationSeconds", bindings),
                adminDurationField(ctx, "Max order duration", "g_max_order_duration", settings, "maxOrderDurationSeconds", bindings),
                adminSpurField(ctx, "Max transaction", "g_max_tx", settings, "maxTransactionSpur", bindings),
                adminField(ctx, "Balance refresh (sec/player)", "g_balance_refresh", settings, "balanceRefreshIntervalSeconds", bindings)
        );
        return MarketFormFactory.card(ctx, "limits_card", "Limits & durations", List.of(
                MarketFormFactory.formGrid(ctx, "limits_grid", fields)
        ));
    }

    /**
     * Fee and threshold amounts go through adminSpurField and are shown via the legacy whole-Spur
     * conversion. The two tax percentages are plain number fields whose text is sent unchanged on
     * Apply.
     */
    private GuiComponent generalFees(
            ModernScreenContext ctx,
            CompoundTag settings,
            List<GeneralField> bindings
    ) {
        List<GuiComponent> fields = List.of(
                adminSpurField(ctx, "Listing fee", "g_listing_fee", settings, "listingCreationFeeSpur", bindings),
                adminField(ctx, "Listing tax %", "g_listing_tax", settings, "listingSaleTaxPercent", bindings),
                adminSpurField(ctx, "Order fee", "g_order_fee", settings, "orderCreationFeeSpur", bindings),
                adminField(ctx, "Order tax %", "g_order_tax", settings, "orderFulfillmentTaxPercent", bindings),
                adminSpurField(ctx, "Expensive action threshold", "g_expensive", settings, "expensiveConfirmationThresholdSpur", bindings)
        );
        return MarketFormFactory.card(ctx, "fees_card", "Fees & taxes", List.of(
                MarketFormFactory.formGrid(ctx, "fees_grid", fields)
        ));
    }

    private DisplayFormatBinding displayFormatBinding(ModernScreenContext ctx, CompoundTag settings) {
        // Defaults to on: the flag is true when the key is absent, and only a stored false turns
        // it off. For example, a missing key gives a checked box and a stored false gives an
        // unchecked one.
        boolean separators = !settings.contains("useThousandsSeparators")
                || settings.getBoolean("useThousandsSeparators");
        return new DisplayFormatBinding(
                new CheckboxNode(
                        "g_thousands_separators",
                        Component.literal("Thousands separators"),
                        separators));
    }

    private NewPlayerBonusBinding newPlayerBonusBinding(ModernScreenContext ctx, CompoundTag settings) {
        // Same default-on rule as the separators flag. In contrast, showPlayerRankings reads as
        // unchecked when it is missing.
        boolean enabled = !settings.contains("newPlayerBankBonusEnabled")
                || settings.getBoolean("newPlayerBankBonusEnabled");
        return new NewPlayerBonusBinding(new CheckboxNode(
                "g_new_player_bonus_enabled",
                Component.literal("Grant welcome bank bonus on first join"),
                enabled));
    }

    /**
     * The checkbox is the one held by newPlayerBonusBinding, so only the general Apply handler
     * reads it. The amount field registers newPlayerBankBonusSpur as a GeneralField through
     * adminSpurField.
     */
    private GuiComponent newPlayerBonusSettings(
            ModernScreenContext ctx,
            CompoundTag settings,
            List<GeneralField> bindings,
            NewPlayerBonusBinding binding
    ) {
        List<GuiComponent> fields = List.of(
                binding.enabled(),
                adminSpurField(ctx, "Welcome bonus (Spur)", "g_new_player_bonus", settings,
                        "newPlayerBankBonusSpur", bindings));
        return MarketFormFactory.card(ctx, "new_player_bonus_card", "New player welcome (one-time)", List.of(
                MarketFormFactory.formGrid(ctx, "new_player_bonus_grid", fields),
                new LabelNode("new_player_bonus_hint",
                        Component.literal("Credits Numismatics bank once per player on their first join. "
                                + "Already-joined players are not affected."),
                        true, false)));
    }

    /**
     * Only the separators checkbox is editable here. The label beside it is fixed text and is not
     * sent anywhere.
     */
    private GuiComponent displayFormatSettings(ModernScreenContext ctx, DisplayFormatBinding binding) {
        List<GuiComponent> fields = List.of(
                binding.thousandsSeparators(),
                new LabelNode(
                        "display_compact_hint",
                        Component.literal("Spur and quantities always use k/m/b/t/q compact suffixes (no uSpur/mSpur)."),
                        true,
                        false));
        return MarketFormFactory.card(ctx, "display_card", "Display", List.of(
                MarketFormFactory.formGrid(ctx, "display_grid", fields)
        ));
    }

    private GuiComponent diagnostics(ModernScreenContext ctx) {
        // Builds its lines from validation issues and from filtered status lines. Role-rule
        // problems are recognised by the substring "no supply/demand rules" in the message, and a
        // count of them drives the summary label.
        List<MarketValidationRow> issues = MarketUiRowCodec.validation(state);
        long missingRules = issues.stream()
                .filter(issue -> issue.message().contains("no supply/demand rules"))
                .count();
        List<GuiComponent> lines = new ArrayList<>();
        if (missingRules > 0) {
            lines.add(new LabelNode(
                    "role_rules_summary",
                    Component.literal(missingRules + " roles missing supply/demand rules"),
                    true,
                    false));
        }
        // A role-rule issue is listed on its own only when it is the only one. With 3 such issues
        // the loop skips all three and the summary "3 roles missing supply/demand rules" stands
        // for them. With exactly 1, both the summary and that issue are shown.
        for (MarketValidationRow issue : issues) {
            if (issue.message().contains("no supply/demand rules") && missingRules > 1) {
                continue;
            }
            lines.add(new LabelNode(
                    "issue_" + issue.field().hashCode(),
                    Component.literal(issue.severity() + ": " + issue.message()),
                    true,
                    false));
        }
        // Filters status lines. The numismatics: and create: prefixes are matched
        // case-insensitively after lowercasing with Locale.ROOT, while Listings= and Schema= must
        // appear with that exact case anywhere in the line.
        for (String line : state.lines()) {
            if (line.toLowerCase(Locale.ROOT).startsWith("numismatics:")
                    || line.toLowerCase(Locale.ROOT).startsWith("create:")
                    || line.contains("Listings=")
                    || line.contains("Schema=")) {
                lines.add(new LabelNode("diag_" + line.hashCode(), Component.literal(line), true, false));
            }
        }
        return MarketFormFactory.card(ctx, "diagnostics_card", "Diagnostics", lines);
    }

    /**
     * Places the checkbox and dropdown from the shared binding. Their values are sent only when
     * Apply general settings is clicked, not when they change.
     */
    private GuiComponent playerRankingsSettings(ModernScreenContext ctx, PlayerRankingsBinding binding) {
        List<GuiComponent> fields = List.of(
                binding.showRankings(),
                MarketFormFactory.field(ctx, "Ranking metric", binding.metric()));
        return MarketFormFactory.card(ctx, "player_rankings_card", "Player rankings", List.of(
                MarketFormFactory.formGrid(ctx, "player_rankings_grid", fields)));
    }

    /**
     * showPlayerRankings reads as false when absent. A blank stored metric becomes BALANCE's name,
     * and a name not found among optionIds leaves the index at 0. For example, with BALANCE as the
     * third id a blank value selects index 2, while an unknown id selects the first option.
     */
    private PlayerRankingsBinding playerRankingsBinding(ModernScreenContext ctx, CompoundTag settings) {
        CheckboxNode showRankings = new CheckboxNode(
                "g_show_rankings",
                Component.literal("Show rankings in Players tab"),
                settings.getBoolean("showPlayerRankings"));
        String metricId = settings.getString("playerRankingMetric");
        if (metricId.isBlank()) {
            metricId = AdminPlayerRankingMetric.BALANCE.name();
        }
        String[] metricIds = AdminPlayerRankingMetric.optionIds();
        int metricIndex = 0;
        for (int i = 0; i < metricIds.length; i++) {
            if (metricIds[i].equals(metricId)) {
                metricIndex = i;
                break;
            }
        }
        // The selection callback does nothing. The chosen index is read back with selectedIndex
        // inside the Apply handler, so changing the dropdown alone sends no action.
        SelectDropdownNode metric = new SelectDropdownNode(
                "g_ranking_metric",
                AdminPlayerRankingMetric.optionLabels(),
                metricIndex,
                index -> {});
        return new PlayerRankingsBinding(showRankings, metric);
    }

    private GuiComponent adminActions(
            ModernScreenContext ctx,
            List<FeatureBinding> featureBindings,
            List<GeneralField> generalFields,
            AdminDimensionAccessPanelFactory.DimensionAccessBinding dimensionBinding,
            PlayerRankingsBinding rankingsBinding,
            DisplayFormatBinding displayBinding,
            NewPlayerBonusBinding newPlayerBonusBinding
    ) {
        // The one button that submits every general-tab control at once as an APPLY_GENERAL_FORM
        // action with target general, instead of one action per setting.
        ButtonNode applyGeneral = new ButtonNode(
                "apply_general_settings",
                Component.literal("Apply general settings"),
                () -> {
                    // A fresh tag is built per click from current widget state. Values from
                    // GeneralField suppliers are always stored as strings, even numeric ones,
                    // while the feature, rankings, separator and bonus flags are stored as
                    // booleans.
                    CompoundTag data = new CompoundTag();
                    for (FeatureBinding binding : featureBindings) {
                        data.putBoolean(binding.key(), binding.checkbox().isChecked());
                    }
                    for (GeneralField binding : generalFields) {
                        data.putString(binding.key(), binding.value().get());
                    }
                    data.putBoolean("showPlayerRankings", rankingsBinding.showRankings().isChecked());
                    // The dropdown index is clamped into the id array before lookup, so an
                    // out-of-range selection still picks an existing id. For example, -1 becomes
                    // 0, and 9 with five ids becomes 4.
                    String[] metricIds = AdminPlayerRankingMetric.optionIds();
                    int idx = rankingsBinding.metric().selectedIndex();
                    data.putString("playerRankingMetric", metricIds[Math.max(0, Math.min(idx, metricIds.length - 1))]);
                    data.putBoolean("useThousandsSeparators", displayBinding.thousandsSeparators().isChecked());
                    data.putBoolean("newPlayerBankBonusEnabled", newPlayerBonusBinding.enabled().isChecked());
                    // Dimension access entries are written last. Putting a key into a CompoundTag
                    // replaces any earlier value, so any key they share with entries above ends up
                    // with the dimension binding's value.
                    dimensionBinding.writeTo(data);
                    actions.send(new AdminAction(
                            AdminActionCategory.GENERAL,
                            AdminActionType.APPLY_GENERAL_FORM,
                            "general",
                            "",
                            0L,
                            false,
                            data));
                },
                ActionDescriptor.ActionStyle.PRIMARY);
        // The VALIDATE, SAVE, RELOAD and REBUILD_INDEXES buttons come from option lookups through
        // actions.find and are rendered by actions.button. How a missing option is shown is
        // decided in those calls.
        List<GuiComponent> primary = List.of(
                applyGeneral,
                actions.button(ctx, actions.find(AdminActionType.VALIDATE), ActionDescriptor.ActionStyle.SECONDARY),
                actions.button(ctx, actions.find(AdminActionType.SAVE), ActionDescriptor.ActionStyle.SECONDARY),
                actions.button(ctx, actions.find(AdminActionType.RELOAD), ActionDescriptor.ActionStyle.SECONDARY),
                actions.button(ctx, actions.find(AdminActionType.REBUILD_INDEXES), ActionDescriptor.ActionStyle.SECONDARY)
        );
        // The maintenance group puts the broken-entry cleanup and the tracking reset together
        // under the DANGER style.
        List<GuiComponent> danger = List.of(
                actions.button(ctx, actions.find(AdminActionType.CLEAR_BROKEN_ENTRIES), ActionDescriptor.ActionStyle.DANGER),
                new ButtonNode(
                        "admin_reset_all_cah_tracking",
                        Component.literal("Reset all CAH economy tracking"),
                        () -> {
                            // This reset is sent as a PLAYER_UPDATE_DRAFT action in the GENERAL
                            // category, with empty target and value. The playerAdminOp entry in
                            // its tag names the operation to perform.
                            CompoundTag data = new CompoundTag();
                            data.putString("playerAdminOp", "reset_all_cah_tracking");
                            actions.send(new AdminAction(
                                    AdminActionCategory.GENERAL,
                                    AdminActionType.PLAYER_UPDATE_DRAFT,
                                    "",
                                    "",
                                    0L,
                                    false,
                                    data));
                        },
                        ActionDescriptor.ActionStyle.DANGER)
        );
        return MarketFormFactory.card(ctx, "admin_actions", "Actions", List.of(
                actions.actionRow(ctx, "admin_primary", primary),
                actions.dangerGroup(ctx, "Maintenance", danger)
        ));
    }

    private GuiComponent players(ModernScreenContext ctx) {
        String selected = MarketUiRowCodec.selectedTarget(state);
        // Opens the player modal during the build when the screen allows it for the selected
        // target and player detail data is present. Whether later rebuilds open it again depends
        // on shouldOpenPlayerModal.
        if (screen.shouldOpenPlayerModal(selected) && MarketUiRowCodec.playerDetail(state).isPresent()) {
            AdminPlayerModalFactory.open(screen, ctx, state, actions);
        }

        List<MarketPlayerRow> allRows = MarketUiRowCodec.players(state);
        // Filtering happens here rather than in the table view model. The stored filter is trimmed
        // and lowercased, and an empty needle keeps the full list without streaming it.
        String filterNeedle = screen.adminPlayerDirectoryFilter().trim().toLowerCase(Locale.ROOT);
        List<MarketPlayerRow> rows = filterNeedle.isEmpty()
                ? allRows
                : allRows.stream().filter(row -> matchesPlayerDirectory(row, filterNeedle)).toList();
        TableViewModel tableVm = screen.tableViewModel("admin_players");
        VirtualTable<MarketPlayerRow> table =
                MarketTableFactory.adminPlayers(screen.rootHost(), ctx, rows, tableVm);
        GuiComponent search = MarketSearchFields.tableFilter(
                ctx,
                "admin_players_search",
                "Search players...",
                screen.adminPlayerDirectoryFilter(),
                screen::setAdminPlayerDirectoryFilter);
        // Both counts come from the lists above. For example, a filter matching 3 of 40 rows shows
        // "3 of 40 players", and no filter shows "40 of 40 players".
        LabelNode summary = new LabelNode(
                "admin_players_summary",
                Component.literal(rows.size() + " of " + allRows.size() + " players"),
                true,
                false);
        RowLayout toolbar = new RowLayout(
                "admin_players_toolbar",
                ctx.spacing().sm(),
                List.of(search, summary));
        // Every layer, from card to split, column and panel, gets grow(1f) so the table and detail
        // halves expand into the available space.
        GuiComponent tableCard = MarketFormFactory.card(ctx, "admin_players_card", "Directory", List.of(table));
        tableCard.withConstraints(LayoutConstraints.builder().grow(1f).build());
        GuiComponent detailPanel =
                AdminPlayerDetailPanelFactory.build(screen, ctx, state, actions, selected);
        detailPanel.withConstraints(LayoutConstraints.builder().grow(1f).build());
        // Splits the area evenly between the directory table and the detail panel for the selected
        // target; the detail panel is built from the same selected value used for the modal check.
        SplitLayout split = new SplitLayout(
                "admin_players_split",
                0.50,
                tableCard,
                detailPanel,
                true);
        split.withConstraints(LayoutConstraints.builder().grow(1f).build());
        List<GuiComponent> sections = new ArrayList<>();
        sections.add(toolbar);
        sections.add(split);
        FillColumnLayout body = new FillColumnLayout(
                "admin_players_panel_col",
                ctx.spacing().sm(),
                sections,
                ctx.unwrap().px(160));
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode("admin_players_panel", body, false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Expects the needle already trimmed and lowercased. It matches a substring of the lowercased
     * player name or player id, so "ste" matches a player named Steve.
     */
    private static boolean matchesPlayerDirectory(MarketPlayerRow row, String needle) {
        return row.playerName().toLowerCase(Locale.ROOT).contains(needle)
                || row.playerId().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Shares the modal check with the players tab, so a selected player can open the same modal
     * from here. The active metric comes from the state tag through fromId. The table is built by
     * MarketTableFactory from the screen and a table id, not from rows passed in here.
     */
    private GuiComponent adminRankings(ModernScreenContext ctx) {
        String selected = MarketUiRowCodec.selectedTarget(state);
        if (screen.shouldOpenPlayerModal(selected) && MarketUiRowCodec.playerDetail(state).isPresent()) {
            AdminPlayerModalFactory.open(screen, ctx, state, actions);
        }
        AdminPlayerRankingMetric metric = AdminPlayerRankingMetric.fromId(
                MarketUiRowCodec.playerRankingMetric(state.raw()));
        List<GuiComponent> sections = new ArrayList<>();
        sections.add(rankingMetricBar(ctx, metric));

        VirtualTable<MarketPlayerLeaderboardRow> rankingTable =
                MarketTableFactory.playerLeaderboard(screen, ctx, "admin_player_rankings");
        GuiComponent leaderboardCard = MarketFormFactory.card(ctx, "admin_rankings_card",
                "Leaderboard (sorted by " + metric.label() + ")", List.of(rankingTable));
        leaderboardCard.withConstraints(LayoutConstraints.builder().grow(1f).build());
        sections.add(leaderboardCard);

        FillColumnLayout body = new FillColumnLayout(
                "admin_rankings_panel_col",
                ctx.spacing().sm(),
                sections,
                ctx.unwrap().px(160));
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode("admin_rankings_panel", body, false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Draws one button per available metric, with the active one in PRIMARY style and the rest in
     * SECONDARY.
     */
    private GuiComponent rankingMetricBar(ModernScreenContext ctx, AdminPlayerRankingMetric active) {
        List<GuiComponent> buttons = new ArrayList<>();
        for (AdminPlayerRankingMetric option : AdminPlayerRankingMetric.values()) {
            // Metrics reporting themselves unavailable get no button at all, although the active
            // metric passed in may still be named in the leaderboard title.
            if (!option.available()) {
                continue;
            }
            AdminPlayerRankingMetric chosen = option;
            ActionDescriptor.ActionStyle style = option == active
                    ? ActionDescriptor.ActionStyle.PRIMARY
                    : ActionDescriptor.ActionStyle.SECONDARY;
            buttons.add(new ButtonNode(
                    "rank_metric_" + option.name(),
                    Component.literal(option.label()),
                    () -> {
                        // Clicking any metric also sends showPlayerRankings true, so picking a
                        // metric turns rankings on. The metric's name goes both into the tag and
                        // into the action's value field.
                        CompoundTag data = new CompoundTag();
                        data.putBoolean("showPlayerRankings", true);
                        data.putString("playerRankingMetric", chosen.name());
                        actions.send(new AdminAction(
                                AdminActionCategory.GENERAL,
                                AdminActionType.APPLY_RANKING_SETTINGS,
                                "rankings",
                                chosen.name(),
                                0L,
                                false,
                                data));
                    },
                    style));
        }
        return MarketFormFactory.card(ctx, "rankings_metric_card", "Metric", List.of(
                new RowLayout("rankings_metric_row", ctx.spacing().sm(), buttons)));
    }

    /**
     * The option is looked up once, when the button is built. At click time a missing or disabled
     * option makes the click do nothing. Otherwise a send is passed as a callback to
     * confirmDestructive together with the fixed warning text, copying the option's category,
     * type, target, value and long value with an empty tag.
     */
    private ButtonNode confirmButton(ModernScreenContext ctx, String label, AdminActionType type) {
        AdminActionOption action = actions.find(type);
        return new ButtonNode(
                "confirm_" + type.name(),
                Component.literal(label),
                () -> {
                    if (action == null || !action.enabled()) {
                        return;
                    }
                    actions.confirmDestructive(
                            ctx,
                            label,
                            "This cannot be undone. Proceed?",
                            () -> actions.send(new AdminAction(
                                    action.category(),
                                    action.type(),
                                    action.targetId(),
                                    action.value(),
                                    action.longValue(),
                                    false,
                                    new CompoundTag())));
                },
                ActionDescriptor.ActionStyle.DANGER);
    }

    /**
     * Puts the settings form on the left, at 0.45 of the split, and the active listings table on
     * the right. The table's row callback does nothing, so selecting a listing here triggers no
     * action.
     */
    private GuiComponent auctions(ModernScreenContext ctx) {
        GuiComponent settings = auctionSettingsForm(ctx);
        TableViewModel tableVm = screen.tableViewModel("admin_listings");
        VirtualTable<MarketListingRow> table = MarketTableFactory.browseListings(
                screen.rootHost(),
                ctx,
                MarketUiRowCodec.listings(state, "admin_listings"),
                tableVm,
                row -> {},
                null,
                1L
        );
        GuiComponent tableCard = MarketFormFactory.card(ctx, "admin_listings_card", "Active listings", List.of(table));
        GuiComponent split = new SplitLayout(
                "admin_auctions_split",
                0.45,
                settings,
                tableCard,
                true
        );
        split.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return tablePanel(ctx, "auctions_panel", List.of(split));
    }

    private GuiComponent auctionSettingsForm(ModernScreenContext ctx) {
        // Reads auction_settings and submits APPLY_AUCTION_FORM in the AUCTIONS category.
        // maxActiveListingsPerPlayer and listingCreationFeeSpur are also general-tab keys, so the
        // two forms each send those keys under different actions.
        CompoundTag settings = state.raw().getCompound("auction_settings");
        CheckboxNode allowCreate = checkbox("a_create", "Allow creation", settings, "allowListingCreation");
        CheckboxNode allowCancel = checkbox("a_cancel", "Allow cancellation", settings, "allowListingCancellation");
        CheckboxNode allowPartial = checkbox("a_partial", "Allow partial purchases", settings, "allowPartialPurchases");
        CheckboxNode autoReturn = checkbox("a_autoreturn", "Expired auto-return", settings, "allowExpiredListingAutoReturn");
        CheckboxNode selfBuy = checkbox("a_selfbuy", "Allow self-buy", settings, "allowSelfBuy");
        CheckboxNode whitelist = checkbox("a_whitelist", "Whitelist mode", settings, "whitelistMode");
        EditBoxNode maxListings = numberField(ctx, "a_max", settings, "maxActiveListingsPerPlayer");
        EditBoxNode minPrice = spurMillsField(ctx, "a_min_price", settings, "minUnitPriceSpur");
        EditBoxNode maxPrice = spurMillsField(ctx, "a_max_price", settings, "maxUnitPriceSpur");
        // Durations are held in one-element arrays because the dropdown callbacks must write them
        // and Java lambdas cannot assign captured locals. The numbers handed to readSeconds are
        // 3600, 86400 and 604800 seconds, that is one hour, one day and seven days.
        long[] minDuration = {MarketDurationPresets.readSeconds(settings, "minDurationSeconds", 3600L)};
        long[] defDuration = {MarketDurationPresets.readSeconds(settings, "defaultDurationSeconds", 86400L)};
        long[] maxDuration = {MarketDurationPresets.readSeconds(settings, "maxDurationSeconds", 604800L)};
        EditBoxNode fee = spurMillsField(ctx, "a_fee", settings, "listingCreationFeeSpur");
        EditBoxNode tax = numberField(ctx, "a_tax", settings, "saleTaxPercent");
        // Item id lists are edited as one free-text string each and sent back exactly as typed.
        EditBoxNode banned = textField(ctx, "a_banned", settings.getString("bannedItemIds"));
        EditBoxNode allowed = textField(ctx, "a_allowed", settings.getString("allowedItemIds"));

        List<GuiComponent> fields = new ArrayList<>(List.of(
                allowCreate, allowCancel, allowPartial, autoReturn, selfBuy, whitelist,
                MarketFormFactory.field(ctx, "Max active listings", maxListings),
                MarketFormFactory.field(ctx, "Min unit price", MarketFormFactory.spurAmountInput(ctx, "a_min_price_field", minPrice)),
                MarketFormFactory.field(ctx, "Max unit price", MarketFormFactory.spurAmountInput(ctx, "a_max_price_field", maxPrice)),
                MarketFormFactory.field(ctx, "Min duration", MarketFormFactory.durationPresetDropdown("a_min_duration", minDuration[0], v -> minDuration[0] = v)),
                MarketFormFactory.field(ctx, "Default duration", MarketFormFactory.durationPresetDropdown("a_def_duration", defDuration[0], v -> defDuration[0] = v)),
                MarketFormFactory.field(ctx, "Max duration", MarketFormFactory.durationPresetDropdown("a_max_duration", maxDuration[0], v -> maxDuration[0] = v)),
                MarketFormFactory.field(ctx, "Listing fee", MarketFormFactory.spurAmountInput(ctx, "a_fee_field", fee)),
                MarketFormFactory.field(ctx, "Sale tax %", tax),
                MarketFormFactory.field(ctx, "Banned item IDs", banned),
                MarketFormFactory.field(ctx, "Allowed item IDs", allowed),
                new ButtonNode("auction_apply", Component.literal("Apply auction settings"), () -> {
                    // All edit boxes are sent as raw text and durations as decimal strings, so no
                    // parsing or range checks on these values happen in this handler.
                    CompoundTag data = new CompoundTag();
                    data.putBoolean("allowListingCreation", allowCreate.isChecked());
                    data.putBoolean("allowListingCancellation", allowCancel.isChecked());
                    data.putBoolean("allowPartialPurchases", allowPartial.isChecked());
                    data.putBoolean("allowExpiredListingAutoReturn", autoReturn.isChecked());
                    data.putBoolean("allowSelfBuy", selfBuy.isChecked());
                    data.putBoolean("whitelistMode", whitelist.isChecked());
                    putText(data, "maxActiveListingsPerPlayer", maxListings);
                    putText(data, "minUnitPriceSpur", minPrice);
                    putText(data, "maxUnitPriceSpur", maxPrice);
                    putDuration(data, "minDurationSeconds", minDuration[0]);
                    putDuration(data, "defaultDurationSeconds", defDuration[0]);
                    putDuration(data, "maxDurationSeconds", maxDuration[0]);
                    putText(data, "listingCreationFeeSpur", fee);
                    putText(data, "saleTaxPercent", tax);
                    putText(data, "bannedItemIds", banned);
                    putText(data, "allowedItemIds", allowed);
                    actions.send(new AdminAction(
                            AdminActionCategory.AUCTIONS,
                            AdminActionType.APPLY_AUCTION_FORM,
                            "auction",
                            "",
                            0L,
                            false,
                            data));
                }, ActionDescriptor.ActionStyle.PRIMARY)
        ));
        return MarketFormFactory.card(ctx, "auction_settings", "Auction settings", List.of(
                MarketFormFactory.formGrid(ctx, "auction_settings_grid", fields)
        ));
    }

    private GuiComponent orders(ModernScreenContext ctx) {
        CompoundTag settings = state.raw().getCompound("order_settings");
        // Mirrors the auction form for order_settings, adding escrow and refund flags. The
        // default-duration value handed to readSeconds here is 604800 seconds, seven days, rather
        // than the one day used for listings.
        CheckboxNode allowCreate = checkbox("o_create", "Allow creation", settings, "allowOrderCreation");
        CheckboxNode allowCancel = checkbox("o_cancel", "Allow cancellation", settings, "allowOrderCancellation");
        CheckboxNode allowPartial = checkbox("o_partial", "Allow partial fill", settings, "allowPartialFulfillment");
        CheckboxNode selfFill = checkbox("o_self_fill", "Allow self-fill", settings, "allowSelfFill");
        CheckboxNode escrow = checkbox("o_escrow", "Require escrow upfront", settings, "requireEscrowUpfront");
        CheckboxNode refundCancel = checkbox("o_refund_cancel", "Refund escrow on cancel", settings, "refundEscrowOnCancel");
        CheckboxNode refundExpire = checkbox("o_refund_expire", "Refund escrow on expire", settings, "refundEscrowOnExpire");
        CheckboxNode whitelist = checkbox("o_whitelist", "Whitelist mode", settings, "whitelistMode");
        EditBoxNode maxOrders = numberField(ctx, "o_max", settings, "maxActiveOrdersPerPlayer");
        EditBoxNode minOffer = spurMillsField(ctx, "o_min_offer", settings, "minUnitOfferSpur");
        EditBoxNode maxOffer = spurMillsField(ctx, "o_max_offer", settings, "maxUnitOfferSpur");
        long[] minDuration = {MarketDurationPresets.readSeconds(settings, "minDurationSeconds", 3600L)};
        long[] defDuration = {MarketDurationPresets.readSeconds(settings, "defaultDurationSeconds", 604800L)};
        long[] maxDuration = {MarketDurationPresets.readSeconds(settings, "maxDurationSeconds", 604800L)};
        EditBoxNode fee = spurMillsField(ctx, "o_fee", settings, "orderCreationFeeSpur");
        EditBoxNode tax = numberField(ctx, "o_tax", settings, "fulfillmentTaxPercent");
        EditBoxNode banned = textField(ctx, "o_banned", settings.getString("bannedItemIds"));
        EditBoxNode allowed = textField(ctx, "o_allowed", settings.getString("allowedItemIds"));

        List<GuiComponent> fields = new ArrayList<>(List.of(
                allowCreate, allowCancel, allowPartial, selfFill, escrow, refundCancel, refundExpire, whitelist,
                MarketFormFactory.field(ctx, "Max active orders", maxOrders),
                MarketFormFactory.field(ctx, "Min unit offer", MarketFormFactory.spurAmountInput(ctx, "o_min_offer_field", minOffer)),
                MarketFormFactory.field(ctx, "Max unit offer", MarketFormFactory.spurAmountInput(ctx, "o_max_offer_field", maxOffer)),
                MarketFormFactory.field(ctx, "Min duration", MarketFormFactory.durationPresetDropdown("o_min_duration", minDuration[0], v -> minDuration[0] = v)),
                MarketFormFactory.field(ctx, "Default duration", MarketFormFactory.durationPresetDropdown("o_def_duration", defDuration[0], v -> defDuration[0] = v)),
                MarketFormFactory.field(ctx, "Max duration", MarketFormFactory.durationPresetDropdown("o_max_duration", maxDuration[0], v -> maxDuration[0] = v)),
                MarketFormFactory.field(ctx, "Order fee", MarketFormFactory.spurAmountInput(ctx, "o_fee_field", fee)),
                MarketFormFactory.field(ctx, "Fulfillment tax %", tax),
                MarketFormFactory.field(ctx, "Banned item IDs", banned),
                MarketFormFactory.field(ctx, "Allowed item IDs", allowed),
                new ButtonNode("order_apply", Component.literal("Apply order settings"), () -> {
                    // Same shape as the auction handler: flags as booleans, every text and
                    // duration as a string, sent as one APPLY_ORDER_FORM action in the ORDERS
                    // category.
                    CompoundTag data = new CompoundTag();
                    data.putBoolean("allowOrderCreation", allowCreate.isChecked());
                    data.putBoolean("allowOrderCancellation", allowCancel.isChecked());
                    data.putBoolean("allowPartialFulfillment", allowPartial.isChecked());
                    data.putBoolean("allowSelfFill", selfFill.isChecked());
                    data.putBoolean("requireEscrowUpfront", escrow.isChecked());
                    data.putBoolean("refundEscrowOnCancel", refundCancel.isChecked());
                    data.putBoolean("refundEscrowOnExpire", refundExpire.isChecked());
                    data.putBoolean("whitelistMode", whitelist.isChecked());
                    putText(data, "maxActiveOrdersPerPlayer", maxOrders);
                    putText(data, "minUnitOfferSpur", minOffer);
                    putText(data, "maxUnitOfferSpur", maxOffer);
                    putDuration(data, "minDurationSeconds", minDuration[0]);
                    putDuration(data, "defaultDurationSeconds", defDuration[0]);
                    putDuration(data, "maxDurationSeconds", maxDuration[0]);
                    putText(data, "orderCreationFeeSpur", fee);
                    putText(data, "fulfillmentTaxPercent", tax);
                    putText(data, "bannedItemIds", banned);
                    putText(data, "allowedItemIds", allowed);
                    actions.send(new AdminAction(
                            AdminActionCategory.ORDERS,
                            AdminActionType.APPLY_ORDER_FORM,
                            "order",
                            "",
                            0L,
                            false,
                            data));
                }, ActionDescriptor.ActionStyle.PRIMARY)
        ));
        GuiComponent settingsCard = MarketFormFactory.card(ctx, "order_settings", "Order settings", List.of(
                MarketFormFactory.formGrid(ctx, "order_settings_grid", fields)
        ));

        // The orders table uses its own view model key and a no-op row callback, like the listings
        // table on the auctions tab.
        TableViewModel tableVm = screen.tableViewModel("admin_orders");
        VirtualTable<MarketOrderRow> table =
                MarketTableFactory.marketOrders(screen.rootHost(), ctx,
                        MarketUiRowCodec.orders(state, "admin_orders"), tableVm, row -> {}, null, 1L);
        GuiComponent tableCard =
                MarketFormFactory.card(ctx, "admin_orders_card", "Active orders", List.of(table));
        GuiComponent split = new SplitLayout(
                "admin_orders_split",
                0.45,
                settingsCard,
                tableCard,
                true);
        split.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return tablePanel(ctx, "orders_panel", List.of(split));
    }

    private GuiComponent serverShop(ModernScreenContext ctx) {
        // The search box writes the shop filter back to the screen through setAdminShopFilter, and
        // the next build reads it from there.
        RefreshingEditBoxNode search = MarketSearchFields.tableFilter(
                ctx,
                "admin_shop_search",
                "Search shop items...",
                screen.adminShopFilter(),
                screen::setAdminShopFilter);
        // Add item opens the catalog modal in add mode with an empty tag, so every field starts
        // blank or at its add-mode default.
        List<GuiComponent> toolbar = List.of(
                MarketFormFactory.field(ctx, "Search", search),
                new ButtonNode("admin_shop_add", Component.literal("Add item"),
                        () -> openCatalogModal(ctx, true, new CompoundTag(), false), ActionDescriptor.ActionStyle.PRIMARY));
        TableViewModel tableVm = screen.tableViewModel("admin_shop");
        // The filter text is pushed into the view model on every build, while the shop row list
        // passed below is not filtered here.
        tableVm.setFilter(screen.adminShopFilter());

        VirtualTable<MarketShopRow> table = MarketTableFactory.serverShopAdmin(
                screen.rootHost(),
                ctx,
                MarketUiRowCodec.shop(state),
                tableVm,
                actions);

        // When selected_shop is absent, an empty tag and empty id result, and the edit modal is
        // skipped because the tag is empty.
        CompoundTag selected = state.raw().contains("selected_shop")
                ? state.raw().getCompound("selected_shop")
                : new CompoundTag();
        String selectedId = selected.contains("id") ? selected.getString("id") : "";
        // The edit modal opens from inside the build only when the screen approves this id and a
        // selection exists, which ties reopening behaviour to shouldOpenCatalogEditModal.
        if (screen.shouldOpenCatalogEditModal(true, selectedId) && !selected.isEmpty()) {
            openCatalogModal(ctx, true, selected, true);
        }

        return MarketFormFactory.stickyTableTab(ctx, "admin_shop_panel",
                ResponsiveLayoutHelper.responsiveToolbar(ctx, "admin_shop_toolbar", toolbar), table);
    }

    private GuiComponent serverSell(ModernScreenContext ctx) {
        // Same flow as serverShop but with the sell filter, sell rows and selected_sell, passing
        // false as the shop flag everywhere.
        RefreshingEditBoxNode search = MarketSearchFields.tableFilter(
                ctx,
                "admin_sell_search",
                "Search sell items...",
                screen.adminSellFilter(),
                screen::setAdminSellFilter);
        List<GuiComponent> toolbar = List.of(
                MarketFormFactory.field(ctx, "Search", search),
                new ButtonNode("admin_sell_add", Component.literal("Add item"),
                        () -> openCatalogModal(ctx, false, new CompoundTag(), false), ActionDescriptor.ActionStyle.PRIMARY));
        TableViewModel tableVm = screen.tableViewModel("admin_sell");
        tableVm.setFilter(screen.adminSellFilter());

        VirtualTable<MarketSellRow> table = MarketTableFactory.serverSellAdmin(
                screen.rootHost(),
                ctx,
                MarketUiRowCodec.sell(state),
                tableVm,
                actions);

        CompoundTag selected = state.raw().contains("selected_sell")
                ? state.raw().getCompound("selected_sell")
                : new CompoundTag();
        String selectedId = selected.contains("id") ? selected.getString("id") : "";
        if (screen.shouldOpenCatalogEditModal(false, selectedId) && !selected.isEmpty()) {
            openCatalogModal(ctx, false, selected, true);
        }

        return MarketFormFactory.stickyTableTab(ctx, "admin_sell_panel",
                ResponsiveLayoutHelper.responsiveToolbar(ctx, "admin_sell_toolbar", toolbar), table);
    }

    /**
     * One builder serves four modals: add or edit, for shop or sell. Widget ids, labels, stored
     * keys and action types are all chosen from the two flags, and every exit path closes through
     * closeCatalogModal.
     */
    private void openCatalogModal(ModernScreenContext ctx, boolean shop, CompoundTag existing, boolean edit) {
        String idPrefix = edit ? "admin_edit" : "admin_add";
        String catalogId = edit && existing.contains("id") ? existing.getString("id") : "";
        String itemInitial = edit ? existing.getString("itemId") : "";
        String categoryInitial = edit ? existing.getString("category") : "";
        // Enabled starts checked for every add, and for an edit unless the entry stores enabled as
        // false. For example, editing an entry without the key starts checked.
        boolean enabledInitial = !edit || !existing.contains("enabled") || existing.getBoolean("enabled");
        SearchFieldNode itemId = MarketSearchFields.itemId(
                ctx,
                shop ? idPrefix + "_shop_item" : idPrefix + "_sell_item",
                "Search item...",
                state,
                itemInitial);
        SearchFieldNode category = MarketSearchFields.category(
                ctx,
                shop ? idPrefix + "_shop_category" : idPrefix + "_sell_category",
                "Category",
                shop ? MarketSuggestionProvider.shopCategories(state, 256) : MarketSuggestionProvider.sellCategories(state, 256),
                categoryInitial);
        // Add mode starts the price at "1". Edit mode formats the stored mills of basePriceSpur
        // for shop or basePayoutSpur for sell, and keeps "1" if that key is missing.
        String priceInitial = "1";
        if (edit) {
            if (shop && existing.contains("basePriceSpur")) {
                priceInitial = MarketUiFormatters.formatSpurInputNonNegative(
                        SpurInputParser.parseStoredMills(existing.getLong("basePriceSpur")));
            } else if (!shop && existing.contains("basePayoutSpur")) {
                priceInitial = MarketUiFormatters.formatSpurInputNonNegative(
                        SpurInputParser.parseStoredMills(existing.getLong("basePayoutSpur")));
            }
        }
        EditBoxNode price = MarketFormFactory.spurEditBox(
                ctx,
                shop ? idPrefix + "_shop_price" : idPrefix + "_sell_price",
                priceInitial);
        // Limit and cooldown boxes exist only in edit mode and stay null otherwise, which is why
        // the save handler checks edit and null before reading them.
        EditBoxNode limit = null;
        EditBoxNode cooldown = null;
        if (edit) {
            limit = MarketFormFactory.numberField(
                    ctx,
                    shop ? idPrefix + "_shop_limit" : idPrefix + "_sell_limit",
                    shop
                            ? existing.contains("purchaseLimit") ? Long.toString(existing.getLong("purchaseLimit")) : "0"
                            : existing.contains("sellLimit") ? Long.toString(existing.getLong("sellLimit")) : "0");
            cooldown = MarketFormFactory.numberField(
                    ctx,
                    shop ? idPrefix + "_shop_cooldown" : idPrefix + "_sell_cooldown",
                    existing.contains("cooldownSeconds") ? Long.toString(existing.getLong("cooldownSeconds")) : "0");
        }
        CheckboxNode enabled = new CheckboxNode(
                shop ? idPrefix + "_shop_enabled" : idPrefix + "_sell_enabled",
                Component.literal("Enabled"),
                enabledInitial);

        List<GuiComponent> fields = new ArrayList<>();
        fields.add(MarketFormFactory.field(ctx, "Item", itemId));
        fields.add(MarketFormFactory.field(ctx, "Category", category));
        fields.add(MarketFormFactory.field(ctx, shop ? "Unit price (Spur)" : "Unit payout (Spur)",
                MarketFormFactory.spurAmountInput(ctx, idPrefix + "_price", price)));
        if (edit) {
            fields.add(MarketFormFactory.field(ctx, shop ? "Purchase limit (0 = unlimited)" : "Sell limit (0 = unlimited)", limit));
            fields.add(MarketFormFactory.field(ctx, "Cooldown (seconds)", cooldown));
        }
        fields.add(enabled);

        List<GuiComponent> actionButtons = new ArrayList<>();
        // Add from hand is offered only in add mode. It sends SHOP_ADD_HELD or SELL_ADD_HELD with
        // empty fields and closes the modal immediately.
        if (!edit) {
            actionButtons.add(new ButtonNode(idPrefix + "_from_hand", Component.literal("Add from hand"), () -> {
                actions.send(new AdminAction(
                        shop ? AdminActionCategory.SERVER_SHOP : AdminActionCategory.SERVER_SELL,
                        shop ? AdminActionType.SHOP_ADD_HELD : AdminActionType.SELL_ADD_HELD,
                        "",
                        "",
                        0L,
                        false,
                        new CompoundTag()));
                closeCatalogModal(edit);
            }, ActionDescriptor.ActionStyle.SECONDARY));
        }
        // Copies into new locals because limit and cooldown are reassigned above and so are not
        // effectively final, which Java requires of locals captured by a lambda.
        EditBoxNode limitField = limit;
        EditBoxNode cooldownField = cooldown;
        actionButtons.add(new ButtonNode(
                idPrefix + "_save",
                Component.literal(edit ? "Save changes" : "Create"),
                () -> {
                    // The save handler reads every widget when clicked and sends APPLY_SHOP_EDITOR
                    // or APPLY_SELL_EDITOR. The id is the catalog id when editing and empty when
                    // adding, both in the tag and as the action target.
                    String rawItem = itemId.rawValue();
                    CompoundTag data = new CompoundTag();
                    data.putString("id", edit ? catalogId : "");
                    data.putString("itemId", rawItem);
                    data.putString("displayName", MarketSearchFields.itemOptionLabel(rawItem));
                    // A blank category is sent as "uncategorized", so an entry is never saved with
                    // an empty category from this editor.
                    data.putString("category", category.rawValue().isBlank() ? "uncategorized" : category.rawValue());
                    if (shop) {
                        // The single price box fills base, min and max alike, so this editor
                        // always saves a fixed price; for example, typing 12 sends "12" for all
                        // three keys.
                        data.putString("basePriceSpur", price.rawValue());
                        data.putString("minPriceSpur", price.rawValue());
                        data.putString("maxPriceSpur", price.rawValue());
                        // In add mode the limit is sent as "0", which the edit form's label
                        // describes as unlimited.
                        data.putString("purchaseLimit", edit && limitField != null ? limitField.rawValue() : "0");
                    } else {
                        data.putString("basePayoutSpur", price.rawValue());
                        data.putString("minPayoutSpur", price.rawValue());
                        data.putString("maxPayoutSpur", price.rawValue());
                        data.putString("sellLimit", edit && limitField != null ? limitField.rawValue() : "0");
                    }
                    data.putString("cooldownSeconds", edit && cooldownField != null ? cooldownField.rawValue() : "0");
                    // Role and permission requirements are always sent as empty strings from this
                    // editor, in both add and edit mode.
                    data.putString("roleRequirement", "");
                    data.putString("permissionRequirement", "");
                    data.putBoolean("enabled", enabled.isChecked());
                    actions.send(new AdminAction(
                            shop ? AdminActionCategory.SERVER_SHOP : AdminActionCategory.SERVER_SELL,
                            shop ? AdminActionType.APPLY_SHOP_EDITOR : AdminActionType.APPLY_SELL_EDITOR,
                            edit ? catalogId : "",
                            "",
                            0L,
                            false,
                            data));
                    closeCatalogModal(edit);
                },
                ActionDescriptor.ActionStyle.PRIMARY));
        actionButtons.add(new ButtonNode(
                idPrefix + "_cancel",
                Component.literal("Cancel"),
                () -> closeCatalogModal(edit),
                ActionDescriptor.ActionStyle.SECONDARY));
        fields.add(new RowLayout(idPrefix + "_actions", ctx.spacing().sm(), actionButtons));

        String modalId = edit
                ? (shop ? "admin_edit_shop_modal" : "admin_edit_sell_modal")
                : (shop ? "admin_add_shop_modal" : "admin_add_sell_modal");
        String cardId = modalId + "_card";
        String title = edit
                ? (shop ? "Edit shop item" : "Edit sell item")
                : "Add item";
        // The screen is told which catalog id is being edited before the modal is shown;
        // closeCatalogModal reverses this for edit modals.
        if (edit) {
            screen.onCatalogEditModalOpened(catalogId, shop);
        }
        // The same close routine is passed as the third argument to showBlockingModal, so that
        // path also goes through closeCatalogModal.
        screen.marketOverlay().showBlockingModal(
                modalId,
                MarketFormFactory.modalCard(ctx, cardId, title, fields),
                () -> closeCatalogModal(edit));
    }

    /**
     * Clears the edit tracking only for edit modals, then pops the top overlay entry. It is called
     * from the Cancel, Save and Add from hand buttons and passed to showBlockingModal.
     */
    private void closeCatalogModal(boolean edit) {
        if (edit) {
            screen.onCatalogEditModalClosed();
        }
        screen.marketOverlay().pop();
    }

    private static List<MarketShopRow> filterShopRows(List<MarketShopRow> rows, String query) {
        if (query == null || query.isBlank()) {
            return rows;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        return rows.stream()
                .filter(row -> row.item().toLowerCase(Locale.ROOT).contains(q)
                        || row.displayName().toLowerCase(Locale.ROOT).contains(q)
                        || row.category().toLowerCase(Locale.ROOT).contains(q))
                .toList();
    }

    private static List<MarketSellRow> filterSellRows(List<MarketSellRow> rows, String query) {
        if (query == null || query.isBlank()) {
            return rows;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        return rows.stream()
                .filter(row -> row.item().toLowerCase(Locale.ROOT).contains(q)
                        || row.displayName().toLowerCase(Locale.ROOT).contains(q)
                        || row.category().toLowerCase(Locale.ROOT).contains(q))
                .toList();
    }

    private static boolean isPlaceholder(String value, String placeholder) {
        return value == null || value.isBlank() || value.equals(placeholder);
    }

    private GuiComponent adminMailbox(ModernScreenContext ctx) {
        // Counts entries whose status is exactly "PENDING". Other statuses, or different casing,
        // are included only in the total.
        List<MarketMailboxRow> rows = MarketUiRowCodec.adminMailbox(state.raw());
        long pending = rows.stream().filter(r -> "PENDING".equals(r.status())).count();
        TableViewModel tableVm = screen.tableViewModel("admin_mailbox");
        VirtualTable<MarketMailboxRow> table =
                MarketTableFactory.adminMailbox(screen.rootHost(), ctx, rows, tableVm);
        List<GuiComponent> header = new ArrayList<>();
        header.add(new LabelNode(
                "mailbox_summary",
                Component.literal("Pending entries: " + pending + " \u00c3\u201a\u00c2\u00b7 Total loaded: " + rows.size()),
                true, false));
        // The clear-all button is added only when the option exists, and confirmButton also
        // ignores clicks while that option is disabled.
        AdminActionOption clearAll = actions.find(AdminActionType.CLEAR_ALL_MAILBOXES);
        if (clearAll != null) {
            header.add(confirmButton(ctx, "Clear all pending mailboxes", AdminActionType.CLEAR_ALL_MAILBOXES));
        }
        GuiComponent tableCard = MarketFormFactory.card(ctx, "admin_mailbox_list", "Mailbox entries", List.of(table));
        tableCard.withConstraints(LayoutConstraints.builder().grow(1f).build());
        List<GuiComponent> stack = List.of(
                new RowLayout("admin_mailbox_actions", ctx.spacing().sm(), header),
                tableCard);
        // Uses a plain column rather than scrollPanel. The table card carries grow(1f) within it.
        ColumnLayout body = new ColumnLayout("admin_mailbox_panel_col", ctx.spacing().sm(), stack);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode("admin_mailbox_panel", body, false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Both exchange tabs are built entirely by ExchangeMarketPanelFactory, using this factory's
     * screen, state and actions.
     */
    private GuiComponent centralExchange(ModernScreenContext ctx) {
        return ExchangeMarketPanelFactory.build(screen, ctx, state, actions, true);
    }

    private GuiComponent companies(ModernScreenContext ctx) {
        return ExchangeMarketPanelFactory.buildAdminCompaniesPanel(screen, ctx, state, actions);
    }

    private GuiComponent history(ModernScreenContext ctx) {
        // The history table has its own view model key. The danger group above it holds the only
        // action on this tab.
        TableViewModel tableVm = screen.tableViewModel("admin_history");
        VirtualTable<MarketHistoryRow> table = MarketTableFactory.history(
                screen.rootHost(),
                ctx,
                MarketUiRowCodec.history(state),
                tableVm
        );
        // Looked up once when the tab is built. A click with no such option does nothing;
        // otherwise the send, with an empty tag, is passed to confirmDestructive along with the
        // warning text.
        AdminActionOption clear = actions.find(AdminActionType.LEDGER_CLEAR);
        ButtonNode clearBtn = new ButtonNode("ledger_clear", Component.literal("Clear ledger"), () -> {
            if (clear != null) {
                actions.confirmDestructive(
                        ctx,
                        "Clear ledger",
                        "Permanently clear the server ledger?\n\nThis cannot be undone.",
                        () -> actions.send(new AdminAction(
                                clear.category(), clear.type(), clear.targetId(), clear.value(), clear.longValue(), false, new CompoundTag())));
            }
        }, ActionDescriptor.ActionStyle.DANGER);
        List<GuiComponent> stack = List.of(actions.dangerGroup(ctx, "Danger zone", List.of(clearBtn)), table);
        return scrollPanel(ctx, "admin_history_panel", stack);
    }

    /**
     * Fallback for unlisted tabs. The action panel appears only when the state has actions, and
     * every status line is shown, unfiltered, as its own label.
     */
    private GuiComponent legacyAdmin(ModernScreenContext ctx) {
        List<GuiComponent> children = new ArrayList<>();
        if (!state.actions().isEmpty()) {
            children.add(actions.actionPanel(ctx, state.actions()));
        }
        for (String line : state.lines()) {
            children.add(new LabelNode("admin_line_" + line.hashCode(), Component.literal(line), true, false));
        }
        return scrollPanel(ctx, "admin_legacy", children);
    }

    /**
     * Registers a GeneralField whose supplier returns the box's raw text, so Apply sends whatever
     * the user typed rather than a parsed amount.
     */
    private GuiComponent adminSpurField(ModernScreenContext ctx, String label, String id, CompoundTag tag,
            String key, List<GeneralField> bindings) {
        EditBoxNode field = wholeSpurField(ctx, id, tag, key);
        bindings.add(new GeneralField(key, field::rawValue));
        return MarketFormFactory.field(ctx, label,
                MarketFormFactory.spurAmountInput(ctx, id + "_input", field));
    }

    /**
     * Reads only numeric tags; a missing key, or a value stored as text, shows as 0. The number
     * passes through parseLegacyWholeSpurSetting rather than the parseStoredMills used by
     * spurMillsField, so the same stored number can display differently on the general tab than on
     * the auction and order forms.
     */
    private EditBoxNode wholeSpurField(ModernScreenContext ctx, String id, CompoundTag tag, String key) {
        long raw = tag.contains(key) && tag.get(key) instanceof NumericTag numeric
                ? numeric.getAsLong()
                : 0L;
        long mills = SpurInputParser.parseLegacyWholeSpurSetting(raw);
        return MarketFormFactory.spurEditBox(ctx, id, MarketUiFormatters.formatSpurInputNonNegative(mills));
    }

    /**
     * Plain number field whose raw text is registered under the same key it was read from.
     */
    private GuiComponent adminField(ModernScreenContext ctx, String label, String id, CompoundTag tag, String key, List<GeneralField> bindings) {
        EditBoxNode field = numberField(ctx, id, tag, key);
        bindings.add(new GeneralField(key, field::rawValue));
        return MarketFormFactory.field(ctx, label, field);
    }

    private GuiComponent adminDurationField(ModernScreenContext ctx, String label, String id, CompoundTag tag, String key, List<GeneralField> bindings) {
        // The fallback handed to readSeconds is 86400 seconds, one day. The supplier returns the
        // chosen seconds as a string; for example, picking a one-hour preset makes Apply send
        // "3600".
        long[] value = {MarketDurationPresets.readSeconds(tag, key, 86400L)};
        bindings.add(new GeneralField(key, () -> Long.toString(value[0])));
        return MarketFormFactory.field(ctx, label, MarketFormFactory.durationPresetDropdown(id, value[0], v -> value[0] = v));
    }

    /**
     * Durations are sent as decimal strings, like the other text fields, rather than as numeric
     * tags.
     */
    private static void putDuration(CompoundTag tag, String key, long seconds) {
        tag.putString(key, Long.toString(seconds));
    }

    /**
     * Covers three cases. An absent key gives an empty box. A numeric tag is shown through
     * getAsLong, so a stored 5 shows "5". Any other tag type is shown via getString.
     */
    private EditBoxNode numberField(ModernScreenContext ctx, String id, CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return MarketFormFactory.numberField(ctx, id, "");
        }
        if (tag.get(key) instanceof NumericTag numeric) {
            return MarketFormFactory.numberField(ctx, id, Long.toString(numeric.getAsLong()));
        }
        return MarketFormFactory.numberField(ctx, id, tag.getString(key));
    }

    /**
     * Same numeric-only read as wholeSpurField, with a default of 0, but the stored number goes
     * through parseStoredMills before being formatted as non-negative Spur input.
     */
    private EditBoxNode spurMillsField(ModernScreenContext ctx, String id, CompoundTag tag, String key) {
        long raw = tag.contains(key) && tag.get(key) instanceof NumericTag numeric
                ? numeric.getAsLong()
                : 0L;
        long mills = SpurInputParser.parseStoredMills(raw);
        return MarketFormFactory.spurEditBox(ctx, id, MarketUiFormatters.formatSpurInputNonNegative(mills));
    }

    private EditBoxNode textField(ModernScreenContext ctx, String id, String value) {
        return MarketFormFactory.textField(ctx, id, value);
    }

    /**
     * Stores the box's raw text without trimming or parsing.
     */
    private void putText(CompoundTag tag, String key, EditBoxNode field) {
        tag.putString(key, field.rawValue());
    }

    /**
     * Plain checkbox with no change callback. A missing key reads as false, so the box starts
     * unchecked.
     */
    private CheckboxNode checkbox(String id, String label, CompoundTag tag, String key) {
        return new CheckboxNode(id, Component.literal(label), tag.getBoolean(key));
    }

    private CheckboxNode featureCheckbox(
            String id,
            String label,
            CompoundTag tag,
            String key,
            String featureKey,
            List<FeatureBinding> bindings
    ) {
        // The change callback ignores the new checked value and sends a TOGGLE_FEATURE action with
        // only the feature key. The binding, by contrast, records the settings key so Apply writes
        // the explicit state.
        CheckboxNode checkbox = new CheckboxNode(id, Component.literal(label), tag.getBoolean(key),
                checked -> actions.send(new AdminAction(AdminActionCategory.GENERAL, AdminActionType.TOGGLE_FEATURE,
                        featureKey, "", 0L, false, new CompoundTag())));
        bindings.add(new FeatureBinding(key, checkbox));
        return checkbox;
    }

    /**
     * One card per tier, with no way to add or remove tiers. Apply therefore sends exactly as many
     * tiers as were loaded, and an empty or missing tiers list yields an empty list on Apply.
     */
    private GuiComponent dailyRewardSettings(ModernScreenContext ctx, MarketUiState state) {
        CompoundTag settings = state.raw().getCompound("daily_reward_settings");
        ListTag tierList = settings.getList("tiers", Tag.TAG_COMPOUND);
        List<GuiComponent> rows = new ArrayList<>();
        List<EditBoxNode[]> rowBindings = new ArrayList<>();
        for (int i = 0; i < tierList.size(); i++) {
            CompoundTag tier = tierList.getCompound(i);
            EditBoxNode id = textField(ctx, "dr_id_" + i, tier.getString("id"));
            EditBoxNode label = textField(ctx, "dr_label_" + i, tier.getString("label"));
            EditBoxNode percent = MarketFormFactory.numberField(ctx, "dr_pct_" + i, Integer.toString(tier.getInt("balance_percent")));
            EditBoxNode weight = MarketFormFactory.numberField(ctx, "dr_wt_" + i, Integer.toString(tier.getInt("weight")));
            String glowName = tier.getString("glow");
            // A blank glow name is shown as GRAY, so Apply sends GRAY for such a tier unless the
            // box is edited.
            if (glowName.isBlank()) {
                glowName = "GRAY";
            }
            EditBoxNode glow = textField(ctx, "dr_glow_" + i, glowName);
            // Keeps each tier's five boxes in a fixed order: id, label, percent, weight, glow. The
            // Apply handler indexes row[0] through row[4] by that order.
            rowBindings.add(new EditBoxNode[] {id, label, percent, weight, glow});
            String tierTitle = tier.getString("label");
            // A tier without a label gets a 1-based title, so the first unlabeled tier is titled
            // "Tier 1".
            if (tierTitle.isBlank()) {
                tierTitle = "Tier " + (i + 1);
            }
            rows.add(MarketFormFactory.card(ctx, "dr_tier_" + i, tierTitle, List.of(
                    MarketFormFactory.formGrid(ctx, "dr_row_" + i, List.of(
                            MarketFormFactory.field(ctx, "Id", id),
                            MarketFormFactory.field(ctx, "Label", label),
                            MarketFormFactory.field(ctx, "% balance", percent),
                            MarketFormFactory.field(ctx, "Weight", weight),
                            MarketFormFactory.field(ctx, "Glow", glow)
                    ))
            )));
        }
        // Builds the tiers list in the same order as the rows, reading each box when clicked, and
        // sends it as one APPLY_DAILY_REWARD_SETTINGS action.
        ButtonNode apply = new ButtonNode("apply_daily_rewards", Component.literal("Apply daily reward tiers"), () -> {
            CompoundTag data = new CompoundTag();
            ListTag tiers = new ListTag();
            for (EditBoxNode[] row : rowBindings) {
                CompoundTag tier = new CompoundTag();
                tier.putString("id", row[0].rawValue());
                tier.putString("label", row[1].rawValue());
                // Unparseable percent or weight text becomes 1. For example, "abc" or an empty box
                // sends 1, while " 25 " sends 25.
                tier.putInt("balancePercent", parseInt(row[2].rawValue(), 1));
                tier.putInt("weight", parseInt(row[3].rawValue(), 1));
                tier.putString("glow", row[4].rawValue());
                tiers.add(tier);
            }
            data.put("tiers", tiers);
            actions.send(new AdminAction(
                    AdminActionCategory.GENERAL,
                    AdminActionType.APPLY_DAILY_REWARD_SETTINGS,
                    "",
                    "",
                    0L,
                    false,
                    data));
        }, ActionDescriptor.ActionStyle.PRIMARY);
        List<GuiComponent> body = new ArrayList<>(rows);
        body.add(apply);
        // The reset action is passed to confirmDestructive instead of being sent on click, and it
        // carries an empty tag with no target.
        body.add(new ButtonNode(
                "reset_daily_rewards",
                Component.literal("Reset all daily claims"),
                () -> actions.confirmDestructive(
                        ctx,
                        "Reset daily rewards",
                        "Clear today's claims for every player so they can scratch off again?\n\nHistory is kept.",
                        () -> actions.send(new AdminAction(
                                AdminActionCategory.GENERAL,
                                AdminActionType.RESET_DAILY_REWARD_CLAIMS,
                                "",
                                "",
                                0L,
                                false,
                                new CompoundTag()))),
                ActionDescriptor.ActionStyle.SECONDARY));
        body.add(new LabelNode("dr_hint", Component.literal(
                "Weights control roll odds (not shown to players). Glow: PURPLE, GOLD, GREEN, BLUE, GRAY."),
                true, false));
        return MarketFormFactory.card(ctx, "daily_rewards_card", "Daily reward tiers", body);
    }

    /**
     * Trims before parsing. Any text Integer.parseInt rejects, such as "2.5", "" or a value beyond
     * int range, returns the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Fills the space with a growing column and no scrolling, for tabs whose table or split should
     * take the remaining height.
     */
    private GuiComponent tablePanel(ModernScreenContext ctx, String id, List<GuiComponent> children) {
        ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode(id, body, false).withConstraints(LayoutConstraints.builder().grow(1f).build());
    }

    /**
     * Same growing column as tablePanel but wrapped in a ScrollLayout, for form-heavy tabs whose
     * content can exceed the visible height.
     */
    private GuiComponent scrollPanel(ModernScreenContext ctx, String id, List<GuiComponent> children) {
        ColumnLayout body = new ColumnLayout(id + "_col", ctx.spacing().sm(), children);
        body.withConstraints(LayoutConstraints.builder().grow(1f).build());
        return new PanelNode(id, new ScrollLayout(id + "_scroll", body), false)
                .withConstraints(LayoutConstraints.builder().grow(1f).build());
    }
}
