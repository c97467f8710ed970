/*
 * Shows a scrollable table that draws only the rows overlapping its body viewport. The data source
 * supplies the rows, the cells, the comparators and the revision numbers. displayRows filters and
 * sorts those rows and caches the result until a revision, the filter or the sort changes, and it
 * trims the view model's selection to the rows it kept. layout measures column widths from sampled
 * rows and caches the scroll limits; renderSelf, hitTest and the input handlers then read those
 * caches together with the shared hover, scroll and inline-edit fields. Clicks can sort columns,
 * run cell handlers, start numeric inline edits or change the selection, and keys move the
 * selection or edit the buffer.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.table;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ColumnDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.TableDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.InlineTextEditor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Scrollable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.profile.FrameworkProfiler;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.StyledText;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMeasurer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.viewmodel.TableViewModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/** Virtualized table that only draws the visible rows; bound to a {@link TableViewModel}. */
public final class VirtualTable<R> extends GuiComponent implements Scrollable, Focusable, InlineTextEditor {
    /**
     * Column order defines the indices stored in sortCol, hoveredCol, inlineEditCol and
     * cachedColWidths, so all of them assume this list keeps the same size and order.
     */
    private final List<TableColumn<R>> columns;
    /**
     * Filled only by fromDescriptor; the bar that shows these actions is built in layout the first
     * time a selection exists.
     */
    private final List<ActionDescriptorRef> bulkActions;
    private TableDataSource<R> dataSource;
    private final TableStyle style;
    private TableViewModel viewModel;
    private CellTooltipHost tooltipHost;
    /**
     * Vertical pixel offset into the body; renderSelf caps it at the current max scroll, and
     * scrollBy and the scrollbar drag keep it within [0, max].
     */
    private int scrollY;

    /**
     * Horizontal pixel offset; layout and scrollByHorizontal clamp it to [0, cachedMaxScrollX],
     * and it is added to pointer X and subtracted from draw X.
     */
    private int scrollX;
    /**
     * Set only when a button-0 press lands on the scrollbar thumb, and cleared by the matching
     * release; while it is set, drags move scrollY.
     */
    private boolean scrollbarDrag;
    /**
     * Distance from the thumb's top edge to the pointer when the press began, so dragging keeps
     * the thumb under the same spot instead of snapping its top to the cursor.
     */
    private int thumbDragOffset;

    /**
     * Values from the last layout pass that click, hit-test and scroll handlers reuse; renderSelf
     * also rewrites cachedMaxScroll from the height it actually drew.
     */
    private int cachedMaxScroll;
    private int cachedMaxScrollX;
    private int cachedTableWidth;

    /**
     * Picks the base row height passed to ctx.rowHeight: 16 for COMPACT_ADMIN, 22 for PLAYER_SHOP,
     * 18 for ANALYTICS.
     */
    public enum TableStyle {
        COMPACT_ADMIN,
        PLAYER_SHOP,
        ANALYTICS
    }

    /**
     * Intrinsic widths from the last layout; a length that differs from columns.size(), including
     * the initial empty array, makes readers fall back to recomputing or to equal shares.
     */
    private int[] cachedColWidths = new int[0];
    private Bounds cachedBodyViewport = Bounds.EMPTY;
    /**
     * -1 means unsorted; otherwise it is an index into columns, and sortAsc gives the direction.
     */
    private int sortCol = -1;
    private boolean sortAsc = true;
    /**
     * Index into the full display-row list, not into the visible slice, and it can exceed the row
     * count when the pointer is below the last row; -1 means nothing is hovered.
     */
    private int hoveredRow = -1;
    private int hoveredCol = -1;
    /**
     * Cache key for displayRows; starting cacheSortCol at -2 (never a real sort value) and both
     * revisions at -1 makes the first call always rebuild.
     */
    private List<R> cachedDisplayRows = List.of();
    private String cacheFilterKey = "";
    private int cacheSortCol = -2;
    private boolean cacheSortAsc;
    private long cacheDataRevision = -1L;
    private long cacheSchemaRevision = -1L;
    private TableBulkActionsBar bulkBar;
    /**
     * Column ids whose clicks go to cellActionHandler and whose cells are drawn as buttons.
     */
    private final Set<String> actionColumnIds = new HashSet<>();
    private final Set<String> checkToggleColumnIds = new HashSet<>();
    private BiConsumer<R, String> cellActionHandler;
    private BiConsumer<R, String> checkToggleHandler;
    private BiConsumer<R, String> inlineTextCommit;
    /**
     * The default allows editing every inline-text cell; setInlineTextHandler restores this
     * default when given null.
     */
    private BiPredicate<R, String> inlineTextEnabled = (row, colId) -> true;
    /**
     * Inline edit target as display-row and column indices; a row of -1 means no edit is active,
     * and the buffer holds at most nine digits.
     */
    private int inlineEditRow = -1;
    private int inlineEditCol = -1;
    private String inlineEditBuffer = "";

    /**
     * Bulk action kept until layout turns it into an ActionDescriptor for the bulk bar;
     * fromDescriptor ensures onRun is never null.
     */
    private record ActionDescriptorRef(String id, Component title, Runnable onRun) {}

    /**
     * The columns list is stored by reference and not copied, so callers must not change it while
     * the table is live.
     */
    public VirtualTable(
            String id, List<TableColumn<R>> columns, TableDataSource<R> dataSource, TableStyle style) {
        super(id);
        this.columns = columns;
        this.dataSource = dataSource;
        this.style = style;
        this.bulkActions = new ArrayList<>();
    }


    /**
     * Each built column's cell function calls tableCell on the data source passed here, with that
     * column's ColumnDescriptor captured. An explicit style wins, and the descriptor's density key
     * is used only when style is null.
     */
    public static <R> VirtualTable<R> fromDescriptor(
            TableDescriptor desc, TableDataSource<R> dataSource, TableStyle style) {
        List<TableColumn<R>> cols = new ArrayList<>();
        for (ColumnDescriptor c : desc.columns()) {
            cols.add(new TableColumn<>(
                    c.id(),
                    c.title(),
                    c.widthWeight(),
                    c.rightAlign(),
                    c.sortable(),
                    c.cellKind(),
                    row -> dataSource.tableCell(c, row)));
        }
        // "player" and "shop" both map to PLAYER_SHOP and "analytics" maps to ANALYTICS; any other
        // key, the empty string included, gets COMPACT_ADMIN.
        TableStyle densityStyle = switch (desc.densityKey()) {
            case "player", "shop" -> TableStyle.PLAYER_SHOP;
            case "analytics" -> TableStyle.ANALYTICS;
            default -> TableStyle.COMPACT_ADMIN;
        };
        VirtualTable<R> table =
                new VirtualTable<>(desc.id(), cols, dataSource, style != null ? style : densityStyle);
        for (ActionDescriptor a : desc.bulkActions()) {
            // A null onRun is replaced with a no-op, so the bulk bar can run every action without
            // a null check.
            table.bulkActions.add(new ActionDescriptorRef(a.id(), a.title(), a.onRun() != null ? a.onRun() : () -> {}));
        }
        return table;
    }

    /**
     * Adopts the view model's sort only when it names a column (>= 0); otherwise, and when vm is
     * null, the table keeps its current sort. Setting cacheSortCol to -2 forces the next
     * displayRows call to re-sort.
     */
    public void bind(TableViewModel vm, CellTooltipHost host) {
        this.viewModel = vm;
        this.tooltipHost = host;
        if (vm != null && vm.sortColumn() >= 0) {
            this.sortCol = vm.sortColumn();
            this.sortAsc = vm.sortAscending();
            this.cacheSortCol = -2;
        }
    }

    /**
     * Bumping the revision forces a rebuild even when the new source reports the same revision
     * numbers as the old one.
     */
    public void setDataSource(TableDataSource<R> source) {
        this.dataSource = source;
        bumpDataRevision();
    }

    /**
     * Replaces the previous id set instead of merging into it; passing null clears every action
     * column while still installing the handler.
     */
    public void setCellActionHandler(Set<String> actionColumnIds, BiConsumer<R, String> handler) {
        this.actionColumnIds.clear();
        if (actionColumnIds != null) {
            this.actionColumnIds.addAll(actionColumnIds);
        }
        this.cellActionHandler = handler;
    }

