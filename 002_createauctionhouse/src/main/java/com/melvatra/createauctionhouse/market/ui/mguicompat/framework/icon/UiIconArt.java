/*
 * Holds the drawing recipe for each UiIcon as a private method that issues calls on the
 * LineIconPainter passed in from UiIcon.paint. The single package-private paint method dispatches
 * on the constant. Each recipe only places primitives (outline rectangles, horizontal and vertical
 * lines, free lines, circles, arcs and single points) with fixed integer arguments that all lie
 * between 2 and 14. Position, size, color and weight are left to the painter.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon;

final class UiIconArt {
    private UiIconArt() {
    }

    static void paint(UiIcon icon, LineIconPainter p) {
        // This is a switch statement, not an expression, so a UiIcon constant added without a case
        // here still compiles and paints nothing.
        switch (icon) {
            case CHART_LINE -> chartLine(p);
            case CHART_BAR -> chartBar(p);
            case CHART_PIE -> chartPie(p);
            case GAUGE -> gauge(p);
            case METRIC_CARD -> metricCard(p);
            case THROUGHPUT -> throughput(p);
            case TREND_UP -> trendUp(p);
            case TREND_DOWN -> trendDown(p);
            case CLOCK -> clock(p);
            case CALENDAR -> calendar(p);
            case FILTER -> filter(p);
            case SEARCH -> search(p);
            case SETTINGS -> settings(p);
            case ALERT -> alert(p);
            case INFO -> info(p);
            case SERVER -> server(p);
            case NETWORK -> network(p);
            case DATABASE -> database(p);
            case POWER -> power(p);
            case TEMPERATURE -> temperature(p);
            case PERCENT -> percent(p);
            case TARGET -> target(p);
            case ACTIVITY -> activity(p);
            case LATENCY -> latency(p);
            case LAYERS -> layers(p);
            case CPU -> cpu(p);
            case MEMORY -> memory(p);
            case DISK -> disk(p);
            case SIGNAL -> signal(p);
            case SECURITY -> security(p);
            case SYNC -> sync(p);
            case BALANCE -> balance(p);
        }
    }

    private static void chartLine(LineIconPainter p) {
        // The three line calls chain end to start, (3,12) to (6,8) to (9,9) to (13,4), forming one
        // polyline inside the frame.
        p.rectOutline(2, 2, 12, 12);
        p.line(3, 12, 6, 8);
        p.line(6, 8, 9, 9);
        p.line(9, 9, 13, 4);
    }

    private static void chartBar(LineIconPainter p) {
        // All four vLine calls end at 13, the same value as the hLine's third argument, and differ
        // only in their start, which sets each bar's length.
        p.rectOutline(2, 2, 12, 12);
        p.hLine(2, 13, 13);
        p.vLine(4, 9, 13);
        p.vLine(7, 6, 13);
        p.vLine(10, 8, 13);
        p.vLine(13, 5, 13);
    }

    private static void chartPie(LineIconPainter p) {
        p.circle(8, 8, 5);
        p.vLine(8, 3, 8);
        p.line(8, 8, 12, 10);
    }

    private static void gauge(LineIconPainter p) {
        // The needle line and the closing plot both use (8,10), the arc's centre arguments, so the
        // needle starts at the pivot.
        p.arcTop(8, 10, 5);
        p.line(8, 10, 11, 5);
        p.plot(8, 10);
    }

    private static void metricCard(LineIconPainter p) {
        p.rectOutline(2, 3, 12, 10);
        p.hLine(4, 12, 6);
        p.hLine(4, 10, 9);
        p.hLine(4, 8, 12);
    }

    private static void throughput(LineIconPainter p) {
        // Each pair of line calls meets at (7,8) or (9,8), on the same row 8 as both hLine calls.
        p.hLine(2, 5, 8);
        p.line(5, 6, 7, 8);
        p.line(5, 10, 7, 8);
        p.hLine(11, 14, 8);
        p.line(11, 6, 9, 8);
        p.line(11, 10, 9, 8);
    }

    private static void trendUp(LineIconPainter p) {
        p.hLine(3, 13, 12);
        p.vLine(8, 3, 12);
        p.line(8, 3, 11, 6);
        p.line(8, 3, 5, 6);
    }

    private static void trendDown(LineIconPainter p) {
        // Mirror of trendUp: the hLine moves from row 12 to row 4, and the two head lines meet at
        // (8,13) instead of (8,3).
        p.hLine(3, 13, 4);
        p.vLine(8, 4, 13);
        p.line(8, 13, 11, 10);
        p.line(8, 13, 5, 10);
    }

    private static void clock(LineIconPainter p) {
        p.circle(8, 8, 5);
        p.vLine(8, 4, 8);
        p.hLine(8, 11, 8);
    }

    private static void calendar(LineIconPainter p) {
        p.rectOutline(3, 4, 10, 10);
        p.hLine(3, 12, 7);
        p.vLine(6, 2, 4);
        p.vLine(10, 2, 4);
        p.vLine(5, 10, 12);
        p.vLine(8, 10, 12);
        p.vLine(11, 10, 12);
    }

    private static void filter(LineIconPainter p) {
        p.hLine(3, 13, 3);
        p.line(5, 3, 8, 8);
        p.vLine(8, 8, 13);
        p.line(11, 3, 8, 8);
    }

    private static void search(LineIconPainter p) {
        p.circle(6, 6, 3);
        p.line(9, 9, 14, 14);
    }

    private static void settings(LineIconPainter p) {
        p.circle(8, 8, 2);
        // Each row supplies the four line arguments in order, and the eight rows place short
        // spokes around the centre circle.
        int[][] spokes = {{8, 2, 8, 4}, {11, 4, 12, 6}, {12, 8, 10, 8}, {11, 12, 12, 10},
                {8, 14, 8, 12}, {5, 12, 4, 10}, {4, 8, 6, 8}, {5, 4, 4, 6}};
        for (int[] s : spokes) {
            p.line(s[0], s[1], s[2], s[3]);
        }
    }

    private static void alert(LineIconPainter p) {
        // The three line calls close a triangle through (8,2), (13,13) and (3,13); inside it the
        // vLine stops at 10 and the plot sits at 12, leaving a gap between them.
        p.line(8, 2, 13, 13);
        p.line(13, 13, 3, 13);
        p.line(3, 13, 8, 2);
        p.vLine(8, 7, 10);
        p.plot(8, 12);
    }

    private static void info(LineIconPainter p) {
        p.circle(8, 8, 5);
        p.plot(8, 5);
        p.vLine(8, 7, 12);
    }

    private static void server(LineIconPainter p) {
        p.rectOutline(3, 2, 10, 5);
        p.rectOutline(3, 9, 10, 5);
        p.hLine(5, 11, 4);
        p.hLine(5, 11, 11);
        p.plot(5, 4);
        p.plot(5, 11);
    }

    private static void network(LineIconPainter p) {
        // Nodes are plotted at (8,3), (3,13) and (13,13), while the connecting line and hLine
        // calls stop one step short of each node.
        p.plot(8, 3);
        p.plot(3, 13);
        p.plot(13, 13);
        p.line(8, 4, 4, 12);
        p.line(8, 4, 12, 12);
        p.hLine(4, 12, 13);
    }

    private static void database(LineIconPainter p) {
        // Centre x 8 with radius 4 gives the same span, 4 to 12, that the hLine and vLine calls
        // use, so the arcs cap the body at rows 5 and 11.
        p.hLine(4, 12, 5);
        p.arcTop(8, 5, 4);
        p.vLine(4, 5, 11);
        p.vLine(12, 5, 11);
        p.hLine(4, 12, 11);
        p.arcBottom(8, 11, 4);
    }

    private static void power(LineIconPainter p) {
        p.line(9, 2, 4, 9);
        p.hLine(4, 8, 9);
        p.line(7, 14, 12, 7);
        p.hLine(8, 12, 7);
    }

    private static void temperature(LineIconPainter p) {
        p.circle(8, 5, 2);
        p.vLine(8, 7, 14);
        p.hLine(7, 9, 11);
        p.hLine(7, 9, 13);
    }

    private static void percent(LineIconPainter p) {
        p.circle(5, 5, 2);
        p.circle(11, 11, 2);
        p.line(12, 4, 4, 12);
    }

    private static void target(LineIconPainter p) {
        p.circle(8, 8, 5);
        p.circle(8, 8, 2);
        p.vLine(8, 2, 14);
        p.hLine(2, 14, 8);
    }

    private static void activity(LineIconPainter p) {
        // The zigzag's line calls chain (4,8), (6,4), (8,12), (10,6) and (12,10), between two flat
        // hLine segments on row 8.
        p.hLine(2, 4, 8);
        p.line(4, 8, 6, 4);
        p.line(6, 4, 8, 12);
        p.line(8, 12, 10, 6);
        p.line(10, 6, 12, 10);
        p.hLine(12, 14, 8);
    }

    private static void latency(LineIconPainter p) {
        p.circle(8, 9, 5);
        p.vLine(8, 5, 9);
        p.line(8, 5, 11, 3);
        p.hLine(6, 10, 2);
    }

    private static void layers(LineIconPainter p) {
        // From one outline to the next, the first argument grows by 2, the second drops by 3 and
        // the third shrinks by 2, stacking them into a stepped pile.
        p.rectOutline(2, 9, 12, 5);
        p.rectOutline(4, 6, 10, 4);
        p.rectOutline(6, 3, 8, 4);
    }

    private static void cpu(LineIconPainter p) {
        // The six hLine calls form left and right pairs at rows 6, 8 and 10, and the two vLine
        // calls sit at column 8, all just outside the outer outline.
        p.rectOutline(4, 4, 8, 8);
        p.rectOutline(6, 6, 4, 4);
        p.vLine(8, 2, 3);
        p.vLine(8, 13, 14);
        p.hLine(2, 3, 8);
        p.hLine(13, 14, 8);
        p.hLine(2, 3, 6);
        p.hLine(13, 14, 6);
        p.hLine(2, 3, 10);
        p.hLine(13, 14, 10);
    }

    private static void memory(LineIconPainter p) {
        p.rectOutline(3, 4, 10, 9);
        p.hLine(5, 11, 6);
        p.hLine(5, 11, 9);
        p.hLine(5, 11, 12);
        p.vLine(5, 6, 8);
        p.vLine(8, 6, 8);
        p.vLine(11, 6, 8);
    }

    private static void disk(LineIconPainter p) {
        p.rectOutline(3, 3, 10, 10);
        p.circle(8, 8, 2);
        p.plot(8, 8);
    }

    private static void signal(LineIconPainter p) {
        p.vLine(3, 10, 13);
        p.line(6, 10, 8, 6);
        p.line(8, 6, 10, 10);
        p.line(10, 10, 12, 4);
    }

    private static void security(LineIconPainter p) {
        // The six line calls form one closed loop, (8,2) to (12,5) to (12,9) to (8,14) to (4,9) to
        // (4,5) and back to (8,2).
        p.line(8, 2, 12, 5);
        p.line(12, 5, 12, 9);
        p.line(12, 9, 8, 14);
        p.line(8, 14, 4, 9);
        p.line(4, 9, 4, 5);
        p.line(4, 5, 8, 2);
        p.vLine(8, 7, 11);
        p.hLine(7, 9, 9);
    }

    private static void sync(LineIconPainter p) {
        // Both arcs use radius 4 but centres at x 7 and x 9. Each is followed by a two-call hook
        // at the opposite corner, (13,2..4) and (3,12..14).
        p.arcTop(7, 8, 4);
        p.line(10, 4, 13, 4);
        p.vLine(13, 2, 4);
        p.arcBottom(9, 8, 4);
        p.line(6, 12, 3, 12);
        p.vLine(3, 12, 14);
    }

    private static void balance(LineIconPainter p) {
        // The beam hLine and the two line calls meet at (8,4), the top of the first vLine. The two
        // pans share the same second argument 9, one on each side of column 8.
        p.hLine(3, 13, 4);
        p.vLine(8, 4, 6);
        p.line(5, 6, 8, 4);
        p.line(11, 6, 8, 4);
        p.hLine(5, 11, 6);
        p.rectOutline(4, 9, 3, 4);
        p.rectOutline(9, 9, 3, 4);
        p.vLine(8, 9, 13);
    }
}
