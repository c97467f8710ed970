/*
 * Sizes a tooltip from the font widths of its header and rows, then tries four positions around
 * the anchor. Each position is clamped inside the panel with a 4-pixel margin and scored by how
 * far the tooltip's centre lies from the anchor; the closest one wins. The result also reports
 * whether a connector should be drawn to the anchor.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

import net.minecraft.client.gui.Font;

/**
 * Places tooltips beside hovered data points, clamped inside a panel.
 */
public final class ChartTooltipPlacement {
    private ChartTooltipPlacement() {}

    public record Placed(int x, int y, int width, int height, boolean drawConnector, int connectorEndX, int connectorEndY) {
    }

    public static Placed place(
        Font font,
        ChartTooltipModel tooltip,
        ChartDatumAnchor anchor,
        Bounds clamp,
        ChartTooltipOptions tooltipOptions,
        int pad,
        int lineH,
        int rowGap
    ) {
        // Width is the widest header, or label plus value plus 20 pixels, plus padding. Each
        // header or row adds lineH + rowGap to the height. For example, pad 4, lineH 9, rowGap 2
        // with a header and two rows gives h = 8 + 33 = 41.
        int w = pad * 2;
        int h = pad * 2;
        if (!tooltip.header().isEmpty()) {
            w = Math.max(w, font.width(tooltip.header()) + pad * 2);
            h += lineH + rowGap;
        }
        for (ChartTooltipModel.Row row : tooltip.rows()) {
            w = Math.max(w, font.width(row.label()) + font.width(row.value()) + 20 + pad * 2);
            h += lineH + rowGap;
        }

        int gap = 10;
        // The candidates are above-right, above-left, below-right and below-left, each kept 10
        // pixels clear of the anchor.
        int[][] candidates = {
            {anchor.x() + gap, anchor.y() - h - gap},
            {anchor.x() - w - gap, anchor.y() - h - gap},
            {anchor.x() + gap, anchor.y() + gap},
            {anchor.x() - w - gap, anchor.y() + gap},
        };

        int bestX = candidates[0][0];
        int bestY = candidates[0][1];
        // Strict > keeps the earlier candidate on equal scores, so above-right wins ties.
        int bestScore = Integer.MIN_VALUE;
        for (int[] c : candidates) {
            int x = clampX(c[0], w, clamp);
            int y = clampY(c[1], h, clamp);
            int score = placementScore(anchor.x(), anchor.y(), x, y, w, h);
            if (score > bestScore) {
                bestScore = score;
                bestX = x;
                bestY = y;
            }
        }
        bestX = clampX(bestX, w, clamp);
        bestY = clampY(bestY, h, clamp);

        // A connector is drawn only when enabled, in DATA_POINT mode, and when clamping has pushed
        // the box off the anchor point.
        boolean drawConnector = tooltipOptions.connector()
            && tooltipOptions.anchorMode() == ChartTooltipAnchorMode.DATA_POINT
            && !contains(bestX, bestY, w, h, anchor.x(), anchor.y());
        return new Placed(bestX, bestY, w, h, drawConnector, anchor.x(), anchor.y());
    }

    /**
     * The score is the negative squared distance from the anchor to the box centre, so a larger
     * score means a closer box.
     */
    private static int placementScore(int ax, int ay, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int dx = ax - cx;
        int dy = ay - cy;
        return -(dx * dx + dy * dy);
    }

    private static boolean contains(int x, int y, int w, int h, int px, int py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * If the panel is narrower than w + 8, the left margin wins and the tooltip spills past the
     * right edge; the same holds vertically in clampY.
     */
    private static int clampX(int x, int w, Bounds clamp) {
        return Math.max(clamp.x() + 4, Math.min(x, clamp.right() - w - 4));
    }

    private static int clampY(int y, int h, Bounds clamp) {
        return Math.max(clamp.y() + 4, Math.min(y, clamp.bottom() - h - 4));
    }
}