    /**
     * Same replace-not-merge rule as setCellActionHandler, but for check-toggle columns.
     */
    public void setCheckToggleHandler(Set<String> columnIds, BiConsumer<R, String> handler) {
        this.checkToggleColumnIds.clear();
        if (columnIds != null) {
            this.checkToggleColumnIds.addAll(columnIds);
        }
        this.checkToggleHandler = handler;
    }

    public void setInlineTextHandler(BiConsumer<R, String> onCommit, BiPredicate<R, String> enabled) {
        this.inlineTextCommit = onCommit;
        this.inlineTextEnabled = enabled != null ? enabled : (row, col) -> true;
    }

    /**
     * Discards the pending edit without calling the commit handler; Escape uses this directly.
     */
    public void clearInlineEditor() {
        this.inlineEditRow = -1;
        this.inlineEditCol = -1;
        this.inlineEditBuffer = "";
    }

    /**
     * Resetting the cached revisions to -1 makes the next displayRows call rebuild, unless the
     * source itself reports -1, and markLayoutDirty schedules a new layout to remeasure the
     * columns.
     */
    public void bumpDataRevision() {
        this.cacheDataRevision = -1L;
        this.cacheSchemaRevision = -1L;
        markLayoutDirty();
    }

    private String rowKey(R row) {
        return dataSource.rowKey(row);
    }

    /**
     * The filter is stored only in the view model, so without one this call does nothing;
     * displayRows notices the change through cacheFilterKey.
     */
    public void setFilter(String f) {
        if (viewModel != null) viewModel.setFilter(f);
    }

    private String activeFilter() {
        return viewModel != null ? viewModel.filter() : "";
    }

    /**
     * Rebuilds only when the data or schema revision, the lowercased filter, or the sort column or
     * direction differs from the cached key. Filtering is a case-insensitive substring test on the
     * row's joined cell labels, so the filter "Iron" keeps a row whose search text is "Iron Ingot
     * 64 ". Sorting uses the source's comparator; a null comparator leaves the rows in filtered
     * order. The result is an immutable copy, so later changes to the source list cannot reach it.
     */
    private List<R> displayRows() {
        String filter = activeFilter().toLowerCase();
        long dataRev = dataSource.dataRevision();
        long schemaRev = dataSource.schemaRevision();
        if (dataRev == cacheDataRevision
                && schemaRev == cacheSchemaRevision
                && filter.equals(cacheFilterKey)
                && sortCol == cacheSortCol
                && sortAsc == cacheSortAsc) {
            return cachedDisplayRows;
        }
        List<R> working = new ArrayList<>(dataSource.rows());
        if (!filter.isEmpty()) {
            working.removeIf(r -> !safeRowSearchText(r).toLowerCase().contains(filter));
        }
        if (sortCol >= 0 && sortCol < columns.size()) {
            TableColumn<R> col = columns.get(sortCol);
            ColumnDescriptor desc = new ColumnDescriptor(
                    col.id(), col.header(), col.weight(), col.rightAlign(), col.sortable(), col.cellKind());
            Comparator<R> cmp = safeComparator(desc, sortAsc);
            if (cmp != null) {
                working.sort(cmp);
            }
        }
        cachedDisplayRows = List.copyOf(working);

        // Selection is trimmed to the rows still shown, so rows hidden by a filter also drop out
        // of the selection and the bulk bar count.
        if (viewModel != null) {
            Set<String> keys = new HashSet<>();
            for (R row : cachedDisplayRows) {
                keys.add(rowKey(row));
            }
            viewModel.retainKeys(keys);
        }
        // The cache key is written only after the rebuild finishes, so an exception above leaves
        // the old key and the next call retries.
        cacheFilterKey = filter;
        cacheSortCol = sortCol;
        cacheSortAsc = sortAsc;
        cacheDataRevision = dataRev;
        cacheSchemaRevision = schemaRev;
        return cachedDisplayRows;
    }

    /**
     * If building the search text fails, the row key is used as the search text, so the row can
     * still match a filter on its key.
     */
    private String safeRowSearchText(R row) {
        return GuiErrorBoundary.run(
                GuiSystem.TABLE,
                resolvedScreenName(),
                this,
                "rowSearch",
                () -> rowSearchText(row),
                () -> rowKey(row));
    }

    /**
     * Labels are joined with a trailing space after each one, so a filter without a space cannot
     * match text spanning two adjacent cells.
     */
    private String rowSearchText(R row) {
        StringBuilder sb = new StringBuilder();
        for (TableColumn<R> col : columns) {
            sb.append(safeCell(col, row).label().getString()).append(' ');
        }
        return sb.toString();
    }

    /**
     * A failing comparator lookup yields null, which displayRows treats as "leave unsorted".
     */
    private java.util.Comparator<R> safeComparator(ColumnDescriptor desc, boolean ascending) {
        return GuiErrorBoundary.run(
                GuiSystem.TABLE,
                resolvedScreenName(),
                this,
                "comparator:" + desc.id(),
                () -> dataSource.comparator(desc, ascending),
                () -> null);
    }

    /**
     * A failing cell function is reported under an operation name built from the column id and row
     * key, and the cell is drawn as a dash; beginInlineEdit recognises that dash.
     */
    private TableCell safeCell(TableColumn<R> col, R row) {
        return GuiErrorBoundary.run(
                GuiSystem.TABLE,
                resolvedScreenName(),
                this,
                "cell:" + col.id() + "/" + rowKey(row),
                () -> col.cell().apply(row),
                () -> TableCell.text(Component.literal("—")));
    }

    /**
     * Wraps user handlers so an exception is reported under the given operation, column and row
     * key instead of escaping the click handler.
     */
    private void runCellAction(String op, R row, String columnId, Runnable action) {
        GuiErrorBoundary.runVoid(
                GuiSystem.TABLE,
                resolvedScreenName(),
                this,
                op + ":" + columnId + "/" + rowKey(row),
                action);
    }

    /**
     * Falls back to the class's simple name when the screen name is null or blank, so error
     * reports always carry a label.
     */
    private String resolvedScreenName() {
        String name = screenName();
        return name != null && !name.isBlank() ? name : getClass().getSimpleName();
    }

    /**
     * Priority runs from the view model's LOADING, to its ERROR, to the source's LOADING or ERROR,
     * to the row count. EMPTY is judged on the filtered rows, so a filter that matches nothing
     * shows the source's empty message.
     */
    private TableLoadState effectiveState(List<R> rows) {
        if (viewModel != null && viewModel.loadState() == TableLoadState.LOADING) return TableLoadState.LOADING;
        if (viewModel != null && viewModel.loadState() == TableLoadState.ERROR) return TableLoadState.ERROR;
        TableLoadState fromSource = dataSource.loadState();
        if (fromSource == TableLoadState.LOADING || fromSource == TableLoadState.ERROR) return fromSource;
        return rows.isEmpty() ? TableLoadState.EMPTY : TableLoadState.READY;
    }

    private int rowHeight(GuiContext ctx) {
        return switch (style) {
            case COMPACT_ADMIN -> ctx.rowHeight(16);
            case PLAYER_SHOP -> ctx.rowHeight(22);
            case ANALYTICS -> ctx.rowHeight(18);
        };
    }

    private int headerHeight(GuiContext ctx) {
        return ctx.spacing(20);
    }

    /**
     * The bulk strip takes space only when bulk actions exist, a view model is bound and at least
     * one row is selected; otherwise the table body starts at the top.
     */
    private int bulkBarHeight(GuiContext ctx) {
        if (bulkActions.isEmpty() || viewModel == null || viewModel.selectionCount() <= 0) return 0;
        return ctx.spacing(24);
    }

    /**
     * The order matters: bulkH decides the body viewport, displayRows must exist before the widths
     * are measured, and the widths must exist before the table width. The bar is created once, on
     * the first layout with a selection, and then reused.
     */
    @Override
    public void layout(GuiContext ctx, Bounds available) {
        setBounds(available);
        int bulkH = bulkBarHeight(ctx);
        if (bulkH > 0 && bulkBar == null) {
            List<ActionDescriptor> actions = bulkActions.stream()
                    .map(r -> new ActionDescriptor(r.id(), r.title(), r.onRun(), ActionDescriptor.ActionStyle.SECONDARY))
                    .toList();
            bulkBar = new TableBulkActionsBar(id() + "_bulk", actions, () -> viewModel == null ? 0 : viewModel.selectionCount());
        }
        if (bulkBar != null && bulkH > 0) {
            bulkBar.layout(ctx, new Bounds(available.x(), available.y(), available.width(), bulkH));
        }
        cachedBodyViewport = bodyViewport(ctx);
        List<R> rows = displayRows();
        cachedColWidths = computeIntrinsicColWidths(ctx, rows);
        // The scrollbar gutter is reserved only when vertical scrolling is possible, so the
        // columns fill the remaining width; for example 320 wide with a gutter of 10 gives a 310
        // content width.
        int contentViewportW = Math.max(1, bounds().width() - verticalScrollbarGutter(ctx, maxBodyScroll(ctx)));
        cachedTableWidth = tableLayoutWidth(ctx, contentViewportW, cachedColWidths);
        cachedMaxScroll = maxBodyScroll(ctx);
        // The horizontal range is measured against the full bounds width: a 500 px table in 320 px
        // bounds gives a max scrollX of 180.
        cachedMaxScrollX = Math.max(0, cachedTableWidth - bounds().width());
        scrollX = Mth.clamp(scrollX, 0, cachedMaxScrollX);
        applyLayout(available);
    }

