/*
 * Lays out cells from left to right inside its padding. Each cell first gets its resolved minimum
 * width, then the leftover width (slack) is shared out by flex weight, and every cell spans the
 * full inner height. Padding and gap are resolved from their specs on each layout call, so no
 * pixel state is kept. render, collectInteractions, tick and visitHover visit the cells in list
 * order.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * 水平盒容器。每格 {@link LayoutHCell}；padding 與 gap 走 {@link InsetsSpec}/{@link GapSpec}，
 * 每次 {@link #layout} 重新解析。
 *
 * <p>每格高度一律為 padding 減後的 innerHeight。</p>
 */
public final class HBox implements Widget {

    private final InsetsSpec paddingSpec;
    private final GapSpec gapSpec;
    private final List<LayoutHCell> cells;

    public HBox(InsetsSpec paddingSpec, GapSpec gapSpec, List<LayoutHCell> cells) {
        this.paddingSpec = paddingSpec;
        this.gapSpec = gapSpec;
        // Defensive copy: callers cannot change the cell list after construction, and List.copyOf
        // rejects null cells.
        this.cells = List.copyOf(cells);
    }

    /** 遷移便利。 */
    @Deprecated(since = "0.2.0")
    public HBox(Insets padding, int gap, List<LayoutHCell> cells) {
        this(InsetsSpec.legacyFixed(padding), GapSpec.legacyFixed(gap), cells);
    }

    public static HBox of(InsetsSpec paddingSpec, GapSpec gapSpec, List<LayoutHCell> cells) {
        return new HBox(paddingSpec, gapSpec, cells);
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        Insets padding = paddingSpec.resolve(ctx, w, h);
        int gap = gapSpec.resolve(ctx, w, h);
        int innerX = x + padding.left();
        int innerY = y + padding.top();
        // Clamping to zero keeps the inner size non-negative when the padding is larger than the
        // box it was given.
        int innerW = Math.max(0, w - padding.horizontal());
        int innerH = Math.max(0, h - padding.vertical());

        int n = cells.size();
        if (n == 0) {
            return;
        }

        int gapsTotal = gap * Math.max(0, n - 1);
        int minSum = 0;
        for (LayoutHCell c : cells) {
            minSum += c.minWidth().resolveMinWidth(ctx, innerW);
        }
        minSum += gapsTotal;
        // Example: innerW 100, minimums 20 and 30, gap 4 give minSum 54 and slack 46; if the
        // minimums exceed innerW, slack stays 0 and each cell keeps its minimum.
        int slack = Math.max(0, innerW - minSum);

        double flexSum = 0;
        for (LayoutHCell c : cells) {
            flexSum += c.flex();
        }

        int cursorX = innerX;
        for (int i = 0; i < n; i++) {
            LayoutHCell c = cells.get(i);
            int minWi = c.minWidth().resolveMinWidth(ctx, innerW);
            int cellW = minWi;
            if (flexSum > 0 && c.flex() > 0) {
                // Each share is floored, so pixels can be lost: flex 1 and 2 with slack 46 give 15
                // and 30, which leaves the row one pixel short of innerW.
                cellW += Mth.floor(slack * (c.flex() / flexSum));
            } else if (flexSum == 0 && i == n - 1) {
                cellW += slack;
            }
            Layouts.apply(c.widget(), cursorX, innerY, cellW, innerH, ctx);
            cursorX += cellW;
            // No gap follows the last cell, which matches the n - 1 count in gapsTotal.
            if (i < n - 1) {
                cursorX += gap;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        for (LayoutHCell c : cells) {
            c.widget().render(graphics, ctx, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        for (LayoutHCell c : cells) {
            c.widget().collectInteractions(out);
        }
    }

    @Override
    public void tick(LayoutContext ctx) {
        for (LayoutHCell c : cells) {
            c.widget().tick(ctx);
        }
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        for (LayoutHCell c : cells) {
            c.widget().visitHover(ctx, sink);
        }
    }

    public static List<LayoutHCell> list(LayoutHCell... cells) {
        return List.of(cells);
    }
}
