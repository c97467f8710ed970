/*
 * Builds and shows the admin investigation modal for one player, reading all of its data from a
 * MarketUiState. open decodes the player detail, stacks the summary, totals grid, charts, ledger
 * toolbar, ledger table, admin actions and a footer into one body, and pushes it onto the screen's
 * overlay as a blocking modal. The ledger filters are kept on the screen: the toolbar writes the
 * search text and type through screen setters, and filterTransactions reads them back when the
 * table is built. Admin buttons turn clicks into AdminAction messages sent through
 * MarketActionFactory, and the clear buttons ask for confirmation first. open calls
 * onPlayerModalOpened before showing the modal, and both close paths call onPlayerModalClosed
 * before popping the overlay.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionOption;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ResponsiveGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.PanelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.SearchFieldNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketHistoryRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerDailyRow;
import com.melvatra.createauctionhouse.market.ui.model.MarketPlayerDetail;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiRowCodec;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Admin player investigation modal.
 * Builds: header + KPI cards + 2 charts + transaction ledger (mgui VirtualTable) + admin actions.
 */
public final class AdminPlayerModalFactory {

    /**
     * Private constructor, because the class only exposes static builders.
     */
    private AdminPlayerModalFactory() {
    }

    /**
     * Entry point: builds the whole modal from the current state and shows it, or does nothing
     * when the state carries no decodable player detail.
     */
    public static void open(MarketShellScreen screen, ModernScreenContext ctx, MarketUiState state, MarketActionFactory actions) {
        // An empty Optional becomes null here so the check below can return before any screen
        // callback or overlay change happens.
        MarketPlayerDetail detail = MarketUiRowCodec.playerDetail(state).orElse(null);
        if (detail == null) {
            return;
        }
        List<GuiComponent> body = new ArrayList<>();
        body.add(summaryHeader(ctx, detail));
        body.add(kpiGrid(ctx, detail));
        body.add(chartsRow(ctx, state));
        body.add(transactionToolbar(ctx, screen, state));
        body.add(transactionTable(ctx, screen, state, detail));
        body.add(adminActions(ctx, actions, detail));
        // The footer Close button runs the same two steps as the modal's dismiss callback, so
        // closing by either route leaves the screen in the same state.
        body.add(new RowLayout("player_modal_footer", ctx.spacing().sm(), List.of(
                new ButtonNode("player_modal_close", Component.literal("Close"), () -> {
                    screen.onPlayerModalClosed();
                    screen.marketOverlay().pop();
                }, ActionDescriptor.ActionStyle.SECONDARY))));

        // The screen is told which player id is open before the overlay is pushed.
        screen.onPlayerModalOpened(detail.playerId());
        // The third argument runs when the blocking modal is dismissed without the Close button;
        // notifying the screen before popping keeps the order used by the footer button.
        screen.marketOverlay().showBlockingModal(
                "admin_player_modal",
                adminPlayerModalCard(ctx, detail.playerName(), body),
                () -> {
                    screen.onPlayerModalClosed();
                    screen.marketOverlay().pop();
                });
    }

    /**
     * Wraps the body in a titled panel: the title section sits outside the scroll container, so it
     * stays fixed while the sections below scroll, and grow(1) lets the panel take the free space.
     */
    private static GuiComponent adminPlayerModalCard(ModernScreenContext ctx, String title, List<GuiComponent> children) {
        List<GuiComponent> stack = new ArrayList<>();
        stack.add(MarketFormFactory.section(title));
        stack.add(MarketFormFactory.modalScroll(ctx, "admin_player_modal_scroll", children));
        PanelNode panel = new PanelNode(
                "admin_player_modal_card",
                new ColumnLayout("admin_player_modal_wrap", ctx.spacing().sm(), stack),
                true);
        panel.withConstraints(LayoutConstraints.builder().grow(1).build());
        return panel;
    }

    private static GuiComponent summaryHeader(ModernScreenContext ctx, MarketPlayerDetail d) {
        List<GuiComponent> lines = new ArrayList<>();
        lines.add(new LabelNode("player_modal_name", Component.literal(d.playerName()), false, true));
        // Affordable is the sum of wallet and bank; for example wallet 120 and bank 30 show
        // Affordable as the formatted value of 150. A last-transaction time of zero or below is
        // shown as "-" instead of being formatted.
        lines.add(new LabelNode(
                "player_modal_meta",
                Component.literal("Wallet: " + MarketUiFormatters.formatSpur(d.liveWallet())
                        + "  Â·  Buffer: " + MarketUiFormatters.formatSpur(d.bank())
                        + "  Â·  Affordable: " + MarketUiFormatters.formatSpur(d.liveWallet() + d.bank())
                        + "  Â·  Last tx: " + (d.lastTransactionAt() <= 0L ? "-" : MarketUiFormatters.formatTime(d.lastTransactionAt()))),
                true,
                false));
        lines.add(new LabelNode(
                "player_modal_counts",
                Component.literal("Listings " + d.listings() + "  Â·  Orders " + d.orders()
                        + "  Â·  Mailbox " + d.mailbox() + "  Â·  Progression nodes " + d.progression()),
                true,
                false));
        // The warnings line is added only when warnings is non-null and not blank, so the card
        // then has three or four lines.
        if (d.warnings() != null && !d.warnings().isBlank()) {
            lines.add(new LabelNode("player_modal_warn", Component.literal("Warnings: " + d.warnings()), true, false));
        }
        return MarketFormFactory.card(ctx, "player_modal_summary", "Overview", lines);
    }

