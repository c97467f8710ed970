/*
 * Builds the dashboard component tree from the view model on each rebuild. compose first gates on
 * the payload version checks, then puts the tab bar, the range navigation bar and the body for the
 * selected tab into the analytics shell. Each tab method gathers labels and chart cards into a
 * vertical column, reading filtered series and range KPIs from the view model and operator figures
 * from the payload. Text is either resolved through translation keys or formatted with
 * Locale.ROOT, so numbers keep a dot as decimal separator.
 */
package com.rensalin.client.dashboard;

import com.rensalin.client.dashboard.AsmDashboardModels.AlertModel;
import com.rensalin.client.dashboard.AsmDashboardModels.BinHistogramModel;
import com.rensalin.client.dashboard.AsmDashboardModels.CohortRowModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DailyPointModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DeltaModel;
import com.rensalin.client.dashboard.AsmDashboardModels.KpiModel;
import com.rensalin.client.dashboard.AsmDashboardModels.OperatorDashboardModel;
import com.rensalin.client.dashboard.AsmDashboardModels.ReturnMetricsModel;
import com.rensalin.client.dashboard.transform.AsmChartModelFactory;
import com.rensalin.client.dashboard.transform.AsmMetricFormatter;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartCardNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSize;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.templates.AnalyticsDashboardShell;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.DashboardGridLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.PaddingContainer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.UnderlineTabBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class AsmDashboardDescriptors {

    private AsmDashboardDescriptors() {
    }

    public static GuiComponent compose(
            RootGuiHost host,
            AsmDashboardViewModel vm,
            AsmDashboardActions actions,
            ModernScreenContext ctx
    ) {
        // The two version checks run in order: failing the first shows the outdated notice,
        // passing it but failing the second shows the need-v5 notice, and only payloads passing
        // both get the full dashboard.
        if (!vm.isV3Plus()) {
            return outdatedNotice();
        }
        if (!vm.isV5Plus()) {
            // Uses padding 12 and grow 1, the same constraints as outdatedNotice.
            return new PaddingContainer("need_v5",
                    new LabelNode(
                            "rollup_v5",
                            Component.translatable("gui.advanced_server_metrics.notice_need_v5_rollup"),
                            true,
                            false
                    ))
                    .withConstraints(LayoutConstraints.builder().padding(12).grow(1f).build());
        }
        int pad = ctx.spacing().md();
        UnderlineTabBar tabs = mainTabs(vm, actions);
        GuiComponent rangeNav = AsmRangeNavigationBar.build(vm, actions);

        // Only the body for the currently selected tab is built; another tab's content is not
        // created until a rebuild after switching to it.
        GuiComponent tabBody = tabContent(host, vm, ctx);

        return AnalyticsDashboardShell.compose(host, null, tabs, rangeNav, tabBody, pad);
    }

    private static UnderlineTabBar mainTabs(AsmDashboardViewModel vm, AsmDashboardActions actions) {
        // Tab labels are resolved to plain strings up front; their order fixes the indices
        // tabContent switches on, 0 for overview through 5 for admin, and selecting a tab calls
        // actions.setMainTab with that index.
        UnderlineTabBar tabs = new UnderlineTabBar(
                "main_tabs",
                new String[]{
                        tr("tab.overview"),
                        tr("tab.growth"),
                        tr("tab.retention"),
                        tr("tab.engagement"),
                        tr("tab.alerts"),
                        tr("tab.admin")
                },
                actions::setMainTab
        );
        // Marks the tab stored in the view model as selected, so the bar matches the body after a
        // rebuild.
        tabs.setSelected(vm.mainTab());
        return tabs;
    }

    private static GuiComponent tabContent(RootGuiHost host, AsmDashboardViewModel vm, ModernScreenContext ctx) {
        OperatorDashboardModel op = vm.payload().operator();
        // Index 0 and any index outside 1 to 5 fall through to the overview.
        return switch (vm.mainTab()) {
            case 1 -> growthTab(vm, ctx);
            case 2 -> retentionTab(vm, op, ctx);
            case 3 -> engagementTab(vm, op, ctx);
            case 4 -> alertsTab(op, ctx);
            case 5 -> adminTab(vm, op, ctx);
            default -> overviewTab(vm, op, ctx);
        };
    }

    private static GuiComponent overviewTab(AsmDashboardViewModel vm, OperatorDashboardModel op, ModernScreenContext ctx) {
        var k = vm.rangeKpis();
        List<GuiComponent> parts = new ArrayList<>();
        parts.add(kpiRow(k, vm.rangeState().mode()));
        // The summary and change blocks are added only in ALL mode; in DAY, WEEK or MONTH mode the
        // overview has just the KPI line and the online chart.
        if (vm.rangeState().mode() == RangeMode.ALL) {
            parts.add(summaryBlock(op.operatorSummary()));
            parts.add(changeBlock(op));
        }
        ChartWidget online = AsmChartModelFactory.playersOnlineChart("ov_online", vm.filteredOnlineSeries());
        parts.add(ChartCardNode.of(
                "asm.online.window",
                Component.translatable("gui.advanced_server_metrics.plot_total_players"),
                online,
                ChartSize.MEDIUM
        ));
        // Parts are stacked in insertion order with the context's small spacing.
        return new ColumnLayout("overview", ctx.spacing().sm(), parts);
    }

    private static GuiComponent growthTab(AsmDashboardViewModel vm, ModernScreenContext ctx) {
        // The same filtered day list feeds all four charts; each chart differs only in the
        // extractor that picks a value per day.
        List<DailyPointModel> days = vm.filteredDailySeries();
        List<GuiComponent> parts = new ArrayList<>();
        parts.add(ChartCardNode.of(
                "asm.growth.avg",
                Component.translatable("gui.advanced_server_metrics.growth_avg_online"),
                AsmChartModelFactory.dailyLineChart("growth_avg", days, DailyPointModel::avgOnline),
                ChartSize.MEDIUM
        ));
        parts.add(ChartCardNode.of(
                "asm.growth.peak",
                Component.translatable("gui.advanced_server_metrics.growth_peak_online"),
                AsmChartModelFactory.dailyLineChart("growth_peak", days, DailyPointModel::peakOnline),
                ChartSize.SMALL
        ));
        // New and returning players are grouped in a DashboardGridLayout built from the unwrapped
        // context, rather than being added to the column directly.
        parts.add(DashboardGridLayout.charts(
                "asm.growth.joins",
                List.of(
                        ChartCardNode.of(
                                "asm.growth.new",
                                Component.translatable("gui.advanced_server_metrics.growth_new_players"),
                                AsmChartModelFactory.dailyLineChart("growth_new", days, d -> d.newPlayers()),
                                ChartSize.SMALL
                        ),
                        ChartCardNode.of(
                                "asm.growth.returning",
                                Component.translatable("gui.advanced_server_metrics.growth_returning"),
                                AsmChartModelFactory.dailyLineChart("growth_ret", days, d -> d.returningPlayers()),
                                ChartSize.SMALL
                        )
                ),
                ctx.unwrap()
        ));
        return new ColumnLayout("growth", ctx.spacing().sm(), parts);
    }

    private static GuiComponent retentionTab(AsmDashboardViewModel vm, OperatorDashboardModel op, ModernScreenContext ctx) {
        // Retention mixes sources: the range line and the rates chart use view-model values, while
        // the D1, D3 and D7 percentages and the cohort table come straight from the operator
        // payload.
        ReturnMetricsModel rm = vm.resolveReturnMetrics();
        var rangeK = vm.rangeKpis();
        List<GuiComponent> parts = new ArrayList<>();
        parts.add(notice("ret_range", Component.translatable(
                "gui.advanced_server_metrics.retention_range_activity",
                rangeK.newPlayers7d(),
                rangeK.returningPlayers7d()
        )));
        parts.add(notice("ret_kpi", Component.translatable(
                "gui.advanced_server_metrics.retention_kpi",
                AsmMetricFormatter.formatPercentOrDash(op.kpis().d1RatePct(), 1),
                AsmMetricFormatter.formatPercentOrDash(op.kpis().d3RatePct(), 1),
                AsmMetricFormatter.formatPercentOrDash(op.kpis().d7RatePct(), 1)
        )));
        parts.add(ChartCardNode.of(
                "asm.ret.rates",
                Component.translatable("gui.advanced_server_metrics.plot_return_rate"),
                AsmChartModelFactory.returnRatesChart("ret_chart", rm),
                ChartSize.MEDIUM
        ));
        parts.add(cohortTable(op.cohortTable()));
        // The activation note is added only when at least one short session was counted, so a zero
        // total never yields a line like 0 of 0.
        if (op.activation().shortSessionTotal() > 0) {
            parts.add(notice("activation", Component.translatable(
                    "gui.advanced_server_metrics.activation_note",
                    op.activation().thresholdMinutes(),
                    op.activation().shortSessionNoReturn(),
                    op.activation().shortSessionTotal()
            )));
        }
        return new ColumnLayout("retention", ctx.spacing().sm(), parts);
    }

    private static GuiComponent engagementTab(AsmDashboardViewModel vm, OperatorDashboardModel op, ModernScreenContext ctx) {
        // The three histogram cards are always added; only the core trend chart is skipped when
        // the filtered day list is empty.
        List<DailyPointModel> days = vm.filteredDailySeries();
        List<GuiComponent> parts = new ArrayList<>();
        parts.add(binCard("playtime", Component.translatable("gui.advanced_server_metrics.eng_playtime_bins"), op.playtimeBins()));
        parts.add(binCard("sessions", Component.translatable("gui.advanced_server_metrics.eng_session_bins"), op.sessionLengthBins()));
        parts.add(binCard("frequency", Component.translatable("gui.advanced_server_metrics.eng_frequency_bins"), op.frequencyBins()));
        if (!days.isEmpty()) {
            parts.add(ChartCardNode.of(
                    "asm.core.trend",
                    Component.translatable("gui.advanced_server_metrics.eng_core_trend"),
                    AsmChartModelFactory.dailyLineChart("core25", days, DailyPointModel::core25h),
                    ChartSize.SMALL
            ));
        }
        return new ColumnLayout("engagement", ctx.spacing().sm(), parts);
    }

    private static GuiComponent alertsTab(OperatorDashboardModel op, ModernScreenContext ctx) {
        List<GuiComponent> parts = new ArrayList<>();
        List<AlertModel> alerts = op.alerts();
        // An empty alert list yields a single none notice; in either case the churn block is
        // appended last.
        if (alerts.isEmpty()) {
            parts.add(notice("no_alerts", Component.translatable("gui.advanced_server_metrics.alerts_none")));
        } else {
            for (int i = 0; i < alerts.size(); i++) {
                AlertModel a = alerts.get(i);
                // Severity "positive" maps to green and "negative" to red; any other string, such
                // as an unknown level, gets yellow.
                ChatFormatting fmt = switch (a.severity()) {
                    case "positive" -> ChatFormatting.GREEN;
                    case "negative" -> ChatFormatting.RED;
                    default -> ChatFormatting.YELLOW;
                };
                // Alert ids are numbered by list position, so each label gets a distinct id.
                parts.add(notice("alert_" + i, Component.literal(a.message()).withStyle(fmt)));
            }
        }
        parts.add(churnBlock(op));
        return new ColumnLayout("alerts", ctx.spacing().sm(), parts);
    }

    private static GuiComponent adminTab(AsmDashboardViewModel vm, OperatorDashboardModel op, ModernScreenContext ctx) {
        // A missing tier is treated as MODERATOR, and only the exact string ADMIN passes the
        // check, so null, lowercase or other tiers all see the restricted notice.
        String tier = vm.payload().viewerTier() == null ? "MODERATOR" : vm.payload().viewerTier();
        List<GuiComponent> parts = new ArrayList<>();
        if (!"ADMIN".equals(tier)) {
            parts.add(notice("admin_denied", Component.translatable("gui.advanced_server_metrics.admin_restricted")));
            return new ColumnLayout("admin", ctx.spacing().sm(), parts);
        }
        // The yes or no word is resolved to a string before being passed as a format argument.
        parts.add(notice("privacy", Component.translatable(
                "gui.advanced_server_metrics.admin_privacy",
                op.privacyMode() ? Component.translatable("gui.advanced_server_metrics.yes").getString()
                        : Component.translatable("gui.advanced_server_metrics.no").getString()
        )));
        parts.add(notice("retention_cfg", Component.translatable(
                "gui.advanced_server_metrics.admin_retention",
                op.thresholds().rawEventRetentionDays(),
                op.thresholds().churnRiskInactiveDays()
        )));
        parts.add(notice("export", Component.translatable("gui.advanced_server_metrics.admin_export_hint")));
        // A null generation time is shown as a question mark.
        parts.add(notice("snapshot", Component.translatable(
                "gui.advanced_server_metrics.hint_v3",
                vm.payload().generatedAt() == null ? "?" : vm.payload().generatedAt()
        )));
        return new ColumnLayout("admin", ctx.spacing().sm(), parts);
    }

    /**
     * Picks one of three KPI layouts by mode, all formatted with Locale.ROOT, so a value like 12.5
     * always prints as 12.5 and never with a comma.
     */
    private static GuiComponent kpiRow(KpiModel k, RangeMode mode) {
        final String line;
        // DAY mode prints DAU as a whole number by casting, which truncates: 3.9 becomes 3.
        if (mode == RangeMode.DAY) {
            line = String.format(
                    Locale.ROOT,
                    "Range: avg %.1f · peak %d · new %d · returning %d · DAU %d · live online %d",
                    k.avgOnline7d(),
                    k.peakOnline24h(),
                    k.newPlayers7d(),
                    k.returningPlayers7d(),
                    (int) k.dau7dAvg(),
                    k.currentOnline()
            );
        } else if (mode == RangeMode.WEEK || mode == RangeMode.MONTH) {
            // WEEK and MONTH keep DAU with one decimal, for example 3.94 prints as 3.9.
            line = String.format(
                    Locale.ROOT,
                    "Range: avg %.1f · peak %d · new %d · returning %d · DAU avg %.1f · live online %d",
                    k.avgOnline7d(),
                    k.peakOnline24h(),
                    k.newPlayers7d(),
                    k.returningPlayers7d(),
                    k.dau7dAvg(),
                    k.currentOnline()
            );
        } else {
            // ALL mode, and a null mode, lead with the live online count and label each figure by
            // its fixed 24h or 7d span.
            line = String.format(
                    Locale.ROOT,
                    "Online %d · 24h peak %d · 7d avg %.1f · 7d new %d · 7d returning %d · DAU avg %.1f",
                    k.currentOnline(),
                    k.peakOnline24h(),
                    k.avgOnline7d(),
                    k.newPlayers7d(),
                    k.returningPlayers7d(),
                    k.dau7dAvg()
            );
        }
        return notice(
                "kpi_row",
                Component.literal(line).withStyle(ChatFormatting.WHITE)
        );
    }

    private static GuiComponent summaryBlock(List<String> lines) {
        List<GuiComponent> rows = new ArrayList<>();
        rows.add(notice(
                "sum_head",
                Component.translatable("gui.advanced_server_metrics.operator_summary")
                        .withStyle(ChatFormatting.GOLD)
        ));
        // An empty list shows a placeholder line under the heading instead of no rows.
        if (lines.isEmpty()) {
            rows.add(notice("sum_empty", Component.translatable("gui.advanced_server_metrics.operator_summary_empty")));
        } else {
            for (int i = 0; i < lines.size(); i++) {
                rows.add(notice("sum_" + i, Component.literal("• " + lines.get(i))));
            }
        }
        // Rows use a fixed spacing of 2 rather than the context spacing.
        return new ColumnLayout("summary", 2, rows);
    }

    private static GuiComponent changeBlock(OperatorDashboardModel op) {
        DeltaModel d = op.deltas();
        // %+.1f always prints a sign, so 2.0 shows as +2.0 and -1.5 as -1.5; %% emits a literal
        // percent sign, and the D1 change is given in percentage points.
        String text = String.format(
                Locale.ROOT,
                "Δ avg online %+.1f%% · Δ new joins %+.1f%% · Δ D1 %+.1f pp · Δ core25h %+.1f%%",
                d.avgOnlinePct(),
                d.newPlayersPct(),
                d.d1RetentionPp(),
                d.corePlayer25hPct()
        );
        return notice("changes", Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    private static GuiComponent churnBlock(OperatorDashboardModel op) {
        var c = op.churnRisk();
        return notice("churn", Component.translatable(
                "gui.advanced_server_metrics.churn_summary",
                c.recentAbsent(),
                c.oneAndDone(),
                c.d1OnlyReturn()
        ));
    }

    private static GuiComponent cohortTable(List<CohortRowModel> rows) {
        // With no cohort rows the table collapses to a single empty-state notice.
        if (rows.isEmpty()) {
            return notice("no_cohort", Component.translatable("gui.advanced_server_metrics.cohort_empty"));
        }
        StringBuilder sb = new StringBuilder(
                Component.translatable("gui.advanced_server_metrics.cohort_header").getString()
        ).append('\n');
        // Only up to the last eight rows are shown: with 12 rows, shown is 8 and the loop runs
        // from index 4 to 11; with 5 rows it runs from 0 to 4.
        int shown = Math.min(8, rows.size());
        for (int i = rows.size() - shown; i < rows.size(); i++) {
            CohortRowModel r = rows.get(i);
            // Each row reads dRates()[0] as D1 and dRates()[6] as D7, so every row's array must
            // hold at least seven entries or this throws ArrayIndexOutOfBoundsException.
            sb.append(String.format(
                    Locale.ROOT,
                    "%s  n=%d  D1=%.0f%%  D7=%.0f%%%n",
                    r.joinWeek(),
                    r.cohortSize(),
                    r.dRates()[0],
                    r.dRates()[6]
            ));
        }
        // trim drops the line separator that %n appended after the final row.
        return notice("cohort_tbl", Component.literal(sb.toString().trim()));
    }

    private static ChartCardNode binCard(String id, Component title, BinHistogramModel bins) {
        // The card id gets the asm.bin. prefix and the chart id a _chart suffix, so playtime
        // becomes asm.bin.playtime and playtime_chart.
        ChartWidget chart = AsmChartModelFactory.binHistogramChart(id + "_chart", bins, 1);
        return ChartCardNode.of("asm.bin." + id, title, chart, ChartSize.SMALL);
    }

    /**
     * Same padded, growing label layout as the need-v5 notice in compose, used when the payload
     * fails the first version check.
     */
    private static GuiComponent outdatedNotice() {
        return new PaddingContainer(
                "outdated",
                new LabelNode(
                        "rollup_outdated",
                        Component.translatable("gui.advanced_server_metrics.rollup_outdated"),
                        true,
                        false
                )
        ).withConstraints(LayoutConstraints.builder().padding(12).grow(1f).build());
    }

    /**
     * Most text rows in this class go through this one LabelNode form, so changing its flags
     * changes all of them at once.
     */
    private static GuiComponent notice(String id, Component text) {
        return new LabelNode(id, text, true, false);
    }

    /**
     * Resolves the key to a String immediately because the tab bar constructor takes a String
     * array rather than components.
     */
    private static String tr(String suffix) {
        return Component.translatable("gui.advanced_server_metrics." + suffix).getString();
    }
}
