/*
 * Draws a scrollable, sortable table of Object[] rows inside a panel, and turns clicks and wheel
 * input into sorting, scrolling and body-cell callbacks. Each render sizes columns from header and
 * cell text, widens them by flex weight to fill the panel, then draws a header row and the visible
 * body rows. Render also caches the row height, body edges, column widths and context. The input
 * handlers hit-test against those cached values, so they do nothing useful until render has run
 * once.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * Generic table with typed cells, horizontal scrolling, and theme-aware surfaces.
 */
public final class DataGridWidget extends AbstractPlaceableWidget implements GuiInteraction {

    /**
     * Immutable copy of the caller's list. List.copyOf rejects null elements.
     */
    private final List<ColumnSpec> columns;
    /**
     * Private copy of the caller's list. Sorting reorders this list, not the caller's, but the row
     * arrays themselves are shared.
     */
    private final List<Object[]> rows;
    private final LayoutDim rowHeight;
    /**
     * Index of the column last clicked for sorting, or -1 before any header click. The header
     * draws this column highlighted.
     */
    private int sortColumn = -1;
    private boolean ascending = true;
    /**
     * Vertical and horizontal scroll offsets in pixels. Both are clamped to the limits computed
     * from the last render.
     */
    private int scroll;
    private int scrollX;
    /**
     * Padding used by hit tests and maxScrollX. Render overwrites it with the SM spacing.
     */
    private int hitPad = 6;
    /**
     * Values cached by render so that mouse and scroll handlers can map screen points without a
     * LayoutContext of their own.
     */
    private int lastInnerH = 64;
    private int lastRh = 18;
    private int lastBodyTop;
    private int lastBodyBottom;
    private LayoutContext lastRenderContext;
    private int[] lastBodyColWidths = new int[0];
    private int lastTableWidth;
    private BiConsumer<Integer, Integer> onBodyCellClick;

    public DataGridWidget(List<ColumnSpec> columns, List<Object[]> rows, LayoutDim rowHeight) {
        this.columns = List.copyOf(columns);
        this.rows = new ArrayList<>(rows);
        this.rowHeight = rowHeight;
    }

    /**
     * Returns an immutable list in the current sort order. The row arrays inside it are still the
     * live ones.
     */
    public List<Object[]> rowsView() {
        return List.copyOf(rows);
    }

    /**
     * Exposes the backing list. Edits show up on the next render, and header clicks reorder it in
     * place.
     */
    public List<Object[]> rowsMutable() {
        return rows;
    }