    private static GuiComponent kpiGrid(ModernScreenContext ctx, MarketPlayerDetail d) {
        // Net trade is sold minus bought, so it goes negative when a player bought more than they
        // sold; sold 200 and bought 350 give -150.
        long netTrade = d.sold() - d.bought();
        List<GuiComponent> cells = List.of(
                statCell(ctx, "Bought", MarketUiFormatters.formatSpur(d.bought())),
                statCell(ctx, "Sold", MarketUiFormatters.formatSpur(d.sold())),
                statCell(ctx, "Net trade", MarketUiFormatters.formatSpur(netTrade)),
                statCell(ctx, "Tax paid", MarketUiFormatters.formatSpur(d.tax())),
                statCell(ctx, "Supplied", Long.toString(d.supplied())),
                statCell(ctx, "Demanded", Long.toString(d.demanded())));
        return MarketFormFactory.card(ctx, "player_modal_kpis", "Totals",
                List.of(new ResponsiveGridLayout("player_modal_kpi_grid", ctx.spacing().sm(), 2, 3, 140, cells)));
    }

    /**
     * Component ids are built from label.hashCode(), so each of the six labels yields its own ids
     * as long as their hash codes differ.
     */
    private static GuiComponent statCell(ModernScreenContext ctx, String label, String value) {
        return new ColumnLayout("stat_" + label.hashCode(), ctx.spacing().xs(), List.of(
                new LabelNode("stat_lbl_" + label.hashCode(), Component.literal(label), true, false),
                new LabelNode("stat_val_" + label.hashCode(), Component.literal(value), false, false)));
    }

    private static GuiComponent chartsRow(ModernScreenContext ctx, MarketUiState state) {
        List<GuiComponent> charts = new ArrayList<>();
        charts.add(balanceChart(ctx, state));
        charts.add(dailyChart(ctx, state));
        RowLayout row = new RowLayout("player_modal_charts", ctx.spacing().md(), charts);
        // grow(0) keeps the charts row from stretching; each chart inside it still grows within
        // the row.
        row.withConstraints(LayoutConstraints.builder().grow(0).build());
        return MarketFormFactory.card(ctx, "player_modal_charts_card", "Trends", List.of(row));
    }

