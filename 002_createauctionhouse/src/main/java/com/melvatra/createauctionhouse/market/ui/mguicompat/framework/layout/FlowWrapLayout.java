/*
 * Lays out children left to right at their measured size, starting a new row when the next child
 * would pass the right edge, and becomes the parent of each child it is given. measureSelf and
 * layout apply the same wrap rule, both scaling gap through ctx.spacing, so the measured height
 * matches the rows that layout places. Each row is as tall as its tallest child.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

/** Horizontal flow that wraps to new rows. */
public class FlowWrapLayout extends GuiComponent {
    private final int gap;
    private final List<GuiComponent> children;

    public FlowWrapLayout(String id, int gap, List<GuiComponent> children) {
        super(id);
        this.gap = gap;
        this.children = children;
        for (GuiComponent c : children) {
            c.setParent(this);
        }
    }

    @Override
    protected List<GuiComponent> children() {
        return children;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int g = ctx.spacing(gap);
        int x = 0;
        int y = 0;
        int rowH = 0;
        int totalH = 0;
        // With a maxWidth of 0 or less the line width is 1, so every child after the first starts
        // its own row.
        int lineW = Math.max(1, maxWidth);

        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            Size sz = c.measure(ctx, lc, lineW, maxHeight);
            // The x>0 test keeps the first child of a row on that row even when it alone is wider
            // than the line. x already includes a trailing gap, so with line width 100 and gap 4,
            // two 50-wide children do not share a row (54+50=104).
            if (x + sz.width() > lineW && x > 0) {
                x = 0;
                y += rowH + g;
                totalH = y;
                rowH = 0;
            }
            x += sz.width() + g;
            rowH = Math.max(rowH, sz.height());
            totalH = Math.max(totalH, y + rowH);
        }
        // The width reports maxWidth as given, not the width of the widest row.
        return Size.of(maxWidth, totalH);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        int g = ctx.spacing(gap);
        int x = inner.x();
        int y = inner.y();
        int rowH = 0;

        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            Size sz = c.measure(ctx, constraints(), inner.width(), inner.height());
            // Same wrap rule as measureSelf, checked against the content box's right edge.
            if (x + sz.width() > inner.right() && x > inner.x()) {
                x = inner.x();
                y += rowH + g;
                rowH = 0;
            }
            c.layout(ctx, new Bounds(x, y, sz.width(), sz.height()));
            x += sz.width() + g;
            rowH = Math.max(rowH, sz.height());
        }
        applyLayout(available);
    }
}
