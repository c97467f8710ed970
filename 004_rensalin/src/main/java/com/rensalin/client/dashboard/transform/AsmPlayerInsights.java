/*
 * Builds the drill-down details for one player: snapshot derives rank, player count, share of
 * server time and average session length from the usage and engagement models, and expandedPanel
 * turns those into a column of labels followed by optional dimension charts. The engagement lookup
 * falls back to the EMPTY model, which statLines uses to decide whether to add the session and
 * chat lines. The helpers are pure and hold no state, so the panel is rebuilt from the models on
 * each call.
 */
package com.rensalin.client.dashboard.transform;

import com.rensalin.client.dashboard.AsmDashboardModels;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api.ModernScreenContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart.ChartSize;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Derived player analytics for the drill-down player panel. */
public final class AsmPlayerInsights {
    private AsmPlayerInsights() {
    }

    /**
     * Rank is one-based, the share is a percentage from 0 to 100, and the average session is whole
     * seconds.
     */
    public record Snapshot(int rank, int playerCount, double shareOfServerPct, long avgSessionSeconds) {
    }

    public static Snapshot snapshot(
            AsmDashboardModels.PlayerUsageModel player,
            AsmDashboardModels.DimensionUsageModel usage,
            Map<String, AsmDashboardModels.PlayerEngagementModel> engagementByUuid,
            int rankIndex) {
        int count = usage.players().size();
        long global = usage.globalTotalSeconds();
        // A zero or negative server total gives a 0% share instead of dividing by zero; for
        // example, 3600 player seconds out of 14400 gives 25.0.
        double share = global <= 0L ? 0.0 : 100.0 * player.totalSeconds() / global;
        AsmDashboardModels.PlayerEngagementModel eng = engagementByUuid.getOrDefault(
                player.uuid(),
                AsmDashboardModels.PlayerEngagementModel.EMPTY);
        // Integer division truncates, so 7000 seconds over 3 sessions gives 2333, and no recorded
        // session starts gives 0.
        long avgSession = eng.sessionStarts() <= 0 ? 0L : eng.playtimeSeconds() / eng.sessionStarts();
        // rankIndex is taken as zero-based, so index 0 becomes rank 1.
        return new Snapshot(rankIndex + 1, count, share, avgSession);
    }

    public static GuiComponent expandedPanel(
            ModernScreenContext ctx,
            AsmDashboardModels.PlayerUsageModel player,
            AsmDashboardModels.DimensionUsageModel usage,
            Map<String, AsmDashboardModels.PlayerEngagementModel> engagementByUuid,
            int rankIndex) {
        Snapshot snap = snapshot(player, usage, engagementByUuid, rankIndex);
        // The same lookup snapshot does is repeated here because statLines needs the model itself,
        // not just the derived average.
        AsmDashboardModels.PlayerEngagementModel eng = engagementByUuid.getOrDefault(
                player.uuid(),
                AsmDashboardModels.PlayerEngagementModel.EMPTY);

        List<GuiComponent> lines = new ArrayList<>();
        for (Component line : statLines(player, snap, eng)) {
            // Label ids come from the list size before each add, so the stat labels get ids
            // stat_0, stat_1 and so on in display order.
            lines.add(new LabelNode("stat_" + lines.size(), line, true, false));
        }

        // Charts go after all stat lines and are left out entirely when the player has no
        // dimension data.
        GuiComponent charts = dimensionMixCharts(ctx, player);
        if (charts != null) {
            lines.add(charts);
        }

        // The column id includes the player uuid, so panels for different players get distinct
        // ids, and a grow of 0 keeps the panel at its content size.
        return new ColumnLayout("player_detail_" + player.uuid(), ctx.spacing().xs(), lines)
                .withConstraints(LayoutConstraints.builder().grow(0.0f).build());
    }

    private static GuiComponent dimensionMixCharts(ModernScreenContext ctx, AsmDashboardModels.PlayerUsageModel player) {
        // Returning null here is the signal expandedPanel checks to skip the chart row.
        if (player.dimensions().isEmpty()) {
            return null;
        }
        String uuid = player.uuid();
        return AsmChartPairLayout.barAndPie(
                "player_dim_charts_" + uuid,
                ctx.spacing().sm(),
                Component.translatable("gui.advanced_server_metrics.player_dim_bars"),
                AsmChartModelFactory.playerDimBars("bar_" + uuid, player),
                Component.translatable("gui.advanced_server_metrics.player_dim_mix"),
                AsmChartModelFactory.playerDimPie("pie_" + uuid, player),
                ChartSize.SMALL);
    }

    private static List<Component> statLines(
            AsmDashboardModels.PlayerUsageModel player,
            Snapshot snap,
            AsmDashboardModels.PlayerEngagementModel eng) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable(
                "gui.advanced_server_metrics.player_stat_playtime",
                AsmMetricFormatter.formatDurationSeconds(player.totalSeconds()),
                formatPct(snap.shareOfServerPct())));
        out.add(Component.translatable(
                "gui.advanced_server_metrics.player_stat_rank",
                snap.rank(),
                snap.playerCount()));

        // This is an identity check against the EMPTY instance, so the session, average and chat
        // lines appear only when a real engagement entry was found, even if its counts are zero.
        if (eng != AsmDashboardModels.PlayerEngagementModel.EMPTY) {
            out.add(Component.translatable(
                    "gui.advanced_server_metrics.player_stat_sessions",
                    eng.sessionStarts(),
                    eng.endedSessions()));
            // A zero average, from no session starts or playtime under one session, is left out
            // instead of shown as a zero duration.
            if (snap.avgSessionSeconds() > 0L) {
                out.add(Component.translatable(
                        "gui.advanced_server_metrics.player_stat_avg_session",
                        AsmMetricFormatter.formatDurationSeconds(snap.avgSessionSeconds())));
            }
            out.add(Component.translatable(
                    "gui.advanced_server_metrics.player_stat_chat",
                    eng.chatMessages()));
        }
        return out;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the client locale is.
     */
    private static String formatPct(double pct) {
        if (pct <= 0.0) {
            return "0%";
        }
        // Values within 0.05 of a whole number print with no decimals, so 24.96 shows as "25%",
        // while 33.33 shows as "33.3%".
        if (Math.abs(pct - Math.rint(pct)) < 0.05) {
            return String.format(Locale.ROOT, "%.0f%%", pct);
        }
        return String.format(Locale.ROOT, "%.1f%%", pct);
    }
}
