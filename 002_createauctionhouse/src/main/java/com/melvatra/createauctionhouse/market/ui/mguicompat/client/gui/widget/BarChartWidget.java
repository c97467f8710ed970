/*
 * Renders a horizontal bar chart. It draws a panel background, then one row per datum, with the
 * label in a left column and a bar scaled against the largest value. The data is copied at
 * construction, so later changes to the caller's list do not show.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.chart.BarDatum;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Fixed 1D bar chart primitive with label column + value rectangles.
 */
public final class BarChartWidget extends AbstractPlaceableWidget {
    private final List<BarDatum> data;
    private final int labelColumnWidth;

    public BarChartWidget(List<BarDatum> data, int labelColumnWidth) {
        this.data = List.copyOf(data);
        this.labelColumnWidth = labelColumnWidth;
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float pt) {
        Theme t = ctx.theme();
        Surfaces.panel(graphics, t, bx, by, bw, bh);
        if (data.isEmpty()) {
            return;
        }
        // The 1e-6 floor keeps the division below from being by zero when every value is zero.
        double max = data.stream().mapToDouble(BarDatum::value).max().orElse(1.0);
        max = Math.max(max, 1e-6);
        int rows = data.size();
        int innerPad = ctx.spacing(SpacingToken.SM);
        int labelW = ctx.scaled(labelColumnWidth);
        // Rows split the inner height evenly but never shrink below scaled 12, so many rows can
        // overrun bh; for example, bh 100, pad 4 and 4 rows give 23 each.
        int rowH = Math.max(ctx.scaled(12), (bh - innerPad * 2) / rows);
        int y = by + innerPad;
        int barX = bx + innerPad + labelW;
        // The bar track keeps at least 8 px even when the label column takes most of the width.
        int barW = Math.max(8, bw - innerPad * 2 - labelW);
        Font font = ctx.font();
        int lh = font.lineHeight;
        for (BarDatum d : data) {
            int textY = y + (rowH - lh + 1) / 2;
            graphics.drawString(font, d.label(), bx + innerPad, textY, t.textPrimary(), false);
            // For example, value 5 with max 20 and barW 80 gives a fill of 20.
            int fill = Mth.floor(d.value() / max * barW);
            graphics.fill(barX, y + 1, barX + fill, y + rowH - 1, d.color());
            Surfaces.mutedInset(graphics, t, barX, y + 1, barW, rowH - 2);
            y += rowH;
        }
    }
}
