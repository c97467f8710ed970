/*
 * Places one hit rectangle per legend item, flowing left to right and wrapping within the area,
 * and maps a mouse point back to that item's series index.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chart;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/** Hit regions for legend entries. */
public final class ChartLegendLayout {

    public record Hit(int seriesIndex, Bounds bounds) {
    }

    private ChartLegendLayout() {
    }

    /**
     * An item wraps when the row already holds something and the item alone would pass
     * area.right(); the trailing gap is not counted. Each new row moves down by rowH plus gap.
     * Returns an empty list for an empty area or legend.
     */
    public static List<Hit> layoutHits(GuiContext ctx, ChartLegendModel legend, Bounds area, boolean compact) {
        List<Hit> hits = new ArrayList<>();
        if (area.isEmpty() || legend.isEmpty()) {
            return hits;
        }
        Font font = ctx.font();
        int swatch = compact ? ctx.spacing(6) : ctx.spacing(8);
        int gap = compact ? ctx.spacing(4) : ctx.spacing(8);
        int rowH = Math.max(swatch, font.lineHeight);
        int x = area.x();
        int y = area.y();
        for (ChartLegendModel.Item item : legend.items()) {
            int w = swatch + ctx.spacing(4) + font.width(item.label());
            if (x > area.x() && x + w > area.right()) {
                x = area.x();
                y += rowH + gap;
            }
            hits.add(new Hit(item.seriesIndex(), new Bounds(x, y, w, rowH)));
            x += w + gap;
        }
        return hits;
    }

    /**
     * Returns the series index of the first hit containing the point, so earlier entries win if
     * rectangles overlap; returns -1 when nothing matches.
     */
    public static int hitTest(List<Hit> hits, int mx, int my) {
        for (Hit h : hits) {
            if (h.bounds().contains(mx, my)) {
                return h.seriesIndex();
            }
        }
        return -1;
    }
}
