package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile;

/**
 * Per-frame counters of the GUI framework, shown on the layout inspector's summary line. Counters
 * named "last" hold the previous finished frame; the others run until the next beginFrame.
 */
public final class FrameworkProfiler {

    private static int layoutInvalidations;
    private static int layoutPasses;
    private static int structureRebuilds;
    private static int overlayEvents;
    private static int chartCacheHits;
    private static int tableRowsDrawn;
    private static int tableRowsTotal;

    private static int lastNodes;
    private static long lastLayoutNanos;
    private static int lastInvalidations;
    private static int lastLayoutPasses;
    private static int lastRebuilds;
    private static int lastOverlayEvents;
    private static int lastChartCacheHits;
    private static int lastRowsDrawn;
    private static int lastRowsTotal;

    private FrameworkProfiler() {
    }

    public static void beginFrame() {
        layoutInvalidations = 0;
        layoutPasses = 0;
        structureRebuilds = 0;
        overlayEvents = 0;
        chartCacheHits = 0;
        tableRowsDrawn = 0;
        tableRowsTotal = 0;
    }

    /** Closes the frame with its node count and the time spent in layout (0 when skipped). */
    public static void endFrame(int nodes, long layoutNanos) {
        lastNodes = nodes;
        lastLayoutNanos = layoutNanos;
        lastInvalidations = layoutInvalidations;
        lastLayoutPasses = layoutPasses;
        lastRebuilds = structureRebuilds;
        lastOverlayEvents = overlayEvents;
        lastChartCacheHits = chartCacheHits;
        lastRowsDrawn = tableRowsDrawn;
        lastRowsTotal = tableRowsTotal;
    }

    public static void recordLayoutInvalidation(String componentId) {
        layoutInvalidations++;
    }

    public static void recordLayoutPass() {
        layoutPasses++;
    }

    public static void recordStructureRebuild() {
        structureRebuilds++;
    }

    public static void recordOverlayEvent() {
        overlayEvents++;
    }

    public static void recordChartCacheHit() {
        chartCacheHits++;
    }

    /** A virtual table drew rowsDrawn of its totalRows rows. */
    public static void recordTableRender(int rowsDrawn, int totalRows) {
        tableRowsDrawn += rowsDrawn;
        tableRowsTotal += totalRows;
    }

    public static String summaryLine() {
        return "Frame: nodes " + lastNodes
                + " · layout " + String.format("%.2f", lastLayoutNanos / 1_000_000.0) + "ms"
                + " · passes " + lastLayoutPasses
                + " · invalidations " + lastInvalidations
                + " · rebuilds " + lastRebuilds
                + " · overlay " + lastOverlayEvents
                + " · chart cache " + lastChartCacheHits
                + " · rows " + lastRowsDrawn + "/" + lastRowsTotal;
    }
}
