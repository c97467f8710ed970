/*
 * Builds the savings bank panel and its modals from the NBT snapshot under the "savings_bank" key
 * of the UI state. The panel has a summary card with a live interest countdown, one of three
 * charts, deposit and withdraw rows, and claim and history buttons. Deposits, withdrawals and
 * claims never change the panel in place; each is sent as an admin action through the action
 * factory. Chart tab clicks store the tab in a static per-viewer map and call showModal, which
 * runs build again and shows the new panel under the same modal id. The history modal reads ledger
 * rows from the screen's datasets first and falls back to the snapshot.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.domain.AdminAction;
import com.melvatra.createauctionhouse.market.domain.AdminActionCategory;
import com.melvatra.createauctionhouse.market.domain.AdminActionType;
import com.melvatra.createauctionhouse.market.domain.SavingsBankSettings;
import com.melvatra.createauctionhouse.market.domain.SavingsBankYieldCurveMode;
import com.melvatra.createauctionhouse.market.domain.SavingsBankYieldMath;
import com.melvatra.createauctionhouse.market.domain.SpurMoney;
import com.melvatra.createauctionhouse.market.ui.MarketShellScreen;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.Chart;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartAxisSide;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartOptions;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartPoint;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSeries;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableCell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableColumn;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.TableDataSource;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table.VirtualTable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.CheckboxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.model.MarketUiState;
import com.melvatra.createauctionhouse.market.ui.widget.LiveTextNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;

/**
 * Savings bank panel with a tabbed chart area:
 *
 * <ul>
 *   <li><b>Balance</b> — total principal over time.</li>
 *   <li><b>Interest</b> — interest amount per cycle.</li>
 *   <li><b>Rates</b> — yield curve and live rate vs funding ratio.</li>
 * </ul>
 */
public final class SavingsBankPanelFactory {

    /**
     * Overlay id for the bank modal. showModal passes it to popIfId just before showBlockingModal,
     * so every rebuild goes through that pop first.
     */
    public static final String MODAL_ID = "savings_bank_utility_modal";

    /**
     * Selected chart tab for each viewer id: 0 is balance, 1 is interest and 2 is rates. The map
     * is static, so the choice survives the rebuild that showModal performs. This class never
     * removes entries.
     */
    private static final Map<String, Integer> CHART_TAB = new ConcurrentHashMap<>();

    private SavingsBankPanelFactory() {
    }

