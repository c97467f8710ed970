/*
 * Produces short plain-English summary lines for operators from the same inputs the alert
 * calculator uses, but with its own looser thresholds. Lines are added in a fixed order: average
 * online, then new joins or retention, then activation, then the core-player change, then a
 * returning-players note. The result is a subList view capped at five lines.
 */
package com.rensalin.analytics;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class OperatorSummaryBuilder {
    private OperatorSummaryBuilder() {}

    public static List<String> build(
        OperatorDashboardBuilder.PeriodMetrics current,
        OperatorDashboardBuilder.PeriodMetrics previous,
        JsonObject deltas,
        Map<String, OperatorDashboardBuilder.PlayerRollup> players,
        AnalyticsThresholds thresholds
    ) {
        List<String> lines = new ArrayList<>();

        double avgPct = deltas.get("avgOnlinePct").getAsDouble();
        // Below a 1% change, the line reports the current average instead of a direction, so this
        // first line is always present.
        if (Math.abs(avgPct) >= 1.0) {
            lines.add(avgPct > 0
                ? String.format("Average online is up %.1f%% vs previous %d days.", avgPct, thresholds.rollingAverageDays())
                : String.format("Average online is down %.1f%% vs previous %d days.", Math.abs(avgPct), thresholds.rollingAverageDays()));
        } else {
            lines.add(String.format("Average online is stable around %.1f players (%d-day window).",
                current.avgOnline(), thresholds.rollingAverageDays()));
        }

        double newPct = deltas.get("newPlayersPct").getAsDouble();
        double d1pp = deltas.get("d1RetentionPp").getAsDouble();
        // Retention is reported only when joins moved less than 5%; a join change of 5% or more
        // takes this slot instead.
        if (Math.abs(newPct) < 5.0 && Math.abs(d1pp) >= 1.0) {
            lines.add(String.format("New joins are flat, but D1 retention %s by %.1f percentage points.",
                d1pp > 0 ? "improved" : "declined", Math.abs(d1pp)));
        } else if (Math.abs(newPct) >= 5.0) {
            lines.add(newPct > 0
                ? String.format("New joins are up %.1f%% vs previous period.", newPct)
                : String.format("New joins are down %.1f%% vs previous period.", Math.abs(newPct)));
        }

        long activationSec = thresholds.activationSessionMinutes() * 60L;
        int shortNoReturn = 0;
        int shortTotal = 0;
        for (OperatorDashboardBuilder.PlayerRollup p : players.values()) {
            if (p.firstSessionSec() <= 0 || p.firstSessionSec() >= activationSec) continue;
            shortTotal++;
            if (!p.returnedD1()) shortNoReturn++;
        }
        // Looser than the alert check: three short sessions and 40% suffice, so 2 of 5 not
        // returning already adds the line.
        if (shortTotal >= 3 && shortNoReturn * 100 / shortTotal >= 40) {
            lines.add(String.format("Most new players leave before %d minutes.", thresholds.activationSessionMinutes()));
        }

        int prevCore = previous.core25h();
        int curCore = current.core25h();
        if (curCore != prevCore) {
            // Labelled with the second core-hour tier, while the counts come from the core25h
            // fields.
            lines.add(String.format("Core-player count (%d+ hours) changed from %d to %d this period.",
                thresholds.coreHours(1), prevCore, curCore));
        }

        // Added only while fewer than four lines exist and returning players exceed a nonzero
        // new-player count.
        if (lines.size() < 4 && current.returningPlayers() > current.newPlayers() && current.newPlayers() > 0) {
            lines.add("Returning players outnumber new joins — retention is carrying growth.");
        }

        return lines.subList(0, Math.min(5, lines.size()));
    }
}
