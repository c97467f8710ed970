/*
 * Holds the dashboard's UI state: the parsed payload, the selected time range, the range resolved
 * from the two, the main tab index and which dimension-tree rows are expanded. Each mutator
 * changes state and then calls markDirty, which reaches the onDirty callback given to the
 * constructor. Range changes go through recomputeRange so that resolvedRange is rebuilt before the
 * UI is flagged. The filtered getters recompute from rangeState on every call and do not cache.
 */
package com.rensalin.client.dashboard;

import com.rensalin.client.dashboard.AsmDashboardModels.ChartSeriesModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DailyPointModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DashboardPayloadModel;
import com.rensalin.client.dashboard.AsmDashboardModels.DashboardWindowModel;
import com.rensalin.client.dashboard.AsmDashboardModels.KpiModel;
import com.rensalin.client.dashboard.AsmDashboardModels.OperatorDashboardModel;
import com.rensalin.client.dashboard.AsmDashboardModels.ReturnMetricsModel;
import com.rensalin.client.dashboard.transform.AsmChartRangeFilter;
import com.rensalin.client.dashboard.transform.AsmOperatorRangeFilter;
import com.rensalin.client.dashboard.transform.AsmPayloadParser;
import com.rensalin.client.dashboard.transform.AsmRangeResolver;
import com.rensalin.client.dashboard.transform.AsmRangeResolver.ResolvedRange;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.ViewModel;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AsmDashboardViewModel extends ViewModel
{
    private final DashboardPayloadModel payload;
    private final AnalyticsRangeState rangeState;
    private ResolvedRange resolvedRange;
    private int mainTab;
    private final Set<String> dimTreeExpanded = new HashSet<>();

    /**
     * Order matters here. Bounds must come from the payload before the range is aligned to DAY at
     * dataMax, and recomputeRange must run last so resolvedRange is non-null before currentWindow
     * or resolveReturnMetrics read it.
     */
    public AsmDashboardViewModel(JsonObject raw, Runnable onDirty)
    {
        super(onDirty);
        this.rangeState = new AnalyticsRangeState();
        this.payload = AsmPayloadParser.parse(raw);
        AsmRangeResolver.initializeBounds(rangeState, payload);
        AsmRangeResolver.alignRangeToMode(rangeState, RangeMode.DAY, rangeState.dataMax());
        recomputeRange();
    }

    public DashboardPayloadModel payload()
    {
        return payload;
    }

    public AnalyticsRangeState rangeState()
    {
        return rangeState;
    }

    public ResolvedRange resolvedRange()
    {
        return resolvedRange;
    }

    public boolean isV3Plus()
    {
        return payload.v3Plus();
    }

    public boolean isV4Plus()
    {
        return payload.v4Plus();
    }

    /**
     * Requires both the flag and an operator section, so a true result guarantees
     * payload.operator() is non-null.
     */
    public boolean isV5Plus()
    {
        return payload.v5Plus() && payload.operator() != null;
    }

    public int mainTab()
    {
        return mainTab;
    }

    /**
     * Returns the live mutable set; changing it directly skips markDirty, unlike
     * toggleDimExpanded.
     */
    public Set<String> dimTreeExpanded()
    {
        return dimTreeExpanded;
    }

    public DashboardWindowModel currentWindow()
    {
        return resolvedRange.window();
    }

    /**
     * Returns an empty list when the payload has no operator section; otherwise the series is
     * clipped to rangeStart through rangeEnd in the range state's zone.
     */
    public List<DailyPointModel> filteredDailySeries()
    {
        OperatorDashboardModel op = payload.operator();
        if(op == null)
        {
            return List.of();
        }
        return AsmOperatorRangeFilter.filterDailySeries(op.dailySeries(), rangeState.rangeStart(), rangeState.rangeEnd(), rangeState.zone());
    }

    public KpiModel rangeKpis()
    {
        // Calls filteredDailySeries itself, so the daily series is filtered afresh on each call.
        return AsmOperatorRangeFilter.kpisForRange(payload.operator(), rangeState, filteredDailySeries());
    }

    /**
     * Returns null when there is no window or no online chart. ALL mode returns the unfiltered
     * series, and every other mode clips it to the current instant range.
     */
    public ChartSeriesModel filteredOnlineSeries()
    {
        DashboardWindowModel win = currentWindow();
        if(win == null || win.playersOnline() == null)
        {
            return null;
        }
        if(rangeState.mode() == RangeMode.ALL)
        {
            return win.playersOnline();
        }
        return AsmChartRangeFilter.filterByInstantRange(win.playersOnline(), rangeState.rangeStart(), rangeState.rangeEnd());
    }

    public ReturnMetricsModel resolveReturnMetrics()
    {
        return AsmRangeResolver.resolveReturnMetrics(resolvedRange);
    }

    /**
     * After aligning to the new mode, WEEK snaps to weekly slice 0 when slices exist, so the week
     * matches a precomputed slice rather than only the aligned bounds.
     */
    public void setRangeMode(RangeMode mode)
    {
        AsmRangeResolver.alignRangeToMode(rangeState, mode, rangeState.dataMax());
        if(mode == RangeMode.WEEK && !payload.weeklySlices().isEmpty())
        {
            AsmRangeResolver.applyWeekSliceAt(rangeState, payload, 0);
        }
        recomputeRange();
    }

    public void stepPrevious()
    {
        // Steps the range state, then recomputes so resolvedRange follows the new bounds.
        AsmRangeResolver.stepPrevious(rangeState, payload);
        recomputeRange();
    }

    public void stepNext()
    {
        AsmRangeResolver.stepNext(rangeState, payload);
        recomputeRange();
    }

    public void setMainTab(int mainTab)
    {
        // No bounds check is applied to the tab index.
        this.mainTab = mainTab;
        this.markDirty();
    }

    public void toggleDimExpanded(String playerKey)
    {
        if(dimTreeExpanded.contains(playerKey))
        {
            dimTreeExpanded.remove(playerKey);
        }
        else
        {
            dimTreeExpanded.add(playerKey);
        }
        // Marks dirty in both branches, so each toggle triggers a rebuild.
        this.markDirty();
    }

    /**
     * Every range change funnels through here, which keeps resolvedRange in step with rangeState
     * before the dirty callback runs.
     */
    private void recomputeRange()
    {
        resolvedRange = AsmRangeResolver.resolve(rangeState, payload);
        markDirty();
    }
}