    /**
     * Every snapshot value is read once here and captured by the lambdas below. The countdown text
     * is the only part that changes without a rebuild.
     */
    public static GuiComponent build(
            final ModernScreenContext ctx,
            final MarketShellScreen screen,
            final MarketUiState state,
            final MarketActionFactory actions
    ) {
        CompoundTag root = state.raw().getCompound("savings_bank");
        long totalPrincipal = root.getLong("total_principal_mills");
        long pendingInterest = root.getLong("pending_interest_mills");
        // Hold time used in both status lines. A missing key means 1, and stored values below 1
        // are raised to 1, so a stored 0 still prints "1 cycle".
        int minHoldCycles = root.contains("min_hold_cycles")
                ? Math.max(1, root.getInt("min_hold_cycles")) : 1;
        String holdLabel = minHoldCycles == 1 ? "1 cycle" : minHoldCycles + " cycles";
        double currentYieldPercent = root.contains("current_yield_percent")
                ? root.getDouble("current_yield_percent") : 0.0;
        // Key into CHART_TAB. Every snapshot without a viewer id shares the single "viewer" slot.
        String viewerId = state.raw().contains("viewer_player_id") ? state.raw().getString("viewer_player_id") : "viewer";
        // The stored tab is clamped to 0..2, so an out-of-range value still picks a real tab: 5
        // becomes 2 and -1 becomes 0.
        int chartTab = Math.max(0, Math.min(2, CHART_TAB.getOrDefault(viewerId, 0)));

        List<GuiComponent> summaryRows = new ArrayList<>();
        summaryRows.add(new LabelNode(
                "bank_summary_line",
                Component.literal("Principal ")
                        .append(Component.literal(MarketUiFormatters.formatSpur(totalPrincipal)).withStyle(ChatFormatting.GOLD))
                        .append(Component.literal("  |  Pending "))
                        .append(Component.literal(MarketUiFormatters.formatSpur(pendingInterest)).withStyle(ChatFormatting.GREEN))
                        .append(Component.literal("  |  Live yield "))
                        .append(Component.literal(String.format(Locale.ROOT, "%.3f%%/cycle", currentYieldPercent))
                                .withStyle(currentYieldPercent > 0.0 ? ChatFormatting.AQUA : ChatFormatting.GRAY)),
                true,
                false
        ));
        // Epoch milliseconds of the next accrual. The live countdown appears only when there is
        // principal and this timestamp is positive; otherwise the idle hint is shown.
        long nextInterestAt = root.getLong("next_interest_at_ms");
        if (totalPrincipal > 0L && nextInterestAt > 0L) {
            summaryRows.add(new LiveTextNode(
                    "bank_interest_countdown",
                    () -> {
                        // The supplier runs each time the live node asks for text and reads the
                        // wall clock, so the countdown ticks without rebuilding the panel.
                        long remain = nextInterestAt - System.currentTimeMillis();
                        if (remain <= 0L) {
                            return Component.literal("Status: Next interest accruing now  |  Interest unlocks after " + holdLabel)
                                    .withStyle(ChatFormatting.GREEN);
                        }
                        // Rounds up to whole seconds so the display never shows zero while time
                        // remains. For example, 1500 ms left gives 2 s, and 3,661,000 ms gives
                        // 3661 s, shown as 1h 01m 01s.
                        long totalSec = (remain + 999L) / 1000L;
                        long h = totalSec / 3600L;
                        long m = (totalSec % 3600L) / 60L;
                        long s = totalSec % 60L;
                        return Component.literal(String.format(
                                        Locale.ROOT,
                                        "Status: Next interest in %dh %02dm %02ds  |  Interest unlocks after %s",
                                        h, m, s, holdLabel))
                                .withStyle(ChatFormatting.AQUA);
                    },
                    false
            ));
        } else {
            summaryRows.add(new LabelNode(
                    "bank_interest_countdown_idle",
                    Component.literal("Status: Deposit to start the interest timer  |  Interest unlocks after " + holdLabel)
                            .withStyle(ChatFormatting.GRAY),
                    true,
                    false
            ));
        }
        GuiComponent summaryCard = MarketFormFactory.card(ctx, "bank_summary_card", "Vault Summary", summaryRows);

        // Each tab button writes its index and rebuilds the whole modal through showModal. Its
        // selected predicate compares against the chartTab captured at this build, so the
        // highlight only moves after the rebuild.
        ButtonNode balanceChartToggle = new ButtonNode(
                "bank_chart_balance",
                Component.literal("Balance"),
                () -> {
                    CHART_TAB.put(viewerId, 0);
                    showModal(screen, state, actions);
                },
                ActionDescriptor.ActionStyle.GHOST,
                () -> chartTab == 0
        );
        ButtonNode interestChartToggle = new ButtonNode(
                "bank_chart_interest",
                Component.literal("Interest"),
                () -> {
                    CHART_TAB.put(viewerId, 1);
                    showModal(screen, state, actions);
                },
                ActionDescriptor.ActionStyle.GHOST,
                () -> chartTab == 1
        );
        ButtonNode rateChartToggle = new ButtonNode(
                "bank_chart_rates",
                Component.literal("Rates"),
                () -> {
                    CHART_TAB.put(viewerId, 2);
                    showModal(screen, state, actions);
                },
                ActionDescriptor.ActionStyle.GHOST,
                () -> chartTab == 2
        );
        RowLayout chartTabs = new RowLayout(
                "bank_chart_tabs",
                ctx.spacing().xs(),
                List.of(balanceChartToggle, interestChartToggle, rateChartToggle)
        );
        chartTabs.withConstraints(LayoutConstraints.builder().grow(0.0F).build());

        // Only the active chart is built. Any value other than 1 or 2 lands on the balance chart.
        GuiComponent activeChart = switch (chartTab) {
            case 1 -> buildInterestChart(root);
            case 2 -> buildYieldChart(root);
            default -> buildPrincipalChart(root);
        };

        // The deposit limit adds the exchange bank mills to the wallet's whole spur converted to
        // mills. Each part counts as zero when it is missing or negative.
        long exchangeMills = Math.max(0L, state.raw().contains("player_bank_mills") ? state.raw().getLong("player_bank_mills") : 0L);
        long walletMills = Math.max(0L, SpurMoney.toMills(state.raw().contains("player_spur_whole") ? state.raw().getLong("player_spur_whole") : 0L));
        long maxDepositMills = exchangeMills + walletMills;
        // The withdraw limit is the current principal, floored at zero.
        long maxWithdrawMills = Math.max(0L, totalPrincipal);

        // Single-element arrays let the checkbox and button lambdas read the field and the Max
        // flag shared with this method.
        EditBoxNode[] depositField = {MarketFormFactory.spurEditBox(ctx, "bank_deposit_amount", "")};
        boolean[] depositMax = {false};
        LabelNode depositMaxValue = new LabelNode(
                "bank_deposit_max_value",
                Component.literal(MarketUiFormatters.formatSpur(maxDepositMills)).withStyle(ChatFormatting.GRAY),
                true,
                false
        );
        // Checking Max disables typing and fills the field with the deposit limit. Unchecking
        // enables the field again and empties it.
        CheckboxNode depositMaxToggle = new CheckboxNode(
                "bank_deposit_max",
                Component.literal("Max"),
                false,
                checked -> {
                    depositMax[0] = checked;
                    depositField[0].enabled(!checked);
                    if (checked) {
                        depositField[0].setValue(ctx.unwrap(), formatSpurInput(maxDepositMills));
                    } else {
                        depositField[0].setValue(ctx.unwrap(), "");
                    }
                }
        );
        ButtonNode depositButton = new ButtonNode(
                "bank_deposit_btn",
                Component.literal("Deposit"),
                () -> {
                    // With Max checked, the amount is rebuilt from the limit computed at build
                    // time instead of being read from the field. Null or blank input sends
                    // nothing. Otherwise the raw text goes out unparsed as the action's value, and
                    // the field is emptied afterwards.
                    String raw = depositMax[0] ? formatSpurInput(maxDepositMills) : depositField[0].rawValue();
                    if (raw != null && !raw.isBlank()) {
                        actions.send(new AdminAction(
                                AdminActionCategory.GENERAL,
                                AdminActionType.PLAYER_SAVINGS_BANK_DEPOSIT,
                                "",
                                raw,
                                0L,
                                false,
                                new CompoundTag()
                        ));
                        depositField[0].setValue(ctx.unwrap(), "");
                    }
                },
                ActionDescriptor.ActionStyle.PRIMARY
        );
        RowLayout depositRow = new RowLayout(
                "bank_deposit_row",
                ctx.spacing().xs(),
                List.of(MarketFormFactory.spurAmountInput(ctx, "bank_deposit_amount", depositField[0]), depositMaxToggle, depositMaxValue, depositButton)
        );
        depositRow.withConstraints(LayoutConstraints.builder().grow(0.0F).build());

        EditBoxNode[] withdrawField = {MarketFormFactory.spurEditBox(ctx, "bank_withdraw_amount", "")};
        boolean[] withdrawMax = {false};
        LabelNode withdrawMaxValue = new LabelNode(
                "bank_withdraw_max_value",
                Component.literal(MarketUiFormatters.formatSpur(maxWithdrawMills)).withStyle(ChatFormatting.GRAY),
                true,
                false
        );
        // Same Max behaviour as the deposit row, but filled from the withdraw limit.
        CheckboxNode withdrawMaxToggle = new CheckboxNode(
                "bank_withdraw_max",
                Component.literal("Max"),
                false,
                checked -> {
                    withdrawMax[0] = checked;
                    withdrawField[0].enabled(!checked);
                    if (checked) {
                        withdrawField[0].setValue(ctx.unwrap(), formatSpurInput(maxWithdrawMills));
                    } else {
                        withdrawField[0].setValue(ctx.unwrap(), "");
                    }
                }
        );
        ButtonNode withdrawButton = new ButtonNode(
                "bank_withdraw_btn",
                Component.literal("Withdraw"),
                () -> {
                    // Mirrors the deposit button and sends the withdraw action type instead.
                    String raw = withdrawMax[0] ? formatSpurInput(maxWithdrawMills) : withdrawField[0].rawValue();
                    if (raw != null && !raw.isBlank()) {
                        actions.send(new AdminAction(
                                AdminActionCategory.GENERAL,
                                AdminActionType.PLAYER_SAVINGS_BANK_WITHDRAW,
                                "",
                                raw,
                                0L,
                                false,
                                new CompoundTag()
                        ));
                        withdrawField[0].setValue(ctx.unwrap(), "");
                    }
                },
                ActionDescriptor.ActionStyle.SECONDARY
        );
        RowLayout withdrawRow = new RowLayout(
                "bank_withdraw_row",
                ctx.spacing().xs(),
                List.of(MarketFormFactory.spurAmountInput(ctx, "bank_withdraw_amount", withdrawField[0]), withdrawMaxToggle, withdrawMaxValue, withdrawButton)
        );
        withdrawRow.withConstraints(LayoutConstraints.builder().grow(0.0F).build());

        // The label appends the pending amount only when it is positive.
        ButtonNode claimButton = new ButtonNode(
                "bank_claim_interest_btn",
                Component.literal("Claim Interest" + (pendingInterest > 0L ? " (" + MarketUiFormatters.formatSpur(pendingInterest) + ")" : "")),
                () -> actions.send(new AdminAction(
                        AdminActionCategory.GENERAL,
                        AdminActionType.PLAYER_SAVINGS_BANK_CLAIM_INTEREST,
                        "",
                        "",
                        0L,
                        false,
                        new CompoundTag()
                )),
                ActionDescriptor.ActionStyle.PRIMARY
        );
        // The button is disabled when nothing is pending, so no claim can be sent for a zero
        // balance.
        claimButton.enabled(pendingInterest > 0L);

        ButtonNode historyButton = new ButtonNode(
                "bank_history_btn",
                Component.literal("History"),
                () -> showHistoryModal(screen, state),
                ActionDescriptor.ActionStyle.SECONDARY
        );

        List<GuiComponent> body = new ArrayList<>();
        body.add(summaryCard);
        body.add(chartTabs);
        // The chart is the only body child that grows, and it keeps at least 220 of height. The
        // tab, deposit/withdraw and action rows are set to grow 0.
        body.add(activeChart.withConstraints(LayoutConstraints.builder().grow(1.0F).minSize(-1, 220).build()));
        // Places the deposit and withdraw fields side by side in a two-column grid.
        body.add(MarketFormFactory.formGrid(
                ctx,
                "bank_deposit_withdraw_grid",
                List.of(
                        MarketFormFactory.field(ctx, "Deposit (exchange bank, then wallet)", depositRow),
                        MarketFormFactory.field(ctx, "Withdraw to exchange bank", withdrawRow)
                ),
                2
        ));
        RowLayout actionsRow = new RowLayout("bank_actions_row", ctx.spacing().sm(), List.of(claimButton, historyButton));
        actionsRow.withConstraints(LayoutConstraints.builder().grow(0.0F).build());
        body.add(actionsRow);

        ColumnLayout column = new ColumnLayout("bank_body_col", ctx.spacing().sm(), body);
        column.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return column;
    }