    /**
     * The table is never narrower than the viewport; natural widths of 420 in a 300 viewport keep
     * 420 and scroll, while 200 stretches to 300. With no columns or only zero widths it uses at
     * least spacing(80).
     */
    private int tableLayoutWidth(GuiContext ctx, int viewportW, int[] colWidths) {
        int naturalW = sumWidths(colWidths);
        if (naturalW <= 0) return Math.max(ctx.spacing(80), viewportW);
        return naturalW > viewportW ? naturalW : viewportW;
    }

    /**
     * Each column's width is the widest of the minimum text width, its header, and the labels of
     * the first COLUMN_SAMPLE_ROW_LIMIT display rows, each with padding on both sides. The result
     * is then clamped between minTextCol and a cap. Labels in rows beyond the sample can be wider
     * than the column and are shown ellipsized with a tooltip.
     */
    private int[] computeIntrinsicColWidths(GuiContext ctx, List<R> rows) {
        int[] widths = new int[columns.size()];
        int cellPad = Math.max(4, ctx.hSpacing(4));
        int minTextCol = Math.max(ctx.hSpacing(28), ctx.font().width("000") + cellPad * 2);
        int maxTextCol = Math.max(minTextCol, ctx.hSpacing(220));
        int buttonMin = Math.max(ctx.hSpacing(42), ctx.font().width("Claim") + cellPad * 2);
        int iconSize = itemIconSize(ctx);
        int iconReserve = iconSize + cellPad;

        for (int i = 0; i < columns.size(); i++) {
            TableColumn<R> col = columns.get(i);
            boolean itemCol = col.cellKind() == ColumnCellKind.ITEM_LABEL;
            int width = Math.max(minTextCol, ctx.font().width(col.header().getString()) + cellPad * 2);
            int sampleLimit = Math.min(rows.size(), COLUMN_SAMPLE_ROW_LIMIT);
            for (int ri = 0; ri < sampleLimit; ri++) {
                TableCell cell = safeCell(col, rows.get(ri));
                width = Math.max(width, ctx.font().width(cell.label().getString()) + cellPad * 2);
            }
            // Item columns get room for the icon on top of the text width, and their cap is raised
            // by the same amount so the icon never eats into the text allowance.
            if (itemCol) width += iconReserve;
            if (actionColumnIds.contains(col.id())) width = Math.max(width, buttonMin);
            // Inline-text columns are kept wide enough for a five-digit value, and check-toggle
            // columns for the box plus its "Max" label.
            if (col.cellKind() == ColumnCellKind.INLINE_TEXT) {
                width = Math.max(width, Math.max(ctx.hSpacing(52), ctx.font().width("99999") + cellPad * 2));
            }
            if (col.cellKind() == ColumnCellKind.CHECK_TOGGLE) {
                width = Math.max(width, ctx.font().width("Max") + cellPad * 2 + ctx.spacing(18));
            }
            // Example with cellPad 4: a 250 px sampled label gives 258, which is cut to
            // maxTextCol; a 20 px header gives 28 and is then raised to minTextCol if that is
            // larger.
            int cap = maxTextCol + (itemCol ? iconReserve : 0);
            widths[i] = Math.min(Math.max(width, minTextCol), cap);
        }
        return widths;
    }

    /**
     * Once created, the bulk bar stays the only child, so the base component can route layout and
     * events to it.
     */
    @Override
    protected List<GuiComponent> children() {
        return bulkBar != null ? List.of(bulkBar) : List.of();
    }

    /**
     * The table area starts below the bulk strip. Any state other than READY draws a centred
     * message card and returns before hover, clipping or tooltip work, clearing the tooltip so it
     * cannot linger.
     */
    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int bulkH = bulkBarHeight(ctx);
        int tableY = b.y() + bulkH;
        int tableH = b.height() - bulkH;
        Bounds tableBounds = new Bounds(b.x(), tableY, b.width(), tableH);
        if (ctx.theme().paintsPanelBackground()) {
            RoundRects.fill(
                    graphics,
                    tableBounds.x(),
                    tableBounds.y(),
                    tableBounds.width(),
                    tableBounds.height(),
                    ctx.theme().radiusSmall(),
                    ctx.theme().surface());
        }

        List<R> rows = displayRows();
        TableLoadState state = effectiveState(rows);
        if (state != TableLoadState.READY) {
            drawStateMessage(graphics, ctx, tableBounds, state);
            clearTooltip();
            return;
        }

        int rh = rowHeight(ctx);
        int hh = headerHeight(ctx);
        // Uses the layout widths when their count still matches the columns, and otherwise
        // remeasures here so drawing never indexes past the array.
        int[] intrinsic =
                cachedColWidths.length == columns.size() ? cachedColWidths : computeIntrinsicColWidths(ctx, rows);
        int tableW = cachedTableWidth > 0 ? cachedTableWidth : tableLayoutWidth(ctx, tableBounds.width(), intrinsic);
        int[] colWidths = layoutColWidths(tableW, intrinsic);
        int bodyY = tableBounds.y() + hh;
        int bodyH = tableBounds.height() - hh;
        int drawX = tableBounds.x() - scrollX;
        int totalRows = rows.size();
        // The max scroll is recomputed from the real body height and written back so clicks and
        // scroll checks see the drawn value; scrollY is capped here because the row count may have
        // shrunk since the last scroll.
        int maxScroll = Math.max(0, totalRows * rh - bodyH);
        cachedMaxScroll = maxScroll;
        scrollY = Math.min(scrollY, maxScroll);
        // Only visible rows are walked: with rh 16 and scrollY 40, drawing starts at row 2, placed
        // 8 px above bodyY so the partly scrolled row shows clipped, and the loop stops once y
        // passes the body bottom.
        int firstRow = scrollY / rh;
        int y = bodyY - (scrollY % rh);
        int rowsDrawn = 0;
        int gutter = verticalScrollbarGutter(ctx, maxScroll);

        // Hover is refreshed before the rows are drawn so the highlight and the button hot state
        // match this frame's pointer; a blocking overlay suppresses hover unless the table sits
        // inside the modal root.
        if (!blocksUnderlyingInteraction(ctx)) {
            syncHoverFromPointer(ctx, tableBounds, hh, rh, colWidths);
        } else {
            hoveredRow = -1;
            hoveredCol = -1;
            clearTooltip();
        }

        // The body clip leaves out the scrollbar gutter, so rows cannot paint under the scrollbar.
        ctx.pushClip(graphics, new Bounds(tableBounds.x(), bodyY, Math.max(1, tableBounds.width() - gutter), bodyH));
        for (int r = firstRow; r < totalRows && y < bodyY + bodyH; r++) {
            R rowData = rows.get(r);
            boolean selected = viewModel != null && viewModel.isSelected(rowKey(rowData));
            if (selected) {
                // The selection fill takes precedence over the hover fill, and both span the
                // visible table width without the horizontal scroll shift.
                graphics.fill(tableBounds.x(), y, tableBounds.right(), y + rh, ctx.theme().resolveControlFill(ctx.theme().active()));
            } else if (r == hoveredRow) {
                graphics.fill(tableBounds.x(), y, tableBounds.right(), y + rh, ctx.theme().resolveControlFill(ctx.theme().hover()));
            }
            drawRow(graphics, ctx, drawX, y, rh, colWidths, rowData, r);
            y += rh;
            rowsDrawn++;
        }
        ctx.popClip(graphics);

