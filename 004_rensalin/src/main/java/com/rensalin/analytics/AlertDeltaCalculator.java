/*
 * Turns period-over-period deltas and per-player rollups into tagged alerts for the operator
 * dashboard. Percentage deltas are checked against the configured sensitivity, while D1 retention
 * uses a fixed one-point threshold. The player map feeds the activation and concentration checks.
 * The finished list is sorted by severity string, so focus items come first.
 */
package com.rensalin.analytics;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class AlertDeltaCalculator {
    private AlertDeltaCalculator() {}

    /**
     * The deltas object must hold numeric avgOnlinePct, newPlayersPct, corePlayer25hPct and
     * d1RetentionPp entries, or the get calls fail.
     */
    public static List<AlertItem> compute(
        OperatorDashboardBuilder.PeriodMetrics current,
        OperatorDashboardBuilder.PeriodMetrics previous,
        JsonObject deltas,
        Map<String, OperatorDashboardBuilder.PlayerRollup> players,
        AnalyticsThresholds thresholds
    ) {
        List<AlertItem> alerts = new ArrayList<>();
        double sens = thresholds.alertSensitivityPct();

        // Delta-based alerts
        addPctAlert(alerts, "avgOnline7d", deltas.get("avgOnlinePct").getAsDouble(), sens,
            "Average online is up %s%% vs previous %d days.", "Average online is down %s%% vs previous %d days.",
            thresholds.rollingAverageDays());

        addPctAlert(alerts, "newPlayers", deltas.get("newPlayersPct").getAsDouble(), sens,
            "New joins increased by %s%% vs previous period.", "New joins decreased by %s%% vs previous period.",
            thresholds.rollingAverageDays());

        addPctAlert(alerts, "corePlayer25h", deltas.get("corePlayer25hPct").getAsDouble(), sens,
            "Core-player count increased by %s%%.", "Core-player count decreased by %s%%.",
            thresholds.rollingAverageDays());

        // Percentage-point change is checked against a fixed 1.0 rather than the sensitivity
        // setting, so a 0.8 pp move raises nothing.
        double d1pp = deltas.get("d1RetentionPp").getAsDouble();
        if (Math.abs(d1pp) >= 1.0) {
            String msg = d1pp > 0
                ? String.format("D1 retention improved by %.1f percentage points.", d1pp)
                : String.format("D1 retention declined by %.1f percentage points.", Math.abs(d1pp));
            alerts.add(new AlertItem(d1pp > 0 ? "positive" : "negative", "d1Retention", msg));
        }

        // Activation risk
        long activationSec = thresholds.activationSessionMinutes() * 60L;
        int shortLeave = 0;
        int shortTotal = 0;
        for (OperatorDashboardBuilder.PlayerRollup p : players.values()) {
            // Only a recorded first session shorter than the activation window counts; with 10
            // minutes that is 1 to 599 seconds.
            if (p.firstSessionSec() <= 0 || p.firstSessionSec() >= activationSec) continue;
            shortTotal++;
            if (!p.returnedD1()) shortLeave++;
        }
        // Integer percentage: 3 of 5 not returning gives 60 and fires, while 2 of 5 gives 40 and
        // does not; fewer than five short sessions never fire.
        if (shortTotal >= 5 && shortLeave * 100 / shortTotal >= 50) {
            alerts.add(new AlertItem("focus", "activation",
                String.format("Most new players leave before %d minutes (%d/%d short first sessions, no D1 return).",
                    thresholds.activationSessionMinutes(), shortLeave, shortTotal)));
        }

        // Concentration risk
        int highPlay = 0;
        for (OperatorDashboardBuilder.PlayerRollup p : players.values()) {
            if (p.totalPlaySec() >= thresholds.coreHours(2) * 3600L) highPlay++;
        }
        int total = players.size();
        // Fires when some, but fewer than a fifth, of at least ten players reach the third
        // core-hour tier: 1 of 10 gives 10 and fires, 2 of 10 gives 20 and does not.
        if (total >= 10 && highPlay > 0 && highPlay * 100 / total < 20) {
            alerts.add(new AlertItem("focus", "concentration",
                String.format("Risk: activity is concentrated in a small number of high-playtime users (%d of %d at %d+ hours).",
                    highPlay, total, thresholds.coreHours(2))));
        }

        // This absolute floor is independent of the delta check above, so two d1Retention alerts
        // can appear together.
        if (current.d1Rate() < 20.0 && current.newPlayers() >= 3) {
            alerts.add(new AlertItem("negative", "d1Retention", "D1 retention is below 20% — focus on first-session experience."));
        }

        // String order puts focus before negative before positive; List.sort is stable, so equal
        // severities keep insertion order.
        alerts.sort(Comparator.comparing(AlertItem::severity));
        return alerts;
    }

    private static void addPctAlert(
        List<AlertItem> alerts,
        String metric,
        double pct,
        double sens,
        String upFmt,
        String downFmt,
        int days
    ) {
        if (Math.abs(pct) < sens) return;
        // The percentage is pre-rounded to one decimal and passed as %s; templates without %d
        // ignore the day count.
        String msg = pct > 0
            ? String.format(upFmt, String.format("%.1f", Math.abs(pct)), days)
            : String.format(downFmt, String.format("%.1f", Math.abs(pct)), days);
        alerts.add(new AlertItem(pct > 0 ? "positive" : "negative", metric, msg));
    }
}
