package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile;

/**
 * Counters of the GUI framework for the layout inspector's summary line. beginFrame starts a new
 * count; everything recorded after it (layout, input, drawing) counts for that frame until the next
 * beginFrame. endFrame notes the node count and the time spent in layout.
 */
public final class FrameworkProfiler {

    /**
     * Plain static fields without locking, so every call must come from the same thread.
     */
    private static int layoutInvalidations;
    private static int layoutPasses;
    private static int structureRebuilds;
    private static int overlayEvents;
    private static int chartCacheHits;
    private static int tableRowsDrawn;
    private static int tableRowsTotal;
    private static int nodes;
    private static long layoutNanos;

    private FrameworkProfiler() {
    }

    public static void beginFrame() {
        // nodes and layoutNanos are not cleared; they keep the last endFrame values until the next
        // endFrame.
        layoutInvalidations = 0;
        layoutPasses = 0;
        structureRebuilds = 0;
        overlayEvents = 0;
        chartCacheHits = 0;
        tableRowsDrawn = 0;
        tableRowsTotal = 0;
    }

    /** Node count of the tree and the time spent in layout (0 when layout was skipped). */
    public static void endFrame(int nodeCount, long layoutTimeNanos) {
        nodes = nodeCount;
        layoutNanos = layoutTimeNanos;
    }

    /**
     * Only the count is kept; componentId is not recorded.
     */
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
        // Sums over every table in the frame: 10 of 200 plus 5 of 50 shows rows 15/250.
        tableRowsDrawn += rowsDrawn;
        tableRowsTotal += totalRows;
    }

    public static String summaryLine() {
        return "Frame: nodes " + nodes
                + " · layout " + String.format("%.2f", layoutNanos / 1_000_000.0) + "ms"
                + " · passes " + layoutPasses
                + " · invalidations " + layoutInvalidations
                + " · rebuilds " + structureRebuilds
                + " · overlay " + overlayEvents
                + " · chart cache " + chartCacheHits
                + " · rows " + tableRowsDrawn + "/" + tableRowsTotal;
    }
}