        // The header is drawn after the rows, in its own clip, at the scrolled X with the full
        // table width, so it lines up with the columns and stays pinned while the body scrolls.
        ctx.pushClip(graphics, new Bounds(tableBounds.x(), tableBounds.y(), Math.max(1, tableBounds.width() - gutter), hh));
        drawHeader(graphics, ctx, new Bounds(drawX, tableBounds.y(), tableW, tableBounds.height()), hh, colWidths);
        ctx.popClip(graphics);

        renderVerticalScrollbar(graphics, ctx, tableBounds, bodyY, bodyH, maxScroll);

        // The tooltip is updated last, because it needs the hover indices set above and the widths
        // actually used for drawing.
        if (!blocksUnderlyingInteraction(ctx)) {
            updateTruncationTooltip(ctx, tableBounds, hh, colWidths, rows);
        }
        FrameworkProfiler.recordTableRender(rowsDrawn, totalRows);
    }

    /**
     * The title comes from the source for LOADING and EMPTY, with fixed text for ERROR; a detail
     * line is added only for ERROR with a non-blank error message. The card width fits the wider
     * text plus padding, capped to the bounds minus spacing(24) but never below 80.
     */
    private void drawStateMessage(GuiGraphics g, GuiContext ctx, Bounds b, TableLoadState state) {
        Component title = switch (state) {
            case LOADING -> dataSource.loadingMessage();
            case ERROR -> Component.literal("Unable to load rows");
            case EMPTY -> dataSource.emptyMessage();
            default -> Component.empty();
        };
        Component detail = state == TableLoadState.ERROR ? dataSource.errorMessage() : Component.empty();
        int pad = ctx.padding(8);
        int titleW = ctx.font().width(title);
        int detailW = detail.getString().isBlank() ? 0 : ctx.font().width(detail);
        int cardW = Math.min(Math.max(titleW, detailW) + pad * 2, Math.max(80, b.width() - ctx.spacing(24)));
        int cardH = ctx.font().lineHeight + pad * 2;
        if (!detail.getString().isBlank()) cardH += ctx.font().lineHeight + ctx.vSpacing(3);
        int x = b.x() + Math.max(0, (b.width() - cardW) / 2);
        int y = b.y() + Math.max(0, (b.height() - cardH) / 2);
        int border = switch (state) {
            case LOADING -> ctx.theme().info();
            case ERROR -> ctx.theme().danger();
            case EMPTY -> ctx.theme().borderSubtle();
            default -> ctx.theme().borderSubtle();
        };
        RoundRects.fill(
                g,
                x,
                y,
                cardW,
                cardH,
                ctx.theme().radiusMedium(),
                ctx.theme().resolveControlFill(ctx.theme().surfaceElevated()));
        RoundRects.plate(
                g, x, y, cardW, cardH, ctx.theme().radiusMedium(), 0, border);
        int tx = x + pad;
        int ty = y + pad;
        g.drawString(
                ctx.font(),
                title,
                tx,
                ty,
                state == TableLoadState.ERROR ? ctx.theme().danger() : ctx.theme().textMuted(),
                false);
        if (!detail.getString().isBlank()) {
            g.drawString(ctx.font(), detail, tx, ty + ctx.font().lineHeight + ctx.vSpacing(3), ctx.theme().textMuted(), false);
        }
    }

    /**
     * b.x() is the scrolled draw X, so the header labels move with horizontal scroll; the sorted
     * column gets " ^" for ascending or " v" for descending, and right-aligned headers keep a 4 px
     * inset.
     */
    private void drawHeader(GuiGraphics g, GuiContext ctx, Bounds b, int hh, int[] colWidths) {
        int x = b.x();
        int y = b.y();
        // Themes without a panel background get just a one-pixel divider instead of a filled
        // header; the strong bottom line is drawn in both cases.
        if (ctx.theme().paintsPanelBackground()) {
            g.fill(b.x(), y, b.right(), y + hh, ctx.theme().surfaceElevated());
        } else {
            g.fill(b.x(), y + hh - 1, b.right(), y + hh, ctx.theme().borderSubtle());
        }
        for (int i = 0; i < columns.size(); i++) {
            TableColumn<R> col = columns.get(i);
            Component header = col.header();
            String label = header.getString();
            if (sortCol == i) {
                label = label + (sortAsc ? " ^" : " v");
            }
            int tx = col.rightAlign()
                    ? x + colWidths[i] - ctx.font().width(label) - 4
                    : x + 4;
            g.drawString(ctx.font(), label, tx, y + (hh - ctx.font().lineHeight) / 2, ctx.theme().textMuted(), false);
            x += colWidths[i];
        }
        g.fill(b.x(), y + hh - 1, b.right(), y + hh, ctx.theme().borderStrong());
    }

    /**
     * Never smaller than 12 px, whatever the spacing scale.
     */
    private int itemIconSize(GuiContext ctx) {
        return Math.max(12, ctx.spacing(16));
    }

    /**
     * Each cell is drawn by the first match in this order: inline text, check toggle, action
     * column, item label, plain text. An action cell whose label is exactly "-" is not drawn as a
     * button but falls through to the item or text drawing, so rows without an action show a plain
     * dash.
     */
    private void drawRow(GuiGraphics g, GuiContext ctx, int rowX, int y, int rh, int[] colWidths, R row, int rowIndex) {
        int x = rowX;
        TextMeasurer measurer = new TextMeasurer(ctx.font());
        for (int i = 0; i < columns.size(); i++) {
            TableColumn<R> col = columns.get(i);
            TableCell cell = safeCell(col, row);
            String full = cell.label().getString();
            if (col.cellKind() == ColumnCellKind.INLINE_TEXT) {
                drawInlineTextCell(g, ctx, measurer, x, y, rh, colWidths[i], col, cell, row, rowIndex, i);
            } else if (col.cellKind() == ColumnCellKind.CHECK_TOGGLE) {
                drawCheckToggleCell(g, ctx, x, y, rh, colWidths[i], col, cell);
            } else if (actionColumnIds.contains(col.id()) && !"-".equals(full)) {
                String text = measurer.ellipsize(cell.label(), colWidths[i] - 8);
                // The button width is at least spacing(42) and the label width plus spacing(14),
                // but never more than the column minus 8 px.
                int buttonW = Math.min(colWidths[i] - 8, Math.max(ctx.spacing(42), ctx.font().width(text) + ctx.spacing(14)));
                int buttonH = Math.min(rh - 4, ctx.spacing(18));
                int bx = x + Math.max(4, (colWidths[i] - buttonW) / 2);
                int by = y + (rh - buttonH) / 2;
                boolean hot = hoveredRow == rowIndex && hoveredCol == i;
                int bg = hot ? ctx.theme().accentHover() : ctx.theme().accent();
                RoundRects.fill(g, bx, by, buttonW, buttonH, ctx.theme().radiusSmall(), bg);
                int tx = bx + (buttonW - ctx.font().width(text)) / 2;
                g.drawString(
                        ctx.font(),
                        text,
                        tx,
                        y + (rh - ctx.font().lineHeight) / 2,
                        -1,
                        false);
            } else if (col.cellKind() == ColumnCellKind.ITEM_LABEL) {
                drawItemLabelCell(g, ctx, measurer, x, y, rh, colWidths[i], col.rightAlign(), cell);
            } else {
                drawTextCell(g, ctx, measurer, cell, colWidths[i], col.rightAlign(), x, y, rh);
            }
            x += colWidths[i];
        }
    }

    /**
     * The field is at least spacing(36) wide even in a narrower column. While this cell is being
     * edited it shows the edit buffer, not the cell label. Disabled cells use muted colours and
     * show "-" instead of blank text.
     */
    private void drawInlineTextCell(GuiGraphics g, GuiContext ctx, TextMeasurer measurer,
            int x, int y, int rh, int colW, TableColumn<R> col, TableCell cell, R row, int rowIndex, int colIndex) {
        boolean enabled = inlineTextEnabled.test(row, col.id());
        int pad = 4;
        int fieldW = Math.max(ctx.spacing(36), colW - pad * 2);
        int fieldH = Math.min(rh - 4, ctx.spacing(18));
        int fx = x + Math.max(pad, (colW - fieldW) / 2);
        int fy = y + (rh - fieldH) / 2;
        int bg = ctx.theme().resolveControlFill(enabled ? ctx.theme().surfaceElevated() : ctx.theme().surface());
        int border = enabled ? ctx.theme().borderStrong() : ctx.theme().borderSubtle();
        RoundRects.fill(g, fx, fy, fieldW, fieldH, ctx.theme().radiusSmall(), bg);
        RoundRects.plate(g, fx, fy, fieldW, fieldH, ctx.theme().radiusSmall(), 0, border);
        boolean editing = inlineEditRow == rowIndex && inlineEditCol == colIndex;
        String shown = editing ? inlineEditBuffer : cell.label().getString();
        if (!enabled) {
            shown = shown.isBlank() ? "-" : shown;
        }
        String text = measurer.ellipsize(Component.literal(shown), fieldW - 8);
        int color = enabled ? ctx.theme().textPrimary() : ctx.theme().textMuted();
        int tx = fx + (fieldW - ctx.font().width(text)) / 2;
        g.drawString(ctx.font(), text, tx, y + (rh - ctx.font().lineHeight) / 2, color, false);
        if (editing) {
            // The caret goes just after the centred text, which matches the buffer only ever
            // growing or shrinking at its end.
            int caretX = fx + (fieldW + ctx.font().width(text)) / 2;
            g.fill(caretX, fy + 3, caretX + 1, fy + fieldH - 3, ctx.theme().accent());
        }
    }

    /**
     * UiGlyphs.isCheckOn applied to the cell label decides the checked state, and the label's
     * width is used only to centre the content; the text drawn beside the box is always "Max". The
     * box is at most 12 px and at most the row height minus 6.
     */
    private void drawCheckToggleCell(GuiGraphics g, GuiContext ctx, int x, int y, int rh, int colW, TableColumn<R> col,
            TableCell cell) {
        int pad = 4;
        int box = Math.min(12, rh - 6);
        int label = ctx.font().width(cell.label().getString());
        int contentW = box + ctx.spacing(4) + label;
        int start = x + Math.max(pad, (colW - contentW) / 2);
        int by = y + (rh - box) / 2;
        boolean checked = com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.UiGlyphs.isCheckOn(cell.label().getString());
        int border = ctx.theme().borderStrong();
        int fill = ctx.theme().resolveControlFill(checked ? ctx.theme().accent() : ctx.theme().surfaceElevated());
        RoundRects.fill(g, start, by, box, box, 2, fill);
        RoundRects.plate(g, start, by, box, box, 2, 0, border);
        if (checked) {
            int markX = start + (box - ctx.font().width("x")) / 2;
            g.drawString(ctx.font(), "x", markX, by + (box - ctx.font().lineHeight) / 2, -1, false);
        }
        g.drawString(ctx.font(), "Max", start + box + ctx.spacing(4), y + (rh - ctx.font().lineHeight) / 2,
                ctx.theme().textPrimary(), false);
    }

    /**
     * When an icon is present, its width plus a gap is taken from the text space. Right-aligned
     * cells pack the icon and ellipsized text against the right padding, with the icon first.
     * Left-aligned cells advance a cursor past the icon. renderItemDecorations adds the item's
     * overlays on top of the icon.
     */
    private void drawItemLabelCell(GuiGraphics g, GuiContext ctx, TextMeasurer measurer, int x, int y, int rh,
            int colW, boolean rightAlign, TableCell cell) {
        int pad = 4;
        int iconSize = itemIconSize(ctx);
        int iconGap = ctx.spacing(4);
        boolean showIcon = cell.hasIcon();
        int iconBlock = showIcon ? iconSize + iconGap : 0;
        int textMaxW = Math.max(8, colW - pad * 2 - iconBlock);
        String text = measurer.ellipsize(cell.label(), textMaxW);
        int textW = ctx.font().width(text);
        int ty = y + (rh - ctx.font().lineHeight) / 2;
        if (rightAlign) {
            int contentW = textW + iconBlock;
            int start = x + colW - pad - contentW;
            if (showIcon) {
                int iy = y + (rh - iconSize) / 2;
                g.renderItem(cell.icon(), start, iy);
                g.renderItemDecorations(ctx.font(), cell.icon(), start, iy);
            }
            drawItemLabelText(g, ctx, measurer, cell, textMaxW, start + iconBlock, ty);
        } else {
            int cursor = x + pad;
            if (showIcon) {
                int iy = y + (rh - iconSize) / 2;
                g.renderItem(cell.icon(), cursor, iy);
                g.renderItemDecorations(ctx.font(), cell.icon(), cursor, iy);
                cursor += iconBlock;
            }
            drawItemLabelText(g, ctx, measurer, cell, textMaxW, cursor, ty);
        }
    }

    /**
     * Labels with their own colours are drawn as components with a white base when they fit, which
     * keeps their per-span styling. Ellipsizing yields a plain string, so truncated coloured
     * labels are drawn in the label's dominant colour, with the theme text colour as fallback.
     */
    private void drawTextCell(GuiGraphics g, GuiContext ctx, TextMeasurer measurer, TableCell cell, int colW,
            boolean rightAlign, int x, int y, int rh) {
        Component label = cell.label();
        int pad = 4;
        int textMaxW = Math.max(8, colW - pad * 2);
        int ty = y + (rh - ctx.font().lineHeight) / 2;
        if (StyledText.hasCustomColor(label)) {
            int tx = rightAlign
                    ? x + colW - pad - Math.min(textMaxW, ctx.font().width(label))
                    : x + pad;
            if (ctx.font().width(label) <= textMaxW) {
                g.drawString(ctx.font(), label, tx, ty, 0xFFFFFFFF, false);
            } else {
                int flat = StyledText.dominantArgb(label, ctx.theme().textPrimary());
                String text = measurer.ellipsize(label, textMaxW);
                int textW = ctx.font().width(text);
                tx = rightAlign ? x + colW - pad - textW : x + pad;
                g.drawString(ctx.font(), text, tx, ty, flat, false);
            }
            return;
        }
        String text = measurer.ellipsize(label, textMaxW);
        int tx = rightAlign ? x + colW - ctx.font().width(text) - pad : x + pad;
        g.drawString(ctx.font(), text, tx, ty, ctx.theme().textPrimary(), false);
    }

    /**
     * Same colour rules as drawTextCell, but the caller has already placed the text after the
     * icon, so no alignment is done here.
     */
    private void drawItemLabelText(GuiGraphics g, GuiContext ctx, TextMeasurer measurer, TableCell cell, int textMaxW,
            int tx, int ty) {
        Component label = cell.label();
        if (StyledText.hasCustomColor(label)) {
            if (ctx.font().width(label) <= textMaxW) {
                g.drawString(ctx.font(), label, tx, ty, 0xFFFFFFFF, false);
            } else {
                int flat = StyledText.dominantArgb(label, ctx.theme().textPrimary());
                String text = measurer.ellipsize(label, textMaxW);
                g.drawString(ctx.font(), text, tx, ty, flat, false);
            }
            return;
        }
        String text = measurer.ellipsize(label, textMaxW);
        g.drawString(ctx.font(), text, tx, ty, ctx.theme().textPrimary(), false);
    }

    /**
     * For an item cell with an icon, the item's own tooltip lines are shown, but only while a
     * world is loaded and the lines are not empty. Otherwise a tooltip appears only when
     * ellipsizing changed the label. The 8 px padding, plus the icon and gap for item columns,
     * mirrors the space the drawing code gives the text. The 12 px offset keeps the tooltip from
     * sitting under the pointer.
     */
    private void updateTruncationTooltip(GuiContext ctx, Bounds b, int hh, int[] colWidths, List<R> rows) {
        if (tooltipHost == null || hoveredRow < 0 || hoveredCol < 0 || hoveredRow >= rows.size()) {
            clearTooltip();
            return;
        }
        R row = rows.get(hoveredRow);
        TableColumn<R> col = columns.get(hoveredCol);
        TableCell full = safeCell(col, row);
        if (col.cellKind() == ColumnCellKind.ITEM_LABEL && full.hasIcon()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                List<Component> lines = Screen.getTooltipFromItem(mc, full.icon());
                if (!lines.isEmpty()) {
                    tooltipHost.showCellTooltip(lines, ctx.mouseX() + 12, ctx.mouseY() + 12);
                    return;
                }
            }
        }
        TextMeasurer measurer = new TextMeasurer(ctx.font());
        int textPad = col.cellKind() == ColumnCellKind.ITEM_LABEL ? 8 + itemIconSize(ctx) + ctx.spacing(4) : 8;
        String ell = measurer.ellipsize(full.label(), colWidths[hoveredCol] - textPad);
        if (!full.label().getString().equals(ell)) {
            tooltipHost.showCellTooltip(full.label(), ctx.mouseX() + 12, ctx.mouseY() + 12);
        } else {
            clearTooltip();
        }
    }

    private void clearTooltip() {
        if (tooltipHost != null) {
            tooltipHost.clearCellTooltip();
        }
    }

    /**
     * Plain sum with no overflow guard; the widths are capped per column, so the total stays small
     * for any realistic column count.
     */
    private static int sumWidths(int[] widths) {
        int total = 0;
        for (int w : widths) {
            total += w;
        }
        return total;
    }

    /**
     * With a wrong-length input, each column gets an equal share, at least 1. When the table is no
     * wider than the natural widths they are returned as is, and horizontal scroll covers the
     * rest. Extra width is shared by weight, with a weight of zero or less counted as 1: extra 101
     * with weights 1, 2, 2 adds 20, 40 and 40, and the last column gets the leftover 1.
     */
    private int[] layoutColWidths(int tableW, int[] intrinsic) {
        if (columns.isEmpty()) return new int[0];
        if (intrinsic.length != columns.size()) {
            intrinsic = new int[columns.size()];
            int fallback = Math.max(1, tableW / columns.size());
            java.util.Arrays.fill(intrinsic, fallback);
        }
        int naturalW = sumWidths(intrinsic);
        if (naturalW <= 0) {
            return distributeByWeight(tableW, intrinsic);
        }
        if (tableW <= naturalW) return intrinsic.clone();
        int[] layout = intrinsic.clone();
        int extra = tableW - naturalW;
        int weightSum = 0;
        for (TableColumn<R> col : columns) weightSum += col.weight() <= 0 ? 1 : col.weight();
        if (weightSum <= 0) weightSum = columns.size();
        int distributed = 0;
        for (int i = 0; i < columns.size(); i++) {
            int wt = columns.get(i).weight() <= 0 ? 1 : columns.get(i).weight();
            int add = extra * wt / weightSum;
            layout[i] += add;
            distributed += add;
        }
        layout[columns.size() - 1] += (extra - distributed);
        return layout;
    }

    /**
     * Input paths use this overload, built on the widths cached by layout, so their hit areas
     * agree with the last drawn frame.
     */
    private int[] layoutColWidths(int tableW) {
        int[] intrinsic = cachedColWidths.length == columns.size()
                ? cachedColWidths
                : new int[columns.size()];
        if (cachedColWidths.length != columns.size() && !columns.isEmpty()) {
            int fallback = Math.max(1, tableW / columns.size());
            java.util.Arrays.fill(intrinsic, fallback);
        }
        return layoutColWidths(tableW, intrinsic);
    }

    /**
     * Adds whatever tableW leaves after the floor widths, split by weight, with the
     * integer-division remainder going to the last column; when the floor already fills tableW
     * nothing is added.
     */
    private int[] distributeByWeight(int tableW, int[] floor) {
        int[] w = floor.length == columns.size() ? floor.clone() : new int[columns.size()];
        int weightSum = 0;
        for (TableColumn<R> col : columns) weightSum += col.weight() <= 0 ? 1 : col.weight();
        if (weightSum <= 0) weightSum = columns.size();
        int used = sumWidths(w);
        int remaining = Math.max(0, tableW - used);
        int distributed = 0;
        for (int i = 0; i < columns.size(); i++) {
            int wt = columns.get(i).weight() <= 0 ? 1 : columns.get(i).weight();
            int add = remaining * wt / weightSum;
            w[i] += add;
            distributed += add;
        }
        if (!columns.isEmpty()) w[columns.size() - 1] += (remaining - distributed);
        return w;
    }

    /**
     * relX must already include scrollX; -1 means the point lies past the last column.
     */
    private int columnIndexAt(int relX) {
        int tableW = cachedTableWidth > 0 ? cachedTableWidth : bounds().width();
        int[] widths = layoutColWidths(tableW);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            if (relX >= x && relX < x + widths[i]) return i;
            x += widths[i];
        }
        return -1;
    }

    /**
     * The checks run in a fixed order: the bounds, then a blocking overlay, then the scrollbar
     * track (button 0 only), then the header, then the body. A header click on a gap or on an
     * unsortable column is still consumed. In the body, a check toggle comes first, then an action
     * column, then an inline edit, and otherwise the click selects the row.
     */
    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!bounds().contains((int) mouseX, (int) mouseY)) return false;
        if (blocksUnderlyingInteraction(ctx)) return false;
        int bulkH = bulkBarHeight(ctx);
        int hh = headerHeight(ctx);
        int tableY = bounds().y() + bulkH;
        int bodyY = tableY + hh;
        int bodyH = Math.max(0, bounds().height() - bulkH - hh);
        int maxScroll = cachedMaxScroll;
        Bounds track = verticalScrollbarTrack(ctx, bounds(), bodyY, bodyH, maxScroll);
        // A press on the thumb starts a drag that keeps the grab offset. A press elsewhere on the
        // track centres the thumb on the pointer, through a half-thumb offset, without starting a
        // drag.
        if (button == 0 && !track.isEmpty() && track.contains((int) mouseX, (int) mouseY)) {
            Bounds thumb = verticalScrollbarThumb(ctx, track, maxScroll);
            if (thumb.contains((int) mouseX, (int) mouseY)) {
                scrollbarDrag = true;
                thumbDragOffset = (int) mouseY - thumb.y();
            } else {
                thumbDragOffset = thumb.height() / 2;
            }
            scrollToScrollbarY(ctx, track, maxScroll, (int) mouseY);
            return true;
        }
        int relX = (int) mouseX - bounds().x() + scrollX;
        if ((int) mouseY < tableY + hh) {
            int tableW = cachedTableWidth > 0 ? cachedTableWidth : bounds().width();
            int[] widths = layoutColWidths(tableW);
            int x = 0;
            for (int i = 0; i < columns.size(); i++) {
                if (relX >= x && relX < x + widths[i] && columns.get(i).sortable()) {
                    // Clicking the same column cycles ascending, descending, then unsorted; a
                    // different column starts ascending. The view model is told, and
                    // markLayoutDirty makes the next layout re-sort and remeasure.
                    if (sortCol == i && sortAsc) sortAsc = false;
                    else if (sortCol == i) {
                        sortCol = -1;
                        sortAsc = true;
                    } else {
                        sortCol = i;
                        sortAsc = true;
                    }
                    if (viewModel != null) viewModel.setSort(sortCol, sortAsc);
                    markLayoutDirty();
                    return true;
                }
                x += widths[i];
            }
            return true;
        }
        int rh = rowHeight(ctx);
        // relY adds scrollY, so the row index is a display-row index; a click below the last row
        // gives an index past the end and changes nothing.
        int relY = (int) mouseY - tableY - hh + scrollY;
        if (relY >= 0) {
            int row = relY / rh;
            List<R> rows = displayRows();
            int col = columnIndexAt(relX);
            if (row < rows.size() && col >= 0 && col < columns.size()) {
                TableColumn<R> column = columns.get(col);
                // Check-toggle columns fall back to the cell action handler when no toggle handler
                // is set, and the click is consumed even when neither handler exists.
                if (button == 0 && checkToggleColumnIds.contains(column.id())) {
                    R rowData = rows.get(row);
                    if (checkToggleHandler != null) {
                        runCellAction(
                                "checkToggle",
                                rowData,
                                column.id(),
                                () -> checkToggleHandler.accept(rowData, column.id()));
                    } else if (cellActionHandler != null) {
                        runCellAction(
                                "cellAction",
                                rowData,
                                column.id(),
                                () -> cellActionHandler.accept(rowData, column.id()));
                    }
                    return true;
                }
                if (button == 0 && cellActionHandler != null && actionColumnIds.contains(column.id())) {
                    R rowData = rows.get(row);
                    runCellAction(
                            "cellAction",
                            rowData,
                            column.id(),
                            () -> cellActionHandler.accept(rowData, column.id()));
                    return true;
                }
                // Taking focus routes typed characters and Enter here, and later focus loss
                // commits the edit; a disabled cell falls through to row selection.
                if (button == 0 && column.cellKind() == ColumnCellKind.INLINE_TEXT) {
                    R rowData = rows.get(row);
                    if (inlineTextEnabled.test(rowData, column.id())) {
                        beginInlineEdit(row, col, rowData, column);
                        if (ctx.interactionHost() != null) {
                            ctx.interactionHost().events().focus().set(ctx, this);
                        }
                        return true;
                    }
                }
            }
            if (viewModel != null && row < rows.size()) {
                // Button 1 (right click) adds to the selection instead of replacing it.
                boolean additive = button == 1;
                viewModel.selectRowKey(rowKey(rows.get(row)), additive);
                markLayoutDirty();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    /**
     * Before the first layout the cached viewport is empty, so the full bounds stand in.
     */
    @Override
    public Bounds viewportBounds() {
        return cachedBodyViewport.isEmpty() ? bounds() : cachedBodyViewport;
    }

    /**
     * The content height is the viewport plus the max scroll, and its top is shifted up by
     * scrollY, which places the viewport at the current scroll position within it.
     */
    @Override
    public Bounds contentBounds() {
        Bounds vp = viewportBounds();
        if (vp.isEmpty()) return Bounds.EMPTY;
        return new Bounds(vp.x(), vp.y() - scrollY, vp.width(), vp.height() + cachedMaxScroll);
    }

    @Override
    public int scrollY() {
        return scrollY;
    }

    @Override
    public int maxScrollY() {
        return cachedMaxScroll;
    }

    @Override
    public int scrollX() {
        return scrollX;
    }

    @Override
    public int maxScrollX() {
        return cachedMaxScrollX;
    }

    @Override
    public boolean supportsHorizontalScroll() {
        return cachedMaxScrollX > 0;
    }

    /**
     * A positive delta moves toward the left edge (scrollX decreasing); deltas smaller than 0.001
     * in size count as no scroll.
     */
    @Override
    public boolean canScrollHorizontal(double delta) {
        if (cachedMaxScrollX <= 0 || Math.abs(delta) < 0.001) return false;
        if (delta > 0) return scrollX > 0;
        if (delta < 0) return scrollX < cachedMaxScrollX;
        return false;
    }

    @Override
    public boolean scrollByHorizontal(double delta, GuiContext ctx) {
        if (cachedMaxScrollX <= 0 || Math.abs(delta) < 0.001) return false;
        int prev = scrollX;
        // The step is at least spacing(8) pixels, and larger when delta times spacing(16) is
        // larger.
        int step = Math.max(ctx.spacing(8), (int) Math.abs(delta * ctx.spacing(16)));
        int amount = delta > 0 ? -step : step;
        scrollX = Mth.clamp(scrollX + amount, 0, cachedMaxScrollX);
        return scrollX != prev;
    }

    /**
     * Spans the full width, scrollbar gutter included, and starts below both the bulk strip and
     * the header.
     */
    private Bounds bodyViewport(GuiContext ctx) {
        Bounds b = bounds();
        if (b.isEmpty()) return Bounds.EMPTY;
        int bulkH = bulkBarHeight(ctx);
        int tableY = b.y() + bulkH;
        int hh = headerHeight(ctx);
        int bodyY = tableY + hh;
        int bodyH = Math.max(0, b.height() - bulkH - hh);
        return new Bounds(b.x(), bodyY, b.width(), bodyH);
    }

    /**
     * Example: 50 rows of 16 px in a 200 px body gives 800 - 200 = 600; it is 0 when every row
     * fits.
     */
    private int maxBodyScroll(GuiContext ctx) {
        int rh = rowHeight(ctx);
        int bodyH = bodyViewport(ctx).height();
        return Math.max(0, displayRows().size() * rh - bodyH);
    }

    /**
     * A positive delta scrolls up toward 0, matching the sign used in scrollBy.
     */
    @Override
    public boolean canScroll(double delta) {
        if (cachedMaxScroll <= 0) return false;
        if (delta > 0) return scrollY > 0;
        if (delta < 0) return scrollY < cachedMaxScroll;
        return false;
    }

    @Override
    public boolean scrollBy(double delta, GuiContext ctx) {
        if (!bounds().contains(ctx.mouseX(), ctx.mouseY())) {}
        // The limit is recomputed instead of read from cachedMaxScroll, so scrolling follows row
        // changes that came after the last layout.
        int max = maxBodyScroll(ctx);
        if (max <= 0) return false;
        int prev = scrollY;
        // One unit of delta moves about one row when that is more than spacing(4); smaller deltas
        // still move at least spacing(4).
        int step = Math.max(ctx.spacing(4), (int) Math.abs(delta * rowHeight(ctx)));
        int amount = delta > 0 ? -step : step;
        scrollY = Mth.clamp(scrollY + amount, 0, max);
        return scrollY != prev;
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        // Only the body viewport reacts to the wheel, so wheeling over the header or the bulk
        // strip is left to other components.
        if (!viewportBounds().contains((int) mouseX, (int) mouseY)) return false;
        return scrollBy(delta, ctx);
    }

    @Override
    public boolean isInlineEditing() {
        return inlineEditRow >= 0;
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        // During an inline edit every key is consumed, so arrows and other shortcuts cannot change
        // the selection underneath the editor. Enter commits, Escape discards, and Backspace or
        // Delete both remove the last character, because the buffer has no cursor.
        if (inlineEditRow >= 0) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitInlineEdit();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                clearInlineEditor();
                markLayoutDirty();
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
                if (!inlineEditBuffer.isEmpty()) {
                    inlineEditBuffer = inlineEditBuffer.substring(0, inlineEditBuffer.length() - 1);
                    markLayoutDirty();
                }
                return true;
            }
            return true;
        }
        // Without an edit, the arrow keys, Home and End replace the selection with a single row,
        // clamped to the first and last display rows.
        if (viewModel == null || displayRows().isEmpty()) return false;
        List<R> rows = displayRows();
        int row = primarySelectedIndex(rows);
        if (key == GLFW.GLFW_KEY_DOWN) {
            int next = Math.min(rows.size() - 1, row + 1);
            viewModel.selectRowKey(rowKey(rows.get(next)), false);
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP) {
            int next = Math.max(0, row - 1);
            viewModel.selectRowKey(rowKey(rows.get(next)), false);
            return true;
        }
        if (key == GLFW.GLFW_KEY_HOME) {
            viewModel.selectRowKey(rowKey(rows.getFirst()), false);
            return true;
        }
        if (key == GLFW.GLFW_KEY_END) {
            viewModel.selectRowKey(rowKey(rows.getLast()), false);
            return true;
        }
        return false;
    }

    /**
     * Uses the first key the selection set yields when iterated, and 0 when nothing is selected or
     * that key is no longer shown.
     */
    private int primarySelectedIndex(List<R> rows) {
        if (viewModel == null || rows.isEmpty() || viewModel.selectedRowKeys().isEmpty()) return 0;
        String key = viewModel.selectedRowKeys().iterator().next();
        for (int i = 0; i < rows.size(); i++) {
            if (rowKey(rows.get(i)).equals(key)) return i;
        }
        return 0;
    }

    /**
     * Clears the hover when the pointer leaves or an overlay blocks the table. Over the scrollbar
     * track it reports one z level above itself so the track takes the press; elsewhere it
     * refreshes the hover between frames.
     */
    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (!bounds().contains(mouseX, mouseY)) {
            hoveredRow = -1;
            hoveredCol = -1;
            clearTooltip();
            return false;
        }
        if (blocksUnderlyingInteraction(ctx)) {
            hoveredRow = -1;
            hoveredCol = -1;
            clearTooltip();
            return false;
        }
        int bulkH = bulkBarHeight(ctx);
        int tableY = bounds().y() + bulkH;
        int rh = rowHeight(ctx);
        int hh = headerHeight(ctx);
        int bodyY = tableY + hh;
        int bodyH = Math.max(0, bounds().height() - bulkH - hh);
        Bounds track = verticalScrollbarTrack(ctx, bounds(), bodyY, bodyH, cachedMaxScroll);
        if (!track.isEmpty() && track.contains(mouseX, mouseY)) {
            out.add(new HitTarget(this, zIndex() + 1));
            return true;
        }
        Bounds tableBounds = new Bounds(bounds().x(), tableY, bounds().width(), bounds().height() - bulkH);
        int tableW = cachedTableWidth > 0 ? cachedTableWidth : bounds().width();
        int[] widths = layoutColWidths(tableW);
        syncHoverFromPointer(ctx, tableBounds, hh, rh, widths);
        out.add(new HitTarget(this, zIndex()));
        return true;
    }

    /**
     * Acts only on drags that began on the thumb; it recomputes the track from the current
     * geometry and maps the pointer to scrollY.
     */
    @Override
    public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!scrollbarDrag || button != 0) return false;
        int bulkH = bulkBarHeight(ctx);
        int tableY = bounds().y() + bulkH;
        int bodyY = tableY + headerHeight(ctx);
        int bodyH = Math.max(0, bounds().height() - bulkH - headerHeight(ctx));
        Bounds track = verticalScrollbarTrack(ctx, bounds(), bodyY, bodyH, cachedMaxScroll);
        scrollToScrollbarY(ctx, track, cachedMaxScroll, (int) mouseY);
        return true;
    }

    @Override
    public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (scrollbarDrag && button == 0) {
            scrollbarDrag = false;
            return true;
        }
        return false;
    }

    /**
     * The tooltip is cleared on leaving the table only if something was hovered, which avoids
     * clearing it again on every frame. Pointers in the header area give a negative relY and clear
     * the hover. The row index is not limited to the row count, so the tooltip code checks it.
     */
    private void syncHoverFromPointer(GuiContext ctx, Bounds tableBounds, int hh, int rh, int[] colWidths) {
        int mx = ctx.mouseX();
        int my = ctx.mouseY();
        if (!tableBounds.contains(mx, my)) {
            if (hoveredRow != -1 || hoveredCol != -1) {
                hoveredRow = -1;
                hoveredCol = -1;
                clearTooltip();
            }
            return;
        }
        int relX = mx - tableBounds.x() + scrollX;
        int relY = my - (tableBounds.y() + hh) + scrollY;
        if (relY < 0) {
            hoveredRow = -1;
            hoveredCol = -1;
            clearTooltip();
            return;
        }
        hoveredRow = relY / rh;
        int x = 0;
        hoveredCol = -1;
        for (int i = 0; i < colWidths.length; i++) {
            if (relX >= x && relX < x + colWidths[i]) {
                hoveredCol = i;
                break;
            }
            x += colWidths[i];
        }
    }

    /**
     * A cell showing the error dash from safeCell starts the buffer at "1" rather than at a
     * non-numeric string.
     */
    private void beginInlineEdit(int row, int col, R rowData, TableColumn<R> column) {
        TableCell cell = column.cell().apply(rowData);
        inlineEditRow = row;
        inlineEditCol = col;
        inlineEditBuffer = cell.label().getString();
        if ("—".equals(inlineEditBuffer)) inlineEditBuffer = "1";
        markLayoutDirty();
    }

    /**
     * Without a commit handler the edit is simply discarded. The stored row index is read against
     * the current display rows, and an empty or blank buffer is sent as "1". The handler's second
     * argument is the typed value.
     */
    private void commitInlineEdit() {
        if (inlineEditRow < 0 || inlineEditCol < 0 || inlineTextCommit == null) {
            clearInlineEditor();
            return;
        }
        List<R> rows = displayRows();
        if (inlineEditRow < rows.size() && inlineEditCol < columns.size()) {
            String value = inlineEditBuffer.trim();
            if (value.isEmpty()) value = "1";
            inlineTextCommit.accept(rows.get(inlineEditRow), value);
        }
        clearInlineEditor();
        markLayoutDirty();
    }

    /**
     * Focus moving elsewhere saves the pending edit rather than dropping it.
     */
    @Override
    public void onFocusLost(GuiContext ctx) {
        if (inlineEditRow >= 0) {
            commitInlineEdit();
        }
    }

    @Override
    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        if (inlineEditRow < 0) return false;
        // Only digits are accepted, up to nine, so the value is at most 999,999,999 and always
        // fits in a Java int; anything else returns false.
        if (!Character.isDigit(codePoint) || inlineEditBuffer.length() >= 9) return false;
        inlineEditBuffer = inlineEditBuffer + codePoint;
        markLayoutDirty();
        return true;
    }

    /**
     * The table is blocked whenever the host shows a blocking overlay, unless the table itself
     * lies inside that overlay's modal focus root.
     */
    private boolean blocksUnderlyingInteraction(GuiContext ctx) {
        if (ctx.interactionHost() == null || !ctx.interactionHost().hasBlockingOverlay()) return false;
        GuiComponent modalRoot = modalFocusRoot(ctx);
        if (modalRoot != null && isDescendantOf(modalRoot)) return false;
        return true;
    }

    /**
     * Only a RootGuiHost exposes a modal root; any other host yields null, which blocks the table
     * whenever an overlay is up.
     */
    private static GuiComponent modalFocusRoot(GuiContext ctx) {
        if (ctx.interactionHost() instanceof RootGuiHost host) {
            return host.modalFocusRoot();
        }
        return null;
    }

    /**
     * Starts the walk at this component, so the table counts as its own descendant.
     */
    private boolean isDescendantOf(GuiComponent ancestor) {
        for (GuiComponent node = this; node != null; node = node.parent()) {
            if (node == ancestor) return true;
        }
        return false;
    }

    private int verticalScrollbarGutter(GuiContext ctx, int maxScroll) {
        return maxScroll > 0 ? ctx.spacing(10) : 0;
    }

    /**
     * The track sits in the rightmost spacing(10) pixels of the table, beside the body only, and
     * is empty when there is nothing to scroll.
     */
    private Bounds verticalScrollbarTrack(GuiContext ctx, Bounds tableBounds, int bodyY, int bodyH, int maxScroll) {
        if (maxScroll <= 0) return Bounds.EMPTY;
        int bar = ctx.spacing(10);
        return new Bounds(tableBounds.right() - bar, bodyY, bar, bodyH);
    }

    /**
     * The thumb height is viewport squared over the total, but at least spacing(20): a viewport of
     * 200 with max scroll 600 gives a total of 800 and a thumb of 50. That leaves 150 of travel,
     * so scrollY 300 puts the thumb 75 px down.
     */
    private Bounds verticalScrollbarThumb(GuiContext ctx, Bounds track, int maxScroll) {
        if (track.isEmpty()) return Bounds.EMPTY;
        int viewportH = track.height();
        int total = Math.max(viewportH, viewportH + maxScroll);
        int thumbH = Math.max(ctx.spacing(20), (int) (viewportH * ((float) viewportH / total)));
        int maxTravel = Math.max(1, viewportH - thumbH);
        int thumbY = track.y() + (maxScroll <= 0 ? 0 : (int) ((float) scrollY / maxScroll * maxTravel));
        int inset = ctx.spacing(1);
        return new Bounds(track.x() + inset, thumbY, track.width() - inset * 2, thumbH);
    }

    /**
     * Reverses the thumb mapping after removing the grab offset: a thumb top 75 px down a 150 px
     * travel with max scroll 600 gives scrollY 300.
     */
    private void scrollToScrollbarY(GuiContext ctx, Bounds track, int maxScroll, int mouseY) {
        if (track.isEmpty()) return;
        Bounds thumb = verticalScrollbarThumb(ctx, track, maxScroll);
        int thumbH = thumb.height();
        int maxTravel = Math.max(1, track.height() - thumbH);
        int rel = Mth.clamp(mouseY - track.y() - thumbDragOffset, 0, maxTravel);
        scrollY = (int) ((float) rel / maxTravel * maxScroll);
        markLayoutDirty();
    }

    private void renderVerticalScrollbar(
            GuiGraphics graphics, GuiContext ctx, Bounds tableBounds, int bodyY, int bodyH, int maxScroll) {
        if (maxScroll <= 0) return;
        Bounds track = verticalScrollbarTrack(ctx, tableBounds, bodyY, bodyH, maxScroll);
        Bounds thumb = verticalScrollbarThumb(ctx, track, maxScroll);
        int trackColor = ctx.theme().scrollbarTrack();
        RoundRects.fill(graphics, track.x(), track.y(), track.width(), track.height(), ctx.theme().radiusSmall(), trackColor);
        RoundRects.plate(graphics, track.x(), track.y(), track.width(), track.height(), ctx.theme().radiusSmall(), 0, ctx.theme().borderStrong());
        // The thumb uses its active colour while dragging, its hover colour while the pointer is
        // over the track or thumb, and its normal colour otherwise.
        boolean hot = scrollbarDrag || thumb.contains(ctx.mouseX(), ctx.mouseY()) || track.contains(ctx.mouseX(), ctx.mouseY());
        int thumbColor = scrollbarDrag
                ? ctx.theme().scrollbarThumbActive()
                : hot ? ctx.theme().scrollbarThumbHover() : ctx.theme().scrollbarThumb();
        RoundRects.fill(graphics, thumb.x(), thumb.y(), thumb.width(), thumb.height(), ctx.theme().radiusSmall(), thumbColor);
    }

    /**
     * Upper bound on the rows sampled per column when measuring widths, which keeps layout cost
     * flat for large tables.
     */
    public static final int COLUMN_SAMPLE_ROW_LIMIT = 64;
}
