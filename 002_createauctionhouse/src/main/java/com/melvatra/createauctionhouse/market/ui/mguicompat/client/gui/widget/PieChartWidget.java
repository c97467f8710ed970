/*
 * Draws a pie of the given slices with a legend column on its right, sizing both from the current
 * bounds on each render. Each slice's share of the value total sets its angle. Wedges are
 * rasterised pixel row by pixel row into horizontal fills, and the legend shows a colour swatch, a
 * label and a rounded percentage per slice. With no slices or a non-positive total, only the panel
 * background is drawn.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.chart.PieSlice;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Static pie chart with a legend. Rendered via scissored raster wedges.
 */
public final class PieChartWidget extends AbstractPlaceableWidget {
    private final List<PieSlice> slices;

    public PieChartWidget(List<PieSlice> slices) {
        // Immutable copy, so later changes to the caller's list do not alter the chart.
        this.slices = List.copyOf(slices);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Theme t = ctx.theme();
        Surfaces.panel(graphics, t, bx, by, bw, bh);
        double sum = slices.stream().mapToDouble(PieSlice::value).sum();
        if (sum <= 0d)
            return;

        int pad = ctx.spacing(SpacingToken.SM);
        // The legend takes a third of the width, capped at 140 and kept between 48 and the padded
        // width; e.g. bw 300 gives 100.
        int legendW = Mth.clamp(Math.min(140, bw / 3), 48, bw - pad * 2);
        int innerL = bx + pad;
        int innerT = by + pad;
        int innerR = bx + bw - pad;
        int innerB = by + bh - pad;
        int plotR = innerR - legendW;
        int plotW = Math.max(8, plotR - innerL);
        int plotH = Math.max(8, innerB - innerT);

        int cx = innerL + plotW / 2;
        int cy = innerT + plotH / 2;
        // The radius is half the smaller plot side less the padding, then limited to the centre's
        // distance to the nearest plot edge.
        int r = Math.max(8, Math.min(plotW, plotH) / 2 - pad);
        int maxRByCenter = Math.min(Math.min(cx - innerL, plotR - cx), Math.min(cy - innerT, innerB - cy));
        r = Math.min(r, Math.max(0, maxRByCenter));

        // The legend needs 14 px per slice plus 4; when both pie and legend are shorter than the
        // plot, the top moves down by half the slack and the pie is recentred, e.g. a 100 px plot,
        // pad 4, radius 46 and three slices give block 96, slack 4, plot height 98 and radius 45.
        int legendH = slices.size() * 14 + 4;
        int blockH = Math.max((r * 2) + 4, legendH);
        int slackY = Math.max(0, plotH - blockH);
        if (slackY > 0) {
            innerT += slackY / 2;
            plotH = Math.max(8, innerB - innerT);
            cy = innerT + plotH / 2;
            maxRByCenter = Math.min(Math.min(cx - innerL, plotR - cx), Math.min(cy - innerT, innerB - cy));
            r = Math.min(Math.max(8, Math.min(plotW, plotH) / 2 - pad), Math.max(0, maxRByCenter));
        }

        graphics.enableScissor(bx, by, bx + bw, by + bh);
        try {
            // Starting at -π/2 with screen y pointing down puts the first slice at twelve o'clock
            // and lays the slices out clockwise.
            double angle = -Math.PI / 2d;
            for (PieSlice s : slices) {
                double span = (s.value() / sum) * Math.PI * 2d;
                rasterWedge(graphics, cx, cy, r, angle, angle + span, s.color());
                angle += span;
            }
            Surfaces.outline(graphics, t, cx - r, cy - r, r * 2, r * 2);
        } finally {
            graphics.disableScissor();
        }

        int lx = innerR - legendW + 4;
        int ly = innerT;
        Font font = ctx.font();
        for (PieSlice s : slices) {
            graphics.fill(lx, ly, lx + 10, ly + 10, s.color());
            // Each percentage is rounded on its own, so they need not add up to 100; three equal
            // slices each show 33%.
            String pct = String.format("%.0f%%", (s.value() / sum) * 100d);
            // Centres the text line on the 10 px swatch; for a 9 px line height the offset is 1.
            int textY = ly + (10 - font.lineHeight + 1) / 2;
            graphics.drawString(font, s.label().copy().append(Component.literal(" — " + pct)), lx + 14, textY,
                    t.textSecondary(), false);
            ly += 14;
        }
    }

    /**
     * Fills every pixel whose centre lies inside the circle and within the wedge's angle range,
     * drawing horizontal runs row by row.
     */
    private static void rasterWedge(GuiGraphics g, int cx, int cy, int r, double a0, double a1, int color) {
        double r2 = (double) r * r;
        // Rows run dy from -r to r-1 and columns run from -r to r, and each pixel is tested at its
        // centre (dx+0.5, dy+0.5).
        for (int dy = -r; dy < r; dy++) {
            int runStart = Integer.MIN_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                double fx = dx + 0.5d;
                double fy = dy + 0.5d;
                boolean in = false;
                if (fx * fx + fy * fy <= r2) {
                    double ang = Math.atan2(fy, fx);
                    // atan2 gives angles in (-π, π]; adding whole turns moves the angle into [a0,
                    // a0+2π), so one comparison with a1 decides membership even for wedges that
                    // cross the -π boundary.
                    while (ang < a0)
                        ang += Math.PI * 2d;
                    in = ang < a1;
                }
                // A run opens at the first inside pixel and is filled up to, but not including,
                // the next outside pixel.
                if (in && runStart == Integer.MIN_VALUE) {
                    runStart = dx;
                } else if (!in && runStart != Integer.MIN_VALUE) {
                    g.fill(cx + runStart, cy + dy, cx + dx, cy + dy + 1, color);
                    runStart = Integer.MIN_VALUE;
                }
            }
            // A run still open at the row's end is closed after the last column, cx + r.
            if (runStart != Integer.MIN_VALUE)
                g.fill(cx + runStart, cy + dy, cx + r + 1, cy + dy + 1, color);
        }
    }
}