    /**
     * Reads the history as a list of long tags (NBT type 4); any element of another type counts as
     * 0. The series starts at a 0 baseline so the line rises from zero. After the stored points,
     * the current principal is appended only if it differs from the last point by more than 0.0001
     * spur. An empty history gives just the two points [0, current].
     */
    private static GuiComponent buildPrincipalChart(final CompoundTag root) {
        ListTag values = root.getList("principal_history_values", 4);
        long current = root.getLong("total_principal_mills");
        ArrayList<Float> points = new ArrayList<>();
        points.add(0f);
        if (values.isEmpty()) {
            points.add((float) SpurMoney.toSpur(current));
        } else {
            for (int i = 0; i < values.size(); i++) {
                long mills = values.get(i) instanceof LongTag lt ? lt.getAsLong() : 0L;
                points.add((float) SpurMoney.toSpur(mills));
            }
            float last = points.get(points.size() - 1);
            float now = (float) SpurMoney.toSpur(current);
            if (Math.abs(last - now) > 0.0001f) {
                points.add(now);
            }
        }
        float[] series = new float[points.size()];
        for (int i = 0; i < points.size(); i++) {
            series[i] = points.get(i);
        }
        return Chart.line(
                "bank_principal_chart",
                "Balance over time",
                series,
                ChartOptions.builder().hoverGuide(true).forceYMinZero(true).smoothLines(true).build()
        ).withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(1.0F).shrinkAllowed(false).build());
    }

    /**
     * Rebuilds the yield curve on the client from settings in the snapshot. Missing values default
     * to 5.0 max, 0.1 min, a 0.3 knee ratio and the default curve mode, and a negative max or min
     * reads as 0. The remaining constructor arguments are fixed values.
     */
    private static GuiComponent buildYieldChart(final CompoundTag root) {
        long principalMills = Math.max(0L, root.getLong("global_principal_mills"));
        long supplyMills = Math.max(0L, root.getLong("global_supply_mills"));
        double maxYield = root.contains("max_yield_percent") ? Math.max(0.0, root.getDouble("max_yield_percent")) : 5.0;
        double minYield = root.contains("min_yield_percent") ? Math.max(0.0, root.getDouble("min_yield_percent")) : 0.1;
        double kneeRatio = root.contains("knee_ratio") ? root.getDouble("knee_ratio") : 0.3;
        SavingsBankYieldCurveMode curveMode = root.contains("curve_mode")
                ? SavingsBankYieldCurveMode.fromString(root.getString("curve_mode"))
                : SavingsBankSettings.DEFAULT_CURVE_MODE;

        SavingsBankSettings settings = new SavingsBankSettings(
                true,
                maxYield,
                minYield,
                kneeRatio,
                curveMode,
                1,
                3600000L,
                false
        );
        // Funding ratio is global principal divided by global supply, and zero supply gives 0
        // instead of a division by zero. For example, 300 / 1000 gives 0.3, printed as "Funding
        // 30.00%".
        double fundingRatio = supplyMills <= 0L ? 0.0 : (double) principalMills / (double) supplyMills;
        double curveNow = SavingsBankYieldMath.yieldPercentForFundingRatio(fundingRatio, settings);
        LabelNode subtitle = new LabelNode(
                "bank_yield_subtitle",
                Component.literal(String.format(
                        Locale.ROOT,
                        "Funding %.2f%% (%s / %s)  |  Curve now %.3f%%/cycle (%s)",
                        fundingRatio * 100.0,
                        MarketUiFormatters.formatSpur(principalMills),
                        MarketUiFormatters.formatSpur(supplyMills),
                        curveNow,
                        curveMode.name()
                )).withStyle(ChatFormatting.GRAY),
                true,
                false
        );

        List<ChartPoint> curvePts = new ArrayList<>();
        // Samples the curve at 11 points, x = 0, 10, …, 100 percent funding. Each x is passed to
        // the math as a ratio, so 30 becomes 0.3.
        for (int pct = 0; pct <= 100; pct += 10) {
            double ratio = pct / 100.0;
            curvePts.add(new ChartPoint(pct, SavingsBankYieldMath.yieldPercentForFundingRatio(ratio, settings), Integer.toString(pct)));
        }
        // Both points share the same x, so they draw a vertical line from the min to the max yield
        // at the live funding ratio. Only the lower point carries a label.
        List<ChartPoint> markerPts = List.of(
                new ChartPoint(fundingRatio * 100.0, minYield, String.format(Locale.ROOT, "live %.1f%%", fundingRatio * 100.0)),
                new ChartPoint(fundingRatio * 100.0, maxYield, "")
        );
        GuiComponent chart = Chart.multiLine(
                "bank_yield_curve_chart",
                "Yield vs funding ratio (%/cycle)",
                List.of(
                        new ChartSeries("Yield %/cycle", curvePts, ChartAxisSide.LEFT, 0),
                        new ChartSeries("Live", markerPts, ChartAxisSide.LEFT, 0)
                ),
                ChartOptions.builder()
                        .legend(false)
                        .hoverGuide(true)
                        .forceYMinZero(true)
                        .xLabelFormatter(x -> Long.toString(Math.round(x)))
                        .build()
        ).withConstraints(LayoutConstraints.builder().prefSize(-1, 148).grow(1.0F).shrinkAllowed(false).build());
        ColumnLayout container = new ColumnLayout("bank_yield_chart_col", 4, List.of(subtitle, chart));
        container.withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        return container;
    }

    /**
     * Reads interest history as compound tags (type 10). When there are no rows, a gray label
     * takes the chart's place.
     */
    private static GuiComponent buildInterestChart(final CompoundTag root) {
        List<HistoryRow> rows = decodeHistory(root.getList("interest_history", 10));
        if (rows.isEmpty()) {
            return new LabelNode(
                    "bank_interest_chart_empty",
                    Component.literal("No interest cycles yet.").withStyle(ChatFormatting.GRAY),
                    true,
                    false
            ).withConstraints(LayoutConstraints.builder().grow(1.0F).build());
        }
        // Keeps the newest 60 rows of the list, which decodeHistory sorts ascending. With 75 rows,
        // start is 15 and rows 15..74 are plotted.
        int n = Math.min(60, rows.size());
        String[] labels = new String[n];
        float[] values = new float[n];
        int start = rows.size() - n;
        for (int i = 0; i < n; i++) {
            HistoryRow row = rows.get(start + i);
            // Labels show only month and day, so several cycles on one day carry the same label.
            labels[i] = HISTORY_DATE.format(Instant.ofEpochMilli(row.atMs()));
            // A negative amount is drawn as a zero-height bar.
            values[i] = (float) SpurMoney.toSpur(Math.max(0L, row.amountMills()));
        }
        return Chart.bar(
                "bank_interest_bar_chart",
                Component.literal("Interest by cycle (Spur)"),
                labels,
                values,
                ChartOptions.builder().hoverGuide(true).forceYMinZero(true).build()
        ).withConstraints(LayoutConstraints.builder().prefSize(-1, 140).grow(1.0F).shrinkAllowed(false).build());
    }

    /**
     * Both formatters use the JVM's default zone, so times appear in the local zone of the machine
     * running this UI.
     */
    private static final DateTimeFormatter HISTORY_DATE = DateTimeFormatter.ofPattern("MM/dd").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Converts mills to a spur string with two decimals, truncated toward zero so a Max amount
     * never rounds above the limit. A spur value of 12.349 becomes "12.34", and negative mills
     * become "0.00".
     */
    private static String formatSpurInput(final long mills) {
        return BigDecimal.valueOf(SpurMoney.toSpur(Math.max(0L, mills))).setScale(2, RoundingMode.DOWN).toPlainString();
    }

    /**
     * Uses the screen's ledger dataset when it has rows and otherwise the snapshot's
     * savings_bank/bank_ledger_rows. decodeLedger orders the rows newest first.
     */
    private static void showHistoryModal(final MarketShellScreen screen, final MarketUiState state) {
        ModernScreenContext ctx = screen.modernContext();
        ListTag ledgerTag = screen.datasets().bankLedgerRows();
        if (ledgerTag.isEmpty()) {
            ledgerTag = state.raw().getCompound("savings_bank").getList("bank_ledger_rows", 10);
        }
        List<HistoryLedgerRow> rows = decodeLedger(ledgerTag);
        TableViewModel vm = screen.tableViewModel("bank_history_modal");

        List<TableColumn<HistoryLedgerRow>> columns = List.of(
                TableColumn.text("date", Component.literal("Date"), 1, false, true, row -> Component.literal(
                        HISTORY_DATE.format(Instant.ofEpochMilli(row.atMs())))),
                TableColumn.text("time", Component.literal("Time"), 1, false, true, row -> Component.literal(
                        HISTORY_TIME.format(Instant.ofEpochMilli(row.atMs())))),
                TableColumn.text("type", Component.literal("Type"), 2, false, true, row -> Component.literal(row.type())),
                TableColumn.text("amount", Component.literal("Amount"), 2, false, true, row -> Component.literal(formatSignedSpur(row.amountMills()))),
                TableColumn.text("rate", Component.literal("Rate"), 1, false, true, row -> Component.literal(
                        row.ratePercent() >= 0.0
                                ? String.format(Locale.ROOT, "%.3f%%", row.ratePercent())
                                : "—")));

        // Backs the table with the decoded rows captured above.
        TableDataSource<HistoryLedgerRow> source =
                new TableDataSource<>() {
                    @Override
                    public List<HistoryLedgerRow> rows() {
                        return rows;
                    }

                    @Override
                    public Component cell(
                            ColumnDescriptor column,
                            HistoryLedgerRow row
                    ) {
                        // Returns the label of the table cell that tableCell resolves below.
                        return tableCell(column, row).label();
                    }

                    @Override
                    public TableCell tableCell(
                            ColumnDescriptor column,
                            HistoryLedgerRow row
                    ) {
                        // Finds a cell by a linear search for the column whose id matches. An
                        // unknown id yields empty text.
                        for (TableColumn<HistoryLedgerRow> c : columns) {
                            if (c.id().equals(column.id())) {
                                return c.cell().apply(row);
                            }
                        }
                        return TableCell.text("");
                    }
                };

        VirtualTable<HistoryLedgerRow> table = new VirtualTable<>(
                "bank_history_table",
                columns,
                source,
                VirtualTable.TableStyle.COMPACT_ADMIN);
        // Binds the table to the screen's view model for this modal id. The table is only added to
        // the content when there are rows.
        table.bind(vm, screen.rootHost());
        table.withConstraints(LayoutConstraints.builder().grow(1.0F).minSize(-1, 220).build());

        List<GuiComponent> contentChildren = new ArrayList<>();
        contentChildren.add(new LabelNode(
                "bank_history_title",
                Component.literal("Bank Ledger").withStyle(ChatFormatting.GOLD),
                false,
                true
        ));
        if (rows.isEmpty()) {
            contentChildren.add(new LabelNode(
                    "bank_history_empty",
                    Component.literal("No bank transactions yet.").withStyle(ChatFormatting.GRAY),
                    true,
                    false
            ));
        } else {
            contentChildren.add(table);
        }
        ColumnLayout content = new ColumnLayout("bank_history_modal_col", ctx.spacing().sm(), contentChildren);
        content.withConstraints(UtilityModalMetrics.constraints(ctx).build());
        // Clears the history modal id before showing, the same sequence showModal uses for the
        // bank modal.
        screen.marketOverlay().popIfId("bank_history_modal");
        screen.marketOverlay().showBlockingModal("bank_history_modal", content, screen::clearUtilityModal, true);
    }

    /**
     * Casts every element to a compound tag, matching the type 10 requested by the caller. A
     * missing rate becomes -1. Rows are sorted oldest first, which the 60-row window in
     * buildInterestChart relies on.
     */
    private static List<HistoryRow> decodeHistory(final ListTag rows) {
        List<HistoryRow> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = (CompoundTag) rows.get(i);
            out.add(new HistoryRow(
                    row.getLong("at_ms"),
                    row.getLong("amount_mills"),
                    row.contains("rate_percent") ? row.getDouble("rate_percent") : -1.0
            ));
        }
        out.sort(Comparator.comparingLong(HistoryRow::atMs));
        return out;
    }

    /**
     * A missing type becomes "Entry" and a missing rate becomes -1. Rows are sorted newest first
     * for the ledger table.
     */
    private static List<HistoryLedgerRow> decodeLedger(final ListTag rows) {
        List<HistoryLedgerRow> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = (CompoundTag) rows.get(i);
            String type = row.contains("type") ? row.getString("type") : "Entry";
            long atMs = row.getLong("at_ms");
            long amount = row.getLong("amount_mills");
            double rate = row.contains("rate_percent") ? row.getDouble("rate_percent") : -1.0;
            out.add(new HistoryLedgerRow(atMs, type, amount, rate));
        }
        out.sort(Comparator.comparingLong(HistoryLedgerRow::atMs).reversed());
        return out;
    }

    /**
     * Zero prints with a "+". A value of -2500 prints as "-" followed by formatSpur(2500).
     */
    private static String formatSignedSpur(final long mills) {
        long abs = Math.abs(mills);
        return (mills < 0L ? "-" : "+") + MarketUiFormatters.formatSpur(abs);
    }

    /**
     * One interest history entry, read by buildInterestChart for its time and amount.
     */
    private record HistoryRow(long atMs, long amountMills, double ratePercent) {
    }

    /**
     * One ledger entry shown in the history table; a ratePercent of -1 marks an entry with no
     * rate.
     */
    private record HistoryLedgerRow(long atMs, String type, long amountMills, double ratePercent) {
    }

    /**
     * Opens the bank and also rebuilds it when a chart tab is clicked, in both cases from the
     * state passed in. It flags the screen's utility modal as the bank before showing and passes
     * clearUtilityModal as the close callback.
     */
    public static void showModal(final MarketShellScreen screen, final MarketUiState state, final MarketActionFactory actions) {
        ModernScreenContext ctx = screen.modernContext();
        GuiComponent body = build(ctx, screen, state, actions);
        ColumnLayout content = new ColumnLayout(
                "bank_modal_col",
                ctx.spacing().sm(),
                List.of(
                        new LabelNode("bank_modal_title", Component.literal("Bank").withStyle(ChatFormatting.GOLD), false, true),
                        body
                )
        );
        content.withConstraints(UtilityModalMetrics.constraints(ctx).build());
        screen.markUtilityModalBank();
        screen.marketOverlay().popIfId(MODAL_ID);
        screen.marketOverlay().showBlockingModal(MODAL_ID, content, screen::clearUtilityModal, true);
    }
}
