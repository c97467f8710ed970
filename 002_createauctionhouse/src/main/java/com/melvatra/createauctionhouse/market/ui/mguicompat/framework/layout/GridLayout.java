/*
 * Places participating children in a grid with a fixed column count, filling row by row. Every
 * cell has the same width, the content width minus gaps divided by the column count. Every row has
 * the same height, the tallest child measured at that cell width. When the grid grows and has a
 * bounded height, rows are stretched to share it; in layout, a non-grow grid instead caps row
 * height so the rows fit the given height.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

public final class GridLayout extends GuiComponent {
    private final int columns;
    private final int gap;
    private final List<GuiComponent> children;

    public GridLayout(String id, int columns, int gap, List<GuiComponent> children) {
        super(id);
        // The column count is clamped to at least 1, which keeps the cell-width divisions defined.
        this.columns = Math.max(1, columns);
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
        // For example, maxWidth 330, a scaled gap of 10 and 3 columns give (330-20)/3 = 103; the
        // result is at least 1.
        int cellW = Math.max(1, (maxWidth - g * Math.max(0, columns - 1)) / columns);
        // Seven visible children in three columns need ceil(7/3)=3 rows; with none visible, the
        // grid measures as zero.
        int rows = (int) Math.ceil((double) visibleCount() / columns);
        if (rows <= 0) {
            return Size.ZERO;
        }
        int rowH = intrinsicRowHeight(ctx, lc, cellW, maxHeight);
        if (ConstraintsResolver.isBounded(maxHeight) && lc.grow() > 0f) {
            // A growing grid with a bounded height takes an equal share per row, and keeps the
            // intrinsic height if that is taller. For example, maxHeight 200 over 3 rows with gap
            // 10 gives (200-20)/3=60.
            int distributed = Math.max(1, (maxHeight - g * Math.max(0, rows - 1)) / rows);
            rowH = Math.max(rowH, distributed);
        }
        // The height is rows*rowH plus one gap between each pair of rows; the width is reported as
        // maxWidth.
        return Size.of(maxWidth, rows * rowH + Math.max(0, rows - 1) * g);
    }

    /**
     * Each child is measured at cell width. A child with a prefHeight of 0 or more gets that as
     * its height limit, others get the grid's maxHeight. The tallest result, at least 1, is the
     * row height.
     */
    private int intrinsicRowHeight(GuiContext ctx, LayoutConstraints lc, int cellW, int maxHeight) {
        int maxRow = 0;
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            LayoutConstraints childLc = c.constraints();
            int capH = maxHeight;
            if (childLc.grow() <= 0f && childLc.prefHeight() >= 0) {
                capH = childLc.prefHeight();
            } else if (childLc.grow() > 0f && childLc.prefHeight() >= 0) {
                capH = childLc.prefHeight();
            }
            maxRow = Math.max(maxRow, c.measure(ctx, lc, cellW, capH).height());
        }
        return Math.max(1, maxRow);
    }

    private int visibleCount() {
        int n = 0;
        for (GuiComponent c : children) {
            if (c.participatesInLayout()) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        int g = ctx.spacing(gap);
        int cellW = Math.max(1, (inner.width() - g * (columns - 1)) / columns);
        int rows = (int) Math.ceil((double) visibleCount() / columns);
        int rowH = intrinsicRowHeight(ctx, constraints(), cellW, inner.height());
        // With the same numbers, a grow grid lifts the row height to 60, while a non-grow grid
        // with 80-tall children gets 60-tall cells so the three rows fit.
        if (rows > 0 && inner.height() > 0) {
            int distributed = Math.max(1, (inner.height() - g * Math.max(0, rows - 1)) / rows);
            if (constraints().grow() > 0f) {
                rowH = Math.max(rowH, distributed);
            } else {
                rowH = Math.min(rowH, distributed);
            }
        }

        int x = inner.x();
        int y = inner.y();
        int col = 0;
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) {
                continue;
            }
            // Cells advance by cell width plus gap; after the last column, x returns to the left
            // edge and y moves down by one row plus gap.
            c.layout(ctx, new Bounds(x, y, cellW, rowH));
            col++;
            if (col >= columns) {
                col = 0;
                x = inner.x();
                y += rowH + g;
            } else {
                x += cellW + g;
            }
        }
        applyLayout(available);
    }
}
