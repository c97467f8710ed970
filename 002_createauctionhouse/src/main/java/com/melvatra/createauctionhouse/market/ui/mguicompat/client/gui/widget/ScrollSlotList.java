/*
 * Lays out child rows top to bottom inside a padded panel, shifted upward by a scroll amount in
 * pixels, and clips their drawing to the inner area. Row heights are either one resolved height
 * for all rows or each row's measured preferred height, with XS spacing between rows. Layout
 * caches the gap, inner height and row heights, and the wheel handler uses them to bound the
 * scroll. Row positions are only computed in layout, so a new scroll value shows after the next
 * layout call.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.Layouts;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Scrollable vertical strip of {@link Widget} rows (wheel scroll). Optional per-row preferred heights
 * come from {@link Widget#measurePrefHeight}.
 */
public final class ScrollSlotList extends AbstractPlaceableWidget implements GuiInteraction {
    private final List<Widget> rows;

    private final LayoutDim rowHeight;

    private final boolean measureRows;

    /**
     * Pixels the content is shifted up, kept between 0 and maxScroll by the wheel handler.
     */
    private int scroll;

    /**
     * Values cached by the most recent layout; before any layout the row heights are empty, so
     * maxScroll is 0 and scrolling stays at 0.
     */
    private int lastRh = 18;
    private int lastGap;
    private int lastInnerH = 32;

    private int[] lastRowHeights = new int[0];

    public ScrollSlotList(List<Widget> rows, LayoutDim rowHeight, boolean measureRows) {
        this.rows = List.copyOf(rows);
        this.rowHeight = rowHeight;
        this.measureRows = measureRows;
    }

    /** Uniform row height resolved from {@link LayoutDim}; rows are separated by {@link SpacingToken#XS}. */
    public static ScrollSlotList uniform(List<Widget> rows, LayoutDim rowHeight) {
        return new ScrollSlotList(rows, rowHeight, false);
    }

    /** Uses each row's {@link Widget#measurePrefHeight} when non-negative; otherwise {@code fallbackRowHeight}. */
    public static ScrollSlotList measured(List<Widget> rows, LayoutDim fallbackRowHeight) {
        return new ScrollSlotList(rows, fallbackRowHeight, true);
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
        int m = ctx.spacing(SpacingToken.SM);
        int innerH = Math.max(4, h - m * 2);
        int gap = ctx.spacing(SpacingToken.XS);
        int rh = rowHeight.resolveMinHeight(ctx, innerH);
        lastRh = rh;
        lastGap = gap;
        lastInnerH = innerH;
        int ix = x + m;
        int iw = Math.max(4, w - m * 2);
        int n = rows.size();
        int[] heights = new int[n];
        if (measureRows) {
            for (int i = 0; i < n; i++) {
                int mh = rows.get(i).measurePrefHeight(ctx, iw);
                // A negative measurement means no preference, so the resolved fallback height is
                // used.
                heights[i] = mh >= 0 ? mh : rh;
            }
        } else {
            Arrays.fill(heights, rh);
        }
        lastRowHeights = heights;
        // Rows start at the top margin minus the scroll, so rows scrolled past the top are placed
        // above the inner area and hidden by the clip in render.
        int cursorY = y + m - scroll;
        for (int i = 0; i < n; i++) {
            Layouts.apply(rows.get(i), ix, cursorY, iw, heights[i], ctx);
            cursorY += heights[i] + gap;
        }
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Theme t = ctx.theme();
        Surfaces.panel(graphics, t, bx, by, bw, bh);
        int m = ctx.spacing(SpacingToken.SM);
        int ix = bx + m;
        int iy = by + m;
        int iw = Math.max(4, bw - m * 2);
        int ih = Math.max(4, bh - m * 2);
        // Every row is rendered, and the scissor hides whatever falls outside the inner area.
        graphics.enableScissor(ix, iy, ix + iw, iy + ih);
        try {
            for (Widget row : rows) {
                row.render(graphics, ctx, mouseX, mouseY, partialTick);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        for (Widget row : rows) {
            row.collectInteractions(out);
        }
        // Rows are added before the list itself, so their handlers come earlier in out.
        out.add(this);
    }

    @Override
    public void tick(LayoutContext ctx) {
        for (Widget row : rows) {
            row.tick(ctx);
        }
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        for (Widget row : rows) {
            row.visitHover(ctx, sink);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh)
            return false;
        // Each wheel step moves 12 px, truncated toward zero, and a positive deltaY scrolls toward
        // the top; e.g. scroll 20 with deltaY 1 gives 8, and one more step gives 0.
        scroll = Mth.clamp(scroll - (int) (deltaY * 12), 0, maxScroll());
        return true;
    }

    /**
     * Content height is every row plus one gap between neighbours, less the inner height; e.g.
     * three 18 px rows, gap 2 and inner height 50 give 58 - 50 = 8.
     */
    private int maxScroll() {
        if (lastRowHeights.length == 0) {
            return 0;
        }
        int sum = 0;
        for (int h : lastRowHeights) {
            sum += h + lastGap;
        }
        sum -= lastGap;
        return Math.max(0, sum - lastInnerH);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are never consumed by the list itself.
        return false;
    }
}
