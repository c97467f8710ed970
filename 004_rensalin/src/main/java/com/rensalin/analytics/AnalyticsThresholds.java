/*
 * Snapshot of the analytics tuning values from server config, handed to the alert and summary
 * builders so one computation sees consistent settings.
 */
package com.rensalin.analytics;

import com.rensalin.config.AsmServerConfig;

import java.util.List;

public record AnalyticsThresholds(
    List<Integer> corePlayerHours,
    int churnRiskInactiveDays,
    int activationSessionMinutes,
    int rollingAverageDays,
    double alertSensitivityPct,
    boolean privacyMode,
    int rawEventRetentionDays
) {
    public static AnalyticsThresholds fromConfig() {
        return new AnalyticsThresholds(
            List.copyOf(AsmServerConfig.CORE_PLAYER_HOURS.get()),
            AsmServerConfig.CHURN_RISK_INACTIVE_DAYS.get(),
            AsmServerConfig.ACTIVATION_SESSION_MINUTES.get(),
            AsmServerConfig.ROLLING_AVERAGE_DAYS.get(),
            AsmServerConfig.ALERT_SENSITIVITY_PCT.get(),
            AsmServerConfig.PRIVACY_MODE.get(),
            AsmServerConfig.RAW_EVENT_RETENTION_DAYS.get()
        );
    }

    /**
     * An empty list falls back to 10, 25 and 50 hours by index. An out-of-range index returns the
     * last entry, so with [5, 20], index 2 yields 20.
     */
    public int coreHours(int index) {
        if (corePlayerHours.isEmpty()) {
            return switch (index) {
                case 0 -> 10;
                case 1 -> 25;
                default -> 50;
            };
        }
        if (index < 0 || index >= corePlayerHours.size()) {
            return corePlayerHours.get(corePlayerHours.size() - 1);
        }
        return corePlayerHours.get(index);
    }
}