    /**
     * Shows a text placeholder instead of a chart when the state holds no balance values.
     */
    private static GuiComponent balanceChart(ModernScreenContext ctx, MarketUiState state) {
        long[] values = MarketUiRowCodec.playerBalanceValues(state.raw());
        if (values.length == 0) {
            return new LabelNode("balance_empty", Component.literal("No balance history yet."), true, false);
        }
        float[] series = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each long is widened to float for the chart series, so values with magnitude above
            // 2^24 may be rounded in the plot.
            series[i] = values[i];
        }
        return Chart.line("player_balance_chart", "Spur balance", series,
                        ChartOptions.builder().hoverGuide(true).build())
                .withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(1).build());
    }

    private static GuiComponent dailyChart(ModernScreenContext ctx, MarketUiState state) {
        // Sorting a copy leaves the list returned by the codec untouched; days are ordered by
        // plain string comparison.
        List<MarketPlayerDailyRow> daily = new ArrayList<>(MarketUiRowCodec.playerDaily(state));
        daily.sort(Comparator.comparing(MarketPlayerDailyRow::day));
        if (daily.isEmpty()) {
            return new LabelNode("daily_empty", Component.literal("No daily aggregates yet."), true, false);
        }
        // Keeps at most the last 14 sorted entries; with 20 days start is 6 and indexes 6 to 19
        // are charted, and with 5 days all are kept.
        int start = Math.max(0, daily.size() - 14);
        List<MarketPlayerDailyRow> recent = daily.subList(start, daily.size());
        String[] labels = new String[recent.size()];
        float[] profit = new float[recent.size()];
        for (int i = 0; i < recent.size(); i++) {
            MarketPlayerDailyRow row = recent.get(i);
            // Day strings longer than five characters lose their first five characters for the
            // axis label; shorter ones are used as they are.
            labels[i] = row.day().length() > 5 ? row.day().substring(5) : row.day();
            profit[i] = row.profit();
        }
        return Chart.bar("player_daily_chart", Component.literal("Daily net (14d)"), labels, profit,
                        ChartOptions.builder().hoverGuide(true).build())
                .withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(1).build());
    }

    /**
     * Builds the search field and the type dropdown for the ledger, both bound to filter values
     * stored on the screen.
     */
    private static GuiComponent transactionToolbar(ModernScreenContext ctx, MarketShellScreen screen, MarketUiState state) {
        List<MarketHistoryRow> all = MarketUiRowCodec.playerLedger(state);
        // The LinkedHashSet puts "ALL" first and then each non-blank type once, in the order it
        // first appears in the ledger.
        Set<String> types = new LinkedHashSet<>();
        types.add("ALL");
        for (MarketHistoryRow row : all) {
            if (row.type() != null && !row.type().isBlank()) {
                types.add(row.type());
            }
        }
        String[] typeLabels = types.toArray(String[]::new);
        // Labels and values are identical, so the selected value is the raw type string that
        // filterTransactions compares against row.type().
        String[] typeValues = typeLabels.clone();

        // Suggestions are the distinct non-blank item names from the ledger, capped at 64; the
        // field starts from the screen's stored filter and writes each change back through the
        // setter.
        SearchFieldNode search = MarketSearchFields.filter(
                ctx,
                "player_tx_search",
                "Filter transactions...",
                all.stream().map(MarketHistoryRow::item).filter(s -> s != null && !s.isBlank()).distinct().limit(64).toArray(String[]::new),
                screen.adminPlayerTxFilter(),
                screen::setAdminPlayerTxFilter);

        GuiComponent typeFilter = MarketFormFactory.sortDropdown("player_tx_type", typeLabels, typeValues,
                screen.adminPlayerTxTypeFilter(), screen::setAdminPlayerTxTypeFilter);

        return new RowLayout("player_tx_toolbar", ctx.spacing().sm(), List.of(
                MarketFormFactory.field(ctx, "Search", search),
                MarketFormFactory.field(ctx, "Type", typeFilter)));
    }

    private static GuiComponent transactionTable(
            ModernScreenContext ctx,
            MarketShellScreen screen,
            MarketUiState state,
            MarketPlayerDetail detail) {

        // Rows are filtered before the table is built, so the count in the card title is the
        // filtered count, not the full ledger size.
        List<MarketHistoryRow> rows = filterTransactions(state, screen);
        // The table view model is looked up per player id, so table state kept by the screen is
        // separate for each investigated player.
        TableViewModel tableVm = screen.tableViewModel("player_ledger_" + detail.playerId());
        VirtualTable<MarketHistoryRow> table = MarketTableFactory.playerLedger(screen.rootHost(), ctx, rows, tableVm);
        table.withConstraints(LayoutConstraints.builder().grow(1).build());
        return MarketFormFactory.card(ctx, "player_modal_ledger",
                "Transactions (" + rows.size() + ")", List.of(table));
    }

    /**
     * Decodes the ledger from the state again and applies both screen-held filters: an exact type
     * match unless the type is "ALL", then a case-insensitive substring match of the trimmed
     * needle.
     */
    private static List<MarketHistoryRow> filterTransactions(MarketUiState state, MarketShellScreen screen) {
        // Trimming and lowercasing with Locale.ROOT makes the match independent of the system
        // locale; a blank filter becomes an empty needle that lets every row through.
        String needle = screen.adminPlayerTxFilter().trim().toLowerCase(Locale.ROOT);
        String typeFilter = screen.adminPlayerTxTypeFilter();
        return MarketUiRowCodec.playerLedger(state).stream()
                .filter(row -> "ALL".equals(typeFilter) || typeFilter.equals(row.type()))
                .filter(row -> {
                    if (needle.isEmpty()) {
                        return true;
                    }
                    // A row passes if any of the five text fields contains the needle; needle
                    // "iron" matches an item "Iron Ingot" because both sides are lowercased.
                    return contains(row.type(), needle)
                            || contains(row.system(), needle)
                            || contains(row.item(), needle)
                            || contains(row.otherParty(), needle)
                            || contains(row.status(), needle);
                })
                .toList();
    }

    /**
     * Null field values never match, so a row lacking that field is judged only by its other
     * fields.
     */
    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Builds the balance-adjust controls and the destructive player actions; the amount field
     * starts at "100".
     */
    private static GuiComponent adminActions(ModernScreenContext ctx, MarketActionFactory actions, MarketPlayerDetail detail) {
        EditBoxNode amount = MarketFormFactory.numberField(ctx, "player_modal_amount", "100");
        List<GuiComponent> row = new ArrayList<>();
        // Both buttons share one amount field and read it when clicked, not when the modal is
        // built, so the current text is what gets sent.
        row.add(new ButtonNode("player_modal_compensate", Component.literal("Add Spur"),
                () -> sendBalanceAdjust(actions, detail, amount, true), ActionDescriptor.ActionStyle.PRIMARY));
        row.add(new ButtonNode("player_modal_deduct", Component.literal("Remove Spur"),
                () -> sendBalanceAdjust(actions, detail, amount, false), ActionDescriptor.ActionStyle.SECONDARY));

        List<GuiComponent> stack = new ArrayList<>();
        stack.add(MarketFormFactory.field(ctx, "Adjust amount (whole Spur)", amount));
        GuiComponent actionRow = new RowLayout("player_modal_actions", ctx.spacing().sm(), row);
        // The action row gets a minimum height of 32 scaled through the context's px conversion.
        actionRow.withConstraints(LayoutConstraints.builder().minSize(-1, ctx.unwrap().px(32)).build());
        stack.add(actionRow);

        // Each clear button below goes through destructiveButton and its confirmation dialog.
        stack.add(MarketFormFactory.section("Destructive"));
        stack.add(destructiveButton(ctx, "Clear listings", AdminActionType.PLAYER_CLEAR_LISTINGS, actions));
        stack.add(destructiveButton(ctx, "Clear orders", AdminActionType.PLAYER_CLEAR_ORDERS, actions));
        stack.add(destructiveButton(ctx, "Clear mailbox", AdminActionType.PLAYER_CLEAR_MAILBOX, actions));
        // Reset sends a PLAYER_UPDATE_DRAFT action whose only payload is the playerAdminOp tag in
        // the compound tag, targeted at this player's id; unlike the clear buttons it sends
        // directly without a confirmation step.
        stack.add(new ButtonNode("player_modal_reset_cah", Component.literal("Reset CAH tracking"), () -> {
            CompoundTag data = new CompoundTag();
            data.putString("playerAdminOp", "reset_cah_tracking");
            actions.send(new AdminAction(AdminActionCategory.PLAYERS, AdminActionType.PLAYER_UPDATE_DRAFT, detail.playerId(), "", 0L, false, data));
        }, ActionDescriptor.ActionStyle.DANGER));
        return MarketFormFactory.card(ctx, "player_modal_admin", "Admin actions", stack);
    }

    /**
     * Sends a compensate or deduct action carrying the parsed amount in the long slot, or sends
     * nothing when the parsed amount is not positive.
     */
    private static void sendBalanceAdjust(
            MarketActionFactory actions,
            MarketPlayerDetail detail,
            EditBoxNode amountField,
            boolean compensate) {
        // Zero covers blank, unparsable, negative and sub-one inputs, so all of these abort
        // silently without sending.
        long amount = parseWholeSpur(amountField.rawValue());
        if (amount <= 0L) {
            return;
        }
        actions.send(new AdminAction(
                AdminActionCategory.PLAYERS,
                compensate ? AdminActionType.PLAYER_COMPENSATE : AdminActionType.PLAYER_DEDUCT,
                detail.playerId(),
                "",
                amount,
                false,
                new CompoundTag()));
    }

    /**
     * Parses as a double and casts to long, which truncates toward zero, then clamps negatives to
     * 0; "12.9" gives 12, "0.4" gives 0, "-5" gives 0, "1e3" gives 1000 and "abc" gives 0.
     */
    private static long parseWholeSpur(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Math.max(0L, (long) Double.parseDouble(raw.trim()));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * The action option is looked up once when the button is built; a click does nothing if it was
     * absent or disabled, otherwise a confirmation dialog opens and only confirming sends the
     * action.
     */
    private static GuiComponent destructiveButton(ModernScreenContext ctx, String label, AdminActionType type, MarketActionFactory actions) {
        AdminActionOption action = actions.find(type);
        // Button ids use the enum name, so each action type yields a distinct id; the fixed
        // minimum and preferred height of 28 keeps these buttons the same size.
        return new ButtonNode("player_modal_" + type.name(), Component.literal(label), () -> {
            if (action != null && action.enabled()) {
                actions.confirmDestructive(ctx, label, "This cannot be undone. Proceed?",
                        () -> actions.send(new AdminAction(
                                action.category(), action.type(), action.targetId(), action.value(),
                                action.longValue(), false, new CompoundTag())));
            }
        }, ActionDescriptor.ActionStyle.DANGER).withConstraints(LayoutConstraints.builder().minSize(-1, 28).prefSize(-1, 28).build());
    }
}
