/*
 * Immutable record types for a parsed metrics dashboard payload, nested in one holder class that
 * cannot be instantiated. DashboardPayloadModel is the root: it carries the schema version and
 * flags, per-window chart data, weekly slices and an optional operator section.
 * OperatorDashboardModel groups that section's KPIs, daily series, histograms, cohorts, churn and
 * activation figures, deltas, alerts and thresholds. Window and weekly-slice models both reuse
 * ReturnMetricsModel and the day-of-week and hour-of-day average arrays. Records that hold arrays
 * keep the caller's array references, so their contents change if the caller later mutates those
 * arrays.
 */
package com.rensalin.client.dashboard;

import java.util.List;
import java.util.Map;

public final class AsmDashboardModels
{
    /**
     * Private so the class acts only as a namespace for the records.
     */
    private AsmDashboardModels()
    {
    }

    public record DashboardPayloadModel(
        int schemaVersion,
        boolean v3Plus,
        boolean v4Plus,
        boolean v5Plus,
        String parseError,
        String corpusStart,
        String generatedAt,
        String viewerTier,
        List<DashboardWindowModel> windows,
        List<WeeklyActivitySliceModel> weeklySlices,
        OperatorDashboardModel operator)
    {
        /**
         * Builds a placeholder with schema 0, all three version flags false and the error kept in
         * parseError. The lists are empty rather than null, so windows() and weeklySlices() can be
         * iterated directly, but operator() is null and the string fields are null.
         */
        public static DashboardPayloadModel outdated(String error)
        {
            return new DashboardPayloadModel(0, false, false, false, error, null, null, null, List.of(), List.of(), null);
        }
    }

    public record OperatorDashboardModel(
        KpiModel kpis,
        List<DailyPointModel> dailySeries,
        BinHistogramModel playtimeBins,
        BinHistogramModel sessionLengthBins,
        BinHistogramModel frequencyBins,
        List<CoreTrendPointModel> corePlayerTrend,
        List<CohortRowModel> cohortTable,
        ChurnRiskModel churnRisk,
        ActivationModel activation,
        DeltaModel deltas,
        List<String> operatorSummary,
        List<AlertModel> alerts,
        ThresholdsModel thresholds,
        boolean privacyMode)
    {
    }

    public record KpiModel(
        int currentOnline,
        int peakOnline24h,
        double avgOnline7d,
        int newPlayers7d,
        int returningPlayers7d,
        double dau7dAvg,
        double d1RatePct,
        double d3RatePct,
        double d7RatePct)
    {
    }

    public record DailyPointModel(
        String date,
        double avgOnline,
        int peakOnline,
        int newPlayers,
        int returningPlayers,
        int dau,
        int core10h,
        int core25h,
        int core50h)
    {
    }

    /**
     * Labels and counts are parallel but separate, and nothing here checks that their lengths
     * match.
     */
    public record BinHistogramModel(List<String> labels, int[] counts)
    {
    }

    public record CoreTrendPointModel(String weekStart, int core10h, int core25h, int core50h)
    {
    }

    /**
     * The dRates array is stored by reference, not copied.
     */
    public record CohortRowModel(String joinWeek, int cohortSize, double[] dRates)
    {
    }

    public record ChurnRiskModel(int recentAbsent, int oneAndDone, int d1OnlyReturn)
    {
    }

    public record ActivationModel(
        int shortSessionNoReturn,
        int shortSessionTotal,
        int longSessionReturned,
        int longSessionTotal,
        int thresholdMinutes)
    {
    }

    public record DeltaModel(
        double avgOnlinePct,
        double peakOnlinePct,
        double newPlayersPct,
        double d1RetentionPp,
        double corePlayer25hPct,
        double avgSessionLengthPct)
    {
    }

    public record AlertModel(String severity, String metric, String message)
    {
    }

    public record ThresholdsModel(
        List<Integer> corePlayerHours,
        int churnRiskInactiveDays,
        int activationSessionMinutes,
        int rollingAverageDays,
        int rawEventRetentionDays)
    {
    }

    public record DashboardWindowModel(
        String key,
        ChartSeriesModel playersOnline,
        double[] avgOnlineByDayOfWeek,
        double[] avgOnlineByHourOfDay,
        List<DimensionAvgModel> avgPlayersByDimension,
        ChartSeriesModel dimensionUtilization,
        DimensionUsageModel dimensionUsage,
        ReturnMetricsModel returnMetrics,
        Map<String, PlayerEngagementModel> engagementByUuid)
    {
    }

    public record PlayerEngagementModel(
        int sessionStarts,
        long playtimeSeconds,
        int endedSessions,
        int chatMessages)
    {
        /**
         * Shared all-zero instance; since the record has only primitive fields it can be reused
         * freely.
         */
        public static final PlayerEngagementModel EMPTY = new PlayerEngagementModel(0, 0L, 0, 0);
    }

    public record WeeklyActivitySliceModel(
        String label,
        String rangeStartInclusive,
        String rangeEndExclusive,
        double[] avgOnlineByDayOfWeek,
        double[] avgOnlineByHourOfDay,
        ReturnMetricsModel returnMetrics)
    {
    }

    public record ChartSeriesModel(
        double[] xs,
        double[] ys,
        String[] xLabels,
        double[][] seriesYs,
        String[] seriesNames,
        String titleKey)
    {
        /**
         * A series counts as empty when ys is null or has fewer than two points, so a single
         * sample with ys.length of 1 is empty; xs, xLabels and seriesYs are not examined.
         */
        public boolean isEmpty()
        {
            return ys == null || ys.length < 2;
        }
    }

    public record DimensionAvgModel(String dimension, double avgPlayers)
    {
    }

    public record DimensionUsageModel(long globalTotalSeconds, List<PlayerUsageModel> players)
    {
    }

    public record PlayerUsageModel(
        String uuid,
        String name,
        String primaryDimension,
        long totalSeconds,
        List<DimensionDwellModel> dimensions)
    {
    }

    public record DimensionDwellModel(String dimension, long seconds, double pctOfPlayer)
    {
    }

    public record ReturnMetricsModel(
        int cohortNewPlayers,
        String definition,
        List<ReturnDayModel> byDay)
    {
        /**
         * Zero cohort, null definition and an empty byDay list, so callers can iterate byDay
         * without a null check.
         */
        public static ReturnMetricsModel empty()
        {
            return new ReturnMetricsModel(0, null, List.of());
        }
    }

    /**
     * ratePct is stored as given and is not recomputed from returned and eligible here.
     */
    public record ReturnDayModel(int day, int eligible, int returned, double ratePct)
    {
    }
}
