/*
 * Arranges the participating children in a grid of equal-width cells, choosing the column count
 * from the available width and clamping it between the configured minimum and maximum. Both
 * measureSelf and layout recompute the count through columnsFor and store it in resolvedColumns,
 * so that field reflects whichever of the two ran last. Row height is the tallest child measured
 * at the cell width. It is stretched to share the available height when the grid's grow weight is
 * positive, and layout also shrinks it to fit when grow is not positive. Children that do not
 * participate in layout take no cell.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

import net.minecraft.util.Mth;

/** Auto-fit grid: column count depends on available width (between min/max columns). */
public final class ResponsiveGridLayout extends GuiComponent {
    private final int gap;
    private final int minColumns;
    private final int maxColumns;
    private final int minCellWidth;
    private final List<GuiComponent> children;
    /**
     * Starts at 1, so resolvedColumns() returns 1 before any measure or layout.
     */
    private int resolvedColumns = 1;

    public ResponsiveGridLayout(String id, int gap, int minColumns, int maxColumns, int minCellWidth, List<GuiComponent> children) {
        super(id);
        this.gap = gap;
        // minColumns is forced to at least 1, which keeps every later division by resolvedColumns
        // away from zero; maxColumns is then raised to at least minColumns so the clamp range is
        // valid.
        this.minColumns = Math.max(1, minColumns);
        this.maxColumns = Math.max(this.minColumns, maxColumns);
        // The minimum cell width has a floor of 48 before it is scaled by ctx.spacing.
        this.minCellWidth = Math.max(48, minCellWidth);
        this.children = children;
        for (GuiComponent c : children) c.setParent(this);
    }

    public int resolvedColumns() { return resolvedColumns; }

    @Override protected List<GuiComponent> children() { return children; }

    private int columnsFor(GuiContext ctx, int maxWidth) {
        // An unknown or non-positive width gives no basis for fitting, so the minimum column count
        // is used.
        if (maxWidth <= 0) return minColumns;
        int g = ctx.spacing(gap);
        int cellTarget = ctx.spacing(minCellWidth);
        // Adding one gap to the width accounts for there being no gap after the last column: with
        // width 300, gap 6 and target 90, (300+6)/(90+6) = 3 columns.
        int fit = Math.max(1, (maxWidth + g) / Math.max(1, cellTarget + g));
        return Mth.clamp(fit, minColumns, maxColumns);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        resolvedColumns = columnsFor(ctx, maxWidth);
        int g = ctx.spacing(gap);
        // Width left after the inter-column gaps, split evenly: 300 wide, 3 columns, gap 6 gives
        // (300-12)/3 = 96, never below 1.
        int cellW = Math.max(1, (maxWidth - g * Math.max(0, resolvedColumns - 1)) / resolvedColumns);
        // Rows round up, so 7 visible children in 3 columns need 3 rows.
        int rows = (int) Math.ceil((double) visibleCount() / resolvedColumns);
        // With no visible children the grid takes no space.
        if (rows <= 0) return Size.ZERO;
        int rowH = intrinsicRowHeight(ctx, lc, cellW, maxHeight);
        // A growing grid with a known height gets rows at least as tall as an even share of that
        // height after row gaps.
        if (maxHeight > 0 && lc.grow() > 0.0f) {
            int distributed = Math.max(1, (maxHeight - g * Math.max(0, rows - 1)) / rows);
            rowH = Math.max(rowH, distributed);
        }
        // Width is always the full maxWidth offered, and height is the rows plus the gaps between
        // them.
        return Size.of(maxWidth, rows * rowH + Math.max(0, rows - 1) * g);
    }

    private int intrinsicRowHeight(GuiContext ctx, LayoutConstraints lc, int cellW, int maxHeight) {
        int maxRow = 0;
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) continue;
            LayoutConstraints childLc = c.constraints();
            // Each child may use up to maxHeight unless it declares a prefHeight, which then
            // becomes its cap in both branches below, whatever its grow value.
            int capH = maxHeight;
            if (childLc.grow() <= 0.0f && childLc.prefHeight() >= 0) capH = childLc.prefHeight();
            else if (childLc.grow() > 0.0f && childLc.prefHeight() >= 0) capH = childLc.prefHeight();
            maxRow = Math.max(maxRow, c.measure(ctx, lc, cellW, capH).height());
        }
        // Never returns less than 1, even when nothing is visible or every child measures zero.
        return Math.max(1, maxRow);
    }

    private int visibleCount() {
        int n = 0;
        for (GuiComponent c : children) if (c.participatesInLayout()) n++;
        return n;
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // Children are placed inside the content bounds derived from this grid's constraints, not
        // the raw available rectangle.
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        resolvedColumns = columnsFor(ctx, inner.width());
        int g = ctx.spacing(gap);
        int cellW = Math.max(1, (inner.width() - g * (resolvedColumns - 1)) / resolvedColumns);
        int rows = (int) Math.ceil((double) visibleCount() / resolvedColumns);
        int rowH = intrinsicRowHeight(ctx, constraints(), cellW, inner.height());
        // With a known height, a growing grid stretches rows to the even share and a non-growing
        // grid shrinks them to it. For example, height 200, 3 rows and gap 6 give a share of
        // (200-12)/3 = 62.
        if (rows > 0 && inner.height() > 0) {
            int distributed = Math.max(1, (inner.height() - g * Math.max(0, rows - 1)) / rows);
            if (constraints().grow() > 0.0f) {
                rowH = Math.max(rowH, distributed);
            } else {
                rowH = Math.min(rowH, distributed);
            }
        }
        int x = inner.x();
        int y = inner.y();
        int col = 0;
        // Cells are filled row by row, left to right, wrapping after resolvedColumns participating
        // children.
        for (GuiComponent c : children) {
            if (!c.participatesInLayout()) continue;
            c.layout(ctx, new Bounds(x, y, cellW, rowH));
            col++;
            if (col >= resolvedColumns) {
                col = 0;
                x = inner.x();
                y += rowH + g;
            } else {
                x += cellW + g;
            }
        }
        // This grid's own bounds are recorded from the full available rectangle after its children
        // are placed.
        applyLayout(available);
    }
}