    /** (rowIndex, columnIndex) of a clicked body cell; header clicks sort instead. */
    public void setOnBodyCellClick(BiConsumer<Integer, Integer> onBodyCellClick) {
        this.onBodyCellClick = onBodyCellClick;
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        setBounds(x, y, w, h);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        // Stored for the input handlers, which have no context of their own.
        lastRenderContext = ctx;
        var t = ctx.theme();
        var font = ctx.font();
        int pad = ctx.spacing(SpacingToken.SM);
        hitPad = pad;
        Surfaces.panel(graphics, t, bx, by, bw, bh);
        int n = columns.size();
        // With no columns, only the empty panel is drawn.
        if (n == 0) return;
        int usable = Math.max(20, bw - pad * 2);
        int[] intrinsic = intrinsicColumnWidths(ctx, n, pad);
        int naturalW = totalWidth(intrinsic);
        // If the natural width exceeds the usable width, the table keeps its intrinsic widths and
        // becomes horizontally scrollable. Otherwise it is stretched to exactly the usable width.
        int tableW = Math.max(usable, naturalW);
        int[] colW = layoutColumnWidths(tableW, intrinsic, n);
        lastBodyColWidths = Arrays.copyOf(colW, colW.length);
        lastTableWidth = tableW;
        // Re-clamped on every frame because a narrower table or a wider widget can shrink the
        // scroll range.
        scrollX = Mth.clamp(scrollX, 0, maxScrollX());
        int innerH = Math.max(4, bh - pad * 2);
        int rh = rowHeight.resolveMinHeight(ctx, innerH);
        lastRh = rh;
        lastInnerH = innerH;
        int x = bx + pad - scrollX;
        int y = by + pad;
        // Clips to the header row so that columns scrolled sideways don't draw outside the panel.
        graphics.enableScissor(bx + pad, y, bx + bw - pad, y + rh);
        try {
            for (int c = 0; c < n; c++) {
                boolean hot = sortColumn == c;
                int cw = colW[c];
                if (hot) {
                    graphics.fill(x, y, x + cw, y + rh, t.panelElevated());
                }
                // Centres text vertically, for example rh 18 and lineHeight 9 gives y + 5.
                int hy = y + (rh - font.lineHeight + 1) / 2;
                graphics.drawString(font, columns.get(c).header(), x + pad, hy, t.textPrimary(), false);
                x += cw;
            }
        } finally {
            graphics.disableScissor();
        }
        y += rh;
        // One-pixel separator on the last line of the header row.
        graphics.fill(bx + pad, y - 1, bx + bw - pad, y, t.outlineMuted());
        int bodyTop = y;
        lastBodyTop = bodyTop;
        lastBodyBottom = by + bh - pad;
        // Body clip runs from below the header to the bottom padding. Partly visible rows are cut
        // off here.
        graphics.enableScissor(bx + pad, bodyTop, bx + bw - pad, by + bh - pad);
        try {
            int gap = ctx.spacing(SpacingToken.XS);
            // Each row takes rh plus an XS gap. The same stride is used by maxScroll and by the
            // body hit test.
            int rowStride = rh + gap;
            int yCursor = bodyTop - scroll;
            for (int r = 0; r < rows.size(); r++) {
                // skip rows entirely outside the visible body
                if (yCursor + rh < bodyTop || yCursor > by + bh - pad) {
                    yCursor += rowStride;
                    continue;
                }
                // Odd row indices get the elevated colour. Indices follow the current sort order.
                boolean zebra = (r & 1) == 1;
                int rowBg = zebra ? t.panelElevated() : t.panel();
                graphics.fill(bx + pad, yCursor, bx + bw - pad, yCursor + rh, rowBg);
                var row = rows.get(r);
                int cx = bx + pad - scrollX;
                for (int c = 0; c < n; c++) {
                    int cw = colW[c];
                    // The renderer receives the whole row array plus its column index, so it picks
                    // its own cell and handles short or null rows itself.
                    columns.get(c).renderer().render(graphics, ctx, row, c, cx, yCursor, cw, rh, r, zebra);
                    cx += cw;
                }
                yCursor += rowStride;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Example: tableW 192 and intrinsic widths 30, 30, 50 give extra 82. With equal weights each
     * column gets floor(82/3) = 27, and the last column also gets the 1 left over, so the widths
     * are 57, 57, 78.
     */
    private int[] layoutColumnWidths(int tableW, int[] intrinsic, int cols) {
        int naturalW = totalWidth(intrinsic);
        if (tableW <= naturalW || cols == 0) {
            return Arrays.copyOf(intrinsic, intrinsic.length);
        }
        // distribute the spare width by flex weight; rounding remainder goes to the last column
        int extra = tableW - naturalW;
        double sumFlex = 0;
        for (ColumnSpec c : columns) {
            // A weight of zero or below counts as 1.0.
            sumFlex += c.flex() > 0 ? c.flex() : 1.0;
        }
        if (sumFlex <= 0) {
            sumFlex = cols;
        }
        int[] w = Arrays.copyOf(intrinsic, cols);
        int add = 0;
        for (int i = 0; i < cols; i++) {
            double fr = columns.get(i).flex() > 0 ? columns.get(i).flex() : 1.0;
            int a = (int) Math.floor(extra * (fr / sumFlex));
            w[i] += a;
            add += a;
        }
        w[cols - 1] += extra - add;
        return w;
    }

    /**
     * Starts each column at its spec minimum, then raises it to fit the header and every row's
     * String.valueOf text, each plus 2 × pad. The result is clamped between roughly three digits
     * wide and 220 scaled units. Row arrays shorter than the column, or null cells, are skipped.
     * All rows are measured on each render.
     */
    private int[] intrinsicColumnWidths(LayoutContext ctx, int cols, int pad) {
        int usable = Math.max(20, bw - pad * 2);
        int minCol = Math.max(ctx.scaled(28), ctx.font().width("000") + pad * 2);
        int maxCol = Math.max(minCol, ctx.scaled(220));
        int[] w = new int[cols];
        for (int i = 0; i < cols; i++) {
            ColumnSpec spec = columns.get(i);
            int v = spec.minWidth().resolveMinWidth(ctx, usable);
            v = Math.max(v, ctx.font().width(spec.header()) + pad * 2);
            for (Object[] row : rows) {
                if (i < row.length && row[i] != null) {
                    v = Math.max(v, ctx.font().width(String.valueOf(row[i])) + pad * 2);
                }
            }
            v = Mth.clamp(v, minCol, maxCol);
            w[i] = v;
        }
        return w;
    }

    private static int totalWidth(int[] widths) {
        int s = 0;
        for (int a : widths) {
            s += a;
        }
        return s;
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        // Registers the grid itself. DataTableWidget relies on this to receive input.
        out.add(this);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; other buttons return false.
        if (button != 0) {
            return false;
        }
        int cols = columns.size();
        if (cols == 0 || lastRenderContext == null) {
            return false;
        }
        int pad = hitPad;
        int[] colW = lastBodyColWidths.length == cols ? lastBodyColWidths : intrinsicColumnWidths(lastRenderContext, cols, pad);
        int rh = lastRh;
        int x = bx + pad;
        int y = by + pad;
        // The header hit range spans the full widget width but only the header row height.
        if (mouseY < y || mouseY >= y + rh || mouseX < bx || mouseX >= bx + bw) {
            // not on the header row; body cells are checked below
        } else {
            // scrollX is added so the point is compared against unscrolled column offsets.
            int relX = (int) mouseX - (bx + pad) + scrollX;
            x = 0;
            for (int c = 0; c < cols; c++) {
                if (relX >= x && relX < x + colW[c]) {
                    // Clicking the sorted column again flips its direction. A new column always
                    // starts ascending.
                    if (sortColumn == c) {
                        ascending = !ascending;
                    } else {
                        sortColumn = c;
                        ascending = true;
                    }
                    resort(c);
                    return true;
                }
                x += colW[c];
            }
        }
        // Body clicks need a callback and widths cached by a render with the same column count.
        if (onBodyCellClick == null || lastRenderContext == null || lastBodyColWidths.length != cols) {
            return false;
        }
        if (mouseY < lastBodyTop || mouseY >= lastBodyBottom || mouseX < bx + pad || mouseX >= bx + bw - pad) {
            return false;
        }
        int gap = lastRenderContext.spacing(SpacingToken.XS);
        int rowStride = lastRh + gap;
        int relY = (int) mouseY - lastBodyTop + scroll;
        if (relY < 0 || rowStride <= 0) {
            return false;
        }
        // Example: rh 18 and gap 2 give stride 20, so relY 39 maps to row 1. A click in a gap
        // counts for the row above it, and the index refers to the current sort order.
        int row = relY / rowStride;
        if (row < 0 || row >= rows.size()) {
            return false;
        }
        int relX = (int) mouseX - (bx + pad) + scrollX;
        int acc = 0;
        for (int c = 0; c < cols; c++) {
            int cw = lastBodyColWidths[c];
            if (relX >= acc && relX < acc + cw) {
                onBodyCellClick.accept(row, c);
                return true;
            }
            acc += cw;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the body area takes wheel input; the header and padding return false.
        if (mouseX < bx
                || mouseX >= bx + bw
                || mouseY < lastBodyTop
                || mouseY >= lastBodyBottom) {
            return false;
        }
        // Scrolls sideways when the table overflows and the input has a horizontal delta or Shift
        // is held. Shift with a vertical wheel uses deltaY for that.
        if (maxScrollX() > 0 && (Math.abs(deltaX) > 0.001 || Screen.hasShiftDown())) {
            double horizontalDelta = Math.abs(deltaX) > 0.001 ? deltaX : deltaY;
            scrollX = Mth.clamp(scrollX - (int) (horizontalDelta * 16.0), 0, maxScrollX());
        } else {
            // Positive deltaY moves toward the top at 12 pixels per unit; the horizontal branch
            // uses 16.
            scroll = Mth.clamp(scroll - (int) (deltaY * 12.0), 0, maxScroll());
        }
        // Any wheel event over the body is consumed, even when the offset is already at a limit.
        return true;
    }

    private int maxScrollX() {
        int visible = Math.max(0, bw - hitPad * 2);
        return Math.max(0, lastTableWidth - visible);
    }

    /**
     * Content height omits the trailing gap. For example, 10 rows with stride 20 and gap 2 give
     * 198, so a 150-pixel body allows 48 pixels of scroll. A gap of 2 is assumed before the first
     * render.
     */
    private int maxScroll() {
        int gap = lastRenderContext != null ? lastRenderContext.spacing(SpacingToken.XS) : 2;
        int rowStride = lastRh + gap;
        int visible = Math.max(0, lastBodyBottom - lastBodyTop);
        int content = rows.isEmpty() ? 0 : rows.size() * rowStride - gap;
        return Math.max(0, content - visible);
    }

    /**
     * Compares cells as case-insensitive text. Missing or null cells count as "", so they come
     * first when ascending. List.sort is stable, so equal keys keep their relative order.
     */
    private void resort(int column) {
        Comparator<Object[]> cmp = Comparator.comparing(a -> column < a.length && a[column] != null
                ? String.valueOf(a[column]) : "", String.CASE_INSENSITIVE_ORDER);
        if (!ascending) {
            cmp = cmp.reversed();
        }
        rows.sort(cmp);
    }

    /**
     * No per-tick state.
     */
    @Override
    public void tick(LayoutContext ctx) {
    }

    /**
     * Reports no hover targets.
     */
    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
    }
}
