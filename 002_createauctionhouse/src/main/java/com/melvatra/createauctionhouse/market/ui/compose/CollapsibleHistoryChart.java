/*
 * Shows a wrapped chart with a title label, hiding the chart and showing only the title when the
 * height given at layout is too small for it. Layout compares the available height with the title
 * height plus a minimum plot height and stores the result in the expanded flag. The flag then
 * picks the one child that measure, the child list and hit testing use. The hidden child always
 * gets empty bounds.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Wraps a chart; collapses to title-only when height is insufficient. */
public final class CollapsibleHistoryChart extends GuiComponent {
    private final LabelNode title;
    private final GuiComponent chart;
    private final int minPlotHeightPx;
    private boolean expanded = true;

    public CollapsibleHistoryChart(String id, String titleText, GuiComponent chart, int minPlotHeightPx) {
        super(id);
        this.title = new LabelNode(id + "_title", Component.literal(titleText), false, false);
        this.chart = chart;
        // Clamped to at least 1, so the expand threshold is always above the collapsed height.
        this.minPlotHeightPx = Math.max(1, minPlotHeightPx);
        title.setParent(this);
        chart.setParent(this);
    }

    public boolean expanded() {
        return expanded;
    }

    public int collapsedHeight(GuiContext ctx) {
        // Title is measured unbounded (-1, -1) with a 9 px floor, so a shorter label still
        // reserves 9 px.
        return Math.max(9, title.measure(ctx, LayoutConstraints.DEFAULT, -1, -1).height());
    }

    public int expandMinHeight(GuiContext ctx) {
        return collapsedHeight(ctx) + minPlotHeightPx;
    }

    @Override
    protected List<GuiComponent> children() {
        return expanded ? List.of(chart) : List.of(title);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int collapseH = collapsedHeight(ctx);
        int expandMin = expandMinHeight(ctx);
        // The flag comes from the last layout, so a collapsed wrapper keeps reporting title height
        // until a layout gives it enough room.
        if (!expanded) {
            return Size.of(Math.max(1, maxWidth), collapseH);
        }
        // A limit of zero or less means unbounded and never forces a collapse.
        if (maxHeight > 0 && maxHeight < expandMin) {
            return Size.of(Math.max(1, maxWidth), collapseH);
        }
        Size chartSize = chart.measure(ctx, lc, maxWidth, maxHeight > 0 ? maxHeight : -1);
        // With unbounded width the chart's own width is used; height never drops below the expand
        // threshold.
        return Size.of(Math.max(1, maxWidth > 0 ? maxWidth : chartSize.width()), Math.max(expandMin, chartSize.height()));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int expandMin = expandMinHeight(ctx);
        // For example, a 12 px title and a 40 px minimum give a threshold of 52, so 50 px
        // available collapses to a 12 px title.
        expanded = available.height() >= expandMin;
        if (expanded) {
            chart.layout(ctx, available);
            title.applyLayout(Bounds.EMPTY);
        } else {
            int th = collapsedHeight(ctx);
            title.layout(ctx, new Bounds(available.x(), available.y(), available.width(), Math.min(th, available.height())));
            chart.applyLayout(Bounds.EMPTY);
        }
        applyLayout(available);
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (!isVisible() || bounds().isEmpty() || !bounds().contains(mouseX, mouseY)) {
            return false;
        }
        // Only the visible child receives the hit test.
        return expanded ? chart.hitTest(ctx, mouseX, mouseY, out) : title.hitTest(ctx, mouseX, mouseY, out);
    }
}
