/*
 * Draws a scrollable tree-table: a header row of column titles over body rows taken from
 * model.visibleRows(expandedIds), each row placed by its own height and a fixed gap, in column
 * widths built from minimums plus a flex share of the spare width. Each render caches the context,
 * padding, header height, body bounds, the row list and the per-row offsets, and mouseClicked and
 * mouseScrolled hit-test against that cached state, so clicks before the first render are ignored.
 * Clicks in the body select rows, toggle expansion through the host callback, or, on a second left
 * click within 450 ms, start an inline rename. A rename can also start from a pending id polled in
 * tick. While a row is being renamed, editingRowId routes typed keys to the embedded editor, and
 * blur, peer clicks or clicks elsewhere commit the new name through the rename adapter.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutDim;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Tree-table: flattened {@link TreeOutlineRows#visibleRows} with depth indent and expand toggles.
 *
 * <h2>Hosting panels</h2>
 * Pass {@code drawSurroundingPanel=false} when a parent already draws the frame.
 *
 * <h2>Inline rename (optional)</h2>
 * Pass {@link TreeOutlineRename} to seed/commit names, and an optional {@code inlineEditListener} that is told when
 * inline editing starts and stops.
 *
 * <h2>Mutable rows / variable height</h2>
 * Swap {@link #setModel(TreeOutlineRows)} after mutating rows. Variable rows need {@link #setRowHeightPx(java.util.function.ToIntFunction)}.
 *
 * <h2>Optional visual / interaction slices</h2>
 * <ul>
 *   <li><b>Column-0 extras</b> — {@link TreeColumn0Extras} (label reserve, body click hit-test) for host-specific UI.</li>
 *   <li><b>Full-width spans</b> — {@link TreeSpanRow} for banners / separators without duplicating column widths.</li>
 *   <li><b>Tall rows</b> — pass {@code tallRowHeight} + {@code tallRowPredicate}, or replace heights via {@link #setRowHeightPx}.</li>
 *   <li><b>Header affordance</b> — {@code selectedHeaderIndex} draws a compact underline hint (theme-driven).</li>
 * </ul>
 */
public final class TreeTableWidget extends AbstractPlaceableWidget implements GuiInteraction {
	/**
	 * Immutable copy taken at construction and never empty; index 0 is drawn and hit-tested as the
	 * tree column.
	 */
	private final List<ColumnSpec> columns;
	private TreeOutlineRows model;
	private final LayoutDim rowHeight;
	/** Variable row heights; positive values override baseline / {@link #tallRowHeight}. */
	@Nullable
	private ToIntFunction<TreeOutlineRowView> rowHeightPx;
	/**
	 * Kept by reference, not copied, so expansion changes the host makes to this set show up on
	 * the next render.
	 */
	private final Set<String> expandedIds;
	/**
	 * Never null; a null constructor argument becomes a no-op so call sites need no null checks.
	 */
	private final Consumer<String> onExpandClick;
	private final Consumer<String> onRowSelect;
	/**
	 * Never null; the empty string means no row is selected.
	 */
	private String selectedRowId;
	private final boolean drawSurroundingPanel;
	@Nullable
	private final TreeOutlineRename renameAdapter;
	@Nullable
	private final Consumer<Boolean> inlineEditListener;
	/**
	 * Defensive copy; contains() is checked per row in render.
	 */
	private final Set<String> ancestorHighlightRowIds;
	@Nullable
	private final Supplier<@Nullable String> pendingRenameRowIdSupplier;
	private final Runnable onPendingRenameConsumed;
	/**
	 * Receives the zero-based index of the header column that was left-clicked.
	 */
	private final IntConsumer onHeaderClick;
	/**
	 * Column whose header gets the accent underline; the shorter constructors pass -1, which
	 * matches no column.
	 */
	private final int selectedHeaderIndex;
	/**
	 * Created up front and only positioned, drawn and given input while editingRowId is non-null.
	 */
	private final ModernEntryField inlineEditor;
	/** Optional taller height for rows matching {@link #tallRowPredicate}. */
	@Nullable
	private final LayoutDim tallRowHeight;
	/**
	 * Defaults to a predicate that matches nothing, so tall heights apply only when the host
	 * supplies both the predicate and tallRowHeight.
	 */
	private final Predicate<TreeOutlineRowView> tallRowPredicate;
	@Nullable
	private final TreeExpandGlyphProbe expandGlyphProbe;
	@Nullable
	private final TreeColumn0Extras column0Extras;
	/** Optional full-width row band (separators, banners). */
	@Nullable
	private final TreeSpanRow spanRow;
	/**
	 * Pixel offset into the body content, from 0 up to maxScroll(). It is clamped in
	 * mouseScrolled and on each render.
	 */
	private int scroll;
	/**
	 * Padding used by the last render, reused by mouseClicked so hit geometry matches what was
	 * drawn; 6 until the first render.
	 */
	private int hitPad = 6;
	/**
	 * Header height from the last render; the header click band spans this many pixels below by +
	 * pad.
	 */
	private int lastRh = 18;
	/**
	 * Screen Y where body rows begin (just below the header), and lastBodyBottom is the exclusive
	 * bottom of the clipped body; both gate clicks and scrolling.
	 */
	private int lastBodyTop;
	private int lastBodyBottom;
	/**
	 * Null until the first render, and mouseClicked returns false while it is null.
	 */
	private LayoutContext lastRenderContext;
	private int[] lastBodyColWidths = new int[0];
	/**
	 * Row snapshot from the last render; clicks index into it, so they resolve against the rows as
	 * drawn even if the model was swapped since.
	 */
	private List<TreeOutlineRowView> lastRows = List.of();
	@Nullable
	private String editingRowId;
	/**
	 * Double-click tracking: time and row id of the last left click in column 0, reset to 0 and
	 * null after any other kind of click.
	 */
	private long lastClickMs;
	@Nullable
	private String lastClickRowId;
	/** Flattened vertical start per row (Y within viewport, pre-scroll subtraction) — from {@link #recomputeRowLayout}. */
	private int[] lastRowStarts = new int[0];
	/**
	 * Parallel to lastRowStarts: resolved pixel height of each visible row.
	 */
	private int[] lastRowHeights = new int[0];
	/**
	 * Sum of all row heights plus one gap between each adjacent pair, with no trailing gap; it
	 * drives maxScroll and the scrollbar thumb size.
	 */
	private int lastContentHeight;
	private int lastBodyGap;

	/** Default host: draws the surrounding panel chrome (standalone placement). */
	public TreeTableWidget(List<ColumnSpec> columns, TreeOutlineRows model, LayoutDim rowHeight, Set<String> expandedIds,
			Consumer<String> onExpandClick, Consumer<String> onRowSelect, String selectedRowId) {
		// Standalone default: draws its own panel, with no rename support and no edit listener.
		this(columns, model, rowHeight, expandedIds, onExpandClick, onRowSelect, selectedRowId, true, null, null);
	}

	/**
	 * Host wiring with optional rename and edit listener.
	 */
	public TreeTableWidget(List<ColumnSpec> columns, TreeOutlineRows model, LayoutDim rowHeight, Set<String> expandedIds,
			Consumer<String> onExpandClick, Consumer<String> onRowSelect, String selectedRowId,
			boolean drawSurroundingPanel, @Nullable TreeOutlineRename renameAdapter, @Nullable Consumer<Boolean> inlineEditListener) {
		// Adds no ancestor tint and no pending-rename source.
		this(columns, model, rowHeight, expandedIds, onExpandClick, onRowSelect, selectedRowId, drawSurroundingPanel,
				renameAdapter, inlineEditListener, Set.of(), null, null);
	}

	/**
	 * @param columns first column should be the tree column
	 * @param model tree model (flattened via {@link TreeOutlineRows#visibleRows})
	 * @param rowHeight height token for each body row
	 * @param expandedIds ids currently expanded
	 * @param onExpandClick toggled expand glyph for row id when rows expandable
	 * @param onRowSelect selected row id (may be empty)
	 * @param selectedRowId highlight selection (nullable)
	 * @param drawSurroundingPanel when false, caller draws surrounds
	 * @param ancestorHighlightRowIds row ids drawn with a subtle tint when not selected; empty disables.
	 * @param pendingRenameRowIdSupplier when non-null and {@code renameAdapter != null}, pumped during {@link #tick} to start inline rename.
	 * @param onPendingRenameConsumed invoked after a pending id is accepted (typically clears the host queue).
	 */
	public TreeTableWidget(List<ColumnSpec> columns, TreeOutlineRows model, LayoutDim rowHeight, Set<String> expandedIds,
			Consumer<String> onExpandClick, Consumer<String> onRowSelect, String selectedRowId, boolean drawSurroundingPanel,
			@Nullable TreeOutlineRename renameAdapter, @Nullable Consumer<Boolean> inlineEditListener,
			Set<String> ancestorHighlightRowIds,
			@Nullable Supplier<@Nullable String> pendingRenameRowIdSupplier, @Nullable Runnable onPendingRenameConsumed) {
		// Passes -1 so no header is underlined, and null for every optional hook.
		this(columns, model, rowHeight, expandedIds, onExpandClick, onRowSelect, selectedRowId, drawSurroundingPanel,
				renameAdapter, inlineEditListener, ancestorHighlightRowIds, pendingRenameRowIdSupplier,
				onPendingRenameConsumed, -1, null, null, null, null, null, null);
	}

	/**
	 * Full host wiring with optional tall-row slice + optional header interaction.
	 * Column-0 extras, full-width spans, and optional expand-glyph probe are optional hooks.
	 */
	public TreeTableWidget(List<ColumnSpec> columns, TreeOutlineRows model, LayoutDim rowHeight, Set<String> expandedIds,
			Consumer<String> onExpandClick, Consumer<String> onRowSelect, String selectedRowId, boolean drawSurroundingPanel,
			@Nullable TreeOutlineRename renameAdapter, @Nullable Consumer<Boolean> inlineEditListener,
			Set<String> ancestorHighlightRowIds, @Nullable Supplier<@Nullable String> pendingRenameRowIdSupplier,
			@Nullable Runnable onPendingRenameConsumed, int selectedHeaderIndex, @Nullable IntConsumer onHeaderClick,
			@Nullable LayoutDim tallRowHeight, @Nullable Predicate<TreeOutlineRowView> tallRowPredicate,
			@Nullable TreeExpandGlyphProbe expandGlyphProbe, @Nullable TreeColumn0Extras column0Extras) {
		// Same wiring with no full-width span rows.
		this(columns, model, rowHeight, expandedIds, onExpandClick, onRowSelect, selectedRowId, drawSurroundingPanel,
				renameAdapter, inlineEditListener, ancestorHighlightRowIds, pendingRenameRowIdSupplier, onPendingRenameConsumed,
				selectedHeaderIndex, onHeaderClick, tallRowHeight, tallRowPredicate, expandGlyphProbe, column0Extras, null);
	}

	/**
	 * Full knob set including optional {@code spanRow} slice (see class JavaDoc).
	 */
	public TreeTableWidget(List<ColumnSpec> columns, TreeOutlineRows model, LayoutDim rowHeight, Set<String> expandedIds,
			Consumer<String> onExpandClick, Consumer<String> onRowSelect, String selectedRowId, boolean drawSurroundingPanel,
			@Nullable TreeOutlineRename renameAdapter, @Nullable Consumer<Boolean> inlineEditListener,
			Set<String> ancestorHighlightRowIds, @Nullable Supplier<@Nullable String> pendingRenameRowIdSupplier,
			@Nullable Runnable onPendingRenameConsumed, int selectedHeaderIndex, @Nullable IntConsumer onHeaderClick,
			@Nullable LayoutDim tallRowHeight, @Nullable Predicate<TreeOutlineRowView> tallRowPredicate,
			@Nullable TreeExpandGlyphProbe expandGlyphProbe, @Nullable TreeColumn0Extras column0Extras,
			@Nullable TreeSpanRow spanRow) {
		// Rendering and hit-testing always index column 0 as the tree column, so an empty list is
		// rejected here.
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("need at least a tree column");
		}
		this.columns = List.copyOf(columns);
		this.model = model;
		this.rowHeight = rowHeight;
		this.expandedIds = expandedIds;
		this.onExpandClick = onExpandClick == null ? (id -> {
		}) : onExpandClick;
		this.onRowSelect = onRowSelect == null ? (id -> {
		}) : onRowSelect;
		this.selectedRowId = selectedRowId == null ? "" : selectedRowId;
		this.drawSurroundingPanel = drawSurroundingPanel;
		this.renameAdapter = renameAdapter;
		this.inlineEditListener = inlineEditListener;
		this.ancestorHighlightRowIds = ancestorHighlightRowIds == null ? Set.of() : Set.copyOf(ancestorHighlightRowIds);
		this.pendingRenameRowIdSupplier = pendingRenameRowIdSupplier;
		this.onPendingRenameConsumed = onPendingRenameConsumed == null ? () -> {
		} : onPendingRenameConsumed;
		this.selectedHeaderIndex = selectedHeaderIndex;
		this.onHeaderClick = onHeaderClick == null ? ignored -> {
		} : onHeaderClick;
		// The editor is built with the client's font, so construction needs the Minecraft client
		// instance to exist.
		this.inlineEditor = new ModernEntryField(Minecraft.getInstance().font, Component.empty());
		// Rename text is capped at 64 characters.
		this.inlineEditor.editBox().setMaxLength(64);
		this.tallRowHeight = tallRowHeight;
		this.tallRowPredicate = tallRowPredicate == null ? r -> false : tallRowPredicate;
		this.expandGlyphProbe = expandGlyphProbe;
		this.column0Extras = column0Extras;
		this.spanRow = spanRow;
	}

	/**
	 * Swaps the underlying {@link TreeOutlineRows} after mutation (call before the next {@link #render} / hit-test).
	 */
	public void setModel(TreeOutlineRows next) {
		// Takes effect at the next render, which is when lastRows and the row offsets are rebuilt;
		// clicks until then still use the previous layout.
		this.model = next;
	}

	/**
	 * Optional per-row height overrides; non-positive results fall back to the default height.
	 */
	public void setRowHeightPx(@Nullable ToIntFunction<TreeOutlineRowView> rowHeightPx) {
		this.rowHeightPx = rowHeightPx;
	}

	/**
	 * Lets hosts adjust selection (e.g. deleting the active row) without rebuilding the widget.
	 */
	public void setSelectedRowId(String rowId) {
		this.selectedRowId = rowId == null ? "" : rowId;
	}

	@Override
	public void layout(int x, int y, int w, int h, LayoutContext ctx) {
		// Repositioning here keeps an open rename editor aligned after the widget is moved or
		// resized.
		setBounds(x, y, w, h);
		positionInlineEditor(ctx);
	}

	/**
	 * Height precedence: a positive value from rowHeightPx wins outright; otherwise the baseline
	 * row height, raised to tallRowHeight for rows the predicate matches. Example: baseline 18 and
	 * tall 30 gives 30 for a matching row, and a custom result of 0 falls back to that same 18 or
	 * 30.
	 */
	private int heightForRow(LayoutContext ctx, TreeOutlineRowView vr, int innerH) {
		if (rowHeightPx != null) {
			int custom = rowHeightPx.applyAsInt(vr);
			if (custom > 0) {
				return custom;
			}
		}
		int h = rowHeight.resolveMinHeight(ctx, innerH);
		if (tallRowHeight != null && tallRowPredicate.test(vr)) {
			h = Math.max(h, tallRowHeight.resolveMinHeight(ctx, innerH));
		}
		return h;
	}

	/**
	 * Builds cumulative row offsets in content space, before scrolling. Example: heights 18, 30,
	 * 18 with gap 2 give starts 0, 20, 52 and a content height of 70, because no gap follows the
	 * last row.
	 */
	private void recomputeRowLayout(LayoutContext ctx, List<TreeOutlineRowView> rows, int innerH, int gap) {
		final int n = rows.size();
		lastRowStarts = new int[n];
		lastRowHeights = new int[n];
		lastBodyGap = gap;
		int cur = 0;
		for (int i = 0; i < n; i++) {
			lastRowStarts[i] = cur;
			int hi = heightForRow(ctx, rows.get(i), innerH);
			lastRowHeights[i] = hi;
			cur += hi;
			if (i < n - 1) {
				cur += gap;
			}
		}
		lastContentHeight = cur;
	}

	/**
	 * Linear scan of the cached offsets. A Y inside a gap matches no row and returns -1 (with the
	 * example above, relY 19 lies in the gap between 18 and 20), and mouseClicked treats that like
	 * empty space.
	 */
	private int rowAtContentY(int relY) {
		if (lastRowStarts.length == 0) {
			return -1;
		}
		for (int i = 0; i < lastRowStarts.length; i++) {
			int y0 = lastRowStarts[i];
			int y1 = y0 + lastRowHeights[i];
			if (relY >= y0 && relY < y1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * X offset of the expand glyph inside column 0. A non-negative probe result is used as is;
	 * otherwise the widest of several fixed short labels is measured, plus two tree pads and 6 px.
	 * Example: widest label 18 px, treePad 4 gives a chip width of 32, so the glyph starts at 4 +
	 * depthShift + 32 + 4, that is 40 + depthShift.
	 */
	private int expandGlyphLocalStart(LayoutContext ctx, TreeOutlineRowView vr, int treePad, Font font, int depthShift) {
		if (expandGlyphProbe != null) {
			int g = expandGlyphProbe.expandGlyphLeft(ctx, vr);
			if (g >= 0) {
				return g;
			}
		}
		int estChipW = Math.max(Math.max(font.width("INV"), font.width("MET")),
				Math.max(font.width("TSP"), font.width("CH")));
		estChipW = Math.max(Math.max(estChipW, font.width("PRC")), font.width("ITM")) + treePad * 2 + 6;
		return treePad + depthShift + estChipW + treePad;
	}

	/**
	 * Recomputes row layout on its own rather than relying on render's cache, so it also works
	 * when called from layout or beginInlineEdit before a render has happened.
	 */
	private void positionInlineEditor(LayoutContext ctx) {
		if (editingRowId == null) {
			return;
		}
		final int n = columns.size();
		if (n == 0) {
			return;
		}
		final int pad = ctx.spacing(SpacingToken.SM);
		final int[] colW = columnWidths(ctx, n, pad);
		// Keeps the inner height at least 4 px even when the widget is shorter than its padding.
		final int innerH = Math.max(4, bh - pad * 2);
		final int rhHeader = rowHeight.resolveMinHeight(ctx, innerH);
		final int gap = ctx.spacing(SpacingToken.XS);
		final Font font = ctx.font();
		int bodyTop = by + pad + rhHeader + 1;
		List<TreeOutlineRowView> rows = model.visibleRows(expandedIds);
		recomputeRowLayout(ctx, rows, innerH, gap);
		for (int r = 0; r < rows.size(); r++) {
			TreeOutlineRowView vr = rows.get(r);
			if (!editingRowId.equals(vr.id())) {
				continue;
			}
			int yCursor = bodyTop - scroll + lastRowStarts[r];
			int rowH = lastRowHeights[r];
			// Each depth level indents 12 scaled pixels.
			int depthShift = ctx.scaled(12) * vr.depth();
			final int glyph = font.lineHeight;
			final int cx = bx + pad;
			final int cw0 = colW[0];
			int treePad = pad;
			int glyphStart = expandGlyphLocalStart(ctx, vr, treePad, font, depthShift);
			// The editor covers only the label area: after the glyph slot when the row is
			// expandable, and directly at the glyph start otherwise.
			int labelX = cx + glyphStart + (vr.expandable() ? glyph + treePad / 2 : 0);
			// At least 20 px wide, after also subtracting any right-side reserve the column-0
			// extras claim.
			int labelW = Math.max(20, (cx + cw0) - labelX - pad);
			if (column0Extras != null) {
				int reserve = column0Extras.extraLabelRightReserve(vr, ctx);
				labelW = Math.max(20, labelW - reserve);
			}
			inlineEditor.setBounds(labelX, yCursor, labelW, rowH);
			return;
		}
		// Reached only when the edited row is no longer among the visible rows (for example
		// collapsed or removed), so the pending text is committed and the editor closed.
		commitInlineEdit();
	}

	@Override
	public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
		this.lastRenderContext = ctx;
		final Theme t = ctx.theme();
		final Font font = ctx.font();
		final int pad = ctx.spacing(SpacingToken.SM);
		// Cached so that mouse hit-testing uses the same padding as this frame.
		this.hitPad = pad;
		if (drawSurroundingPanel) {
			Surfaces.panel(graphics, t, bx, by, bw, bh);
		}
		final int n = columns.size();
		if (n == 0) {
			return;
		}

		final int[] colW = columnWidths(ctx, n, pad);
		// Copy of the widths computed for this frame.
		this.lastBodyColWidths = colW.clone();
		final int innerH = Math.max(4, bh - pad * 2);
		// The header row uses the baseline row height; tall or custom heights apply only to body
		// rows.
		final int rh = rowHeight.resolveMinHeight(ctx, innerH);
		this.lastRh = rh;
		int x = bx + pad;
		int y = by + pad;

		for (int c = 0; c < n; c++) {
			final int cw = colW[c];
			// Centers the header text vertically within the header row.
			final int hy = y + (rh - font.lineHeight + 1) / 2;
			graphics.drawString(font, columns.get(c).header(), x + pad, hy, t.textPrimary(), false);
			if (c == selectedHeaderIndex) {
				final int ux1 = x + pad;
				final int ux2 = Math.min(x + cw - pad, ux1 + font.width(columns.get(c).header()));
				// One-pixel accent underline, two pixels above the header bottom, no wider than
				// the header text and clipped to the column minus padding.
				graphics.fill(ux1, y + rh - 2, ux2, y + rh - 1, t.accent());
			}
			x += cw;
		}

		y += rh;
		// Divider drawn on the last pixel row of the header band, directly above bodyTop.
		graphics.fill(bx + pad, y - 1, bx + bw - pad, y, t.outlineMuted());
		int bodyTop = y;
		this.lastBodyTop = bodyTop;
		this.lastBodyBottom = by + bh - pad;

		List<TreeOutlineRowView> rows = model.visibleRows(expandedIds);
		this.lastRows = rows;
		final int gap = ctx.spacing(SpacingToken.XS);
		recomputeRowLayout(ctx, rows, innerH, gap);
		// Clamped after the row layout is rebuilt, because collapsing rows or a taller viewport
		// can shrink maxScroll below the current offset.
		scroll = Mth.clamp(scroll, 0, maxScroll());
		// Clips body drawing to the padded body area; the finally block turns it off again even if
		// a cell renderer throws.
		graphics.enableScissor(bx + pad, bodyTop, bx + bw - pad, by + bh - pad);
		try {
			for (int r = 0; r < rows.size(); r++) {
				int yCursor = bodyTop - scroll + lastRowStarts[r];
				int rhRow = lastRowHeights[r];
				// Rows entirely above or below the viewport are skipped and not drawn.
				if (yCursor + rhRow < bodyTop || yCursor > by + bh - pad) {
					continue;
				}
				TreeOutlineRowView vr = rows.get(r);
				final boolean zebra = (r & 1) == 1;
				boolean sel = selectedRowId.equals(vr.id());
				boolean anc = !sel && ancestorHighlightRowIds.contains(vr.id());
				boolean hot = mouseX >= bx + pad && mouseX < bx + bw - pad && mouseY >= yCursor && mouseY < yCursor + rhRow;
				// Background precedence: selected, then ancestor tint, then hover, then zebra on
				// odd rows, then plain panel.
				int rowBg = sel ? t.panelWithAlpha(0.45f)
						: anc ? t.panelWithAlpha(0.26f)
						: hot ? t.panelWithAlpha(0.20f)
						: zebra ? t.panelElevated()
						: t.panel();
				graphics.fill(bx + pad, yCursor, bx + bw - pad, yCursor + rhRow, rowBg);
				if (sel) {
					int stripe = Math.max(2, ctx.scaled(3));
					// The alpha bits are forced to fully opaque so the selection stripe shows
					// whatever alpha the theme accent carries.
					graphics.fill(bx + pad, yCursor, bx + pad + stripe, yCursor + rhRow, 0xFF000000 | t.accent());
				}
				int bodyW = bw - pad * 2;
				// A span row draws across the full body width in place of the per-column cells.
				if (spanRow != null && spanRow.spansFullWidth(vr)) {
					spanRow.renderFullWidth(graphics, ctx, vr, bx + pad, yCursor, bodyW, rhRow);
					continue;
				}
				// Cell renderers receive the whole row array plus their column index: slot 0 holds
				// the row view and data cells follow from slot 1.
				Object[] rowObj = rowArray(vr);
				int cx = bx + pad;
				for (int c = 0; c < n; c++) {
					int cw = colW[c];
					// Column 0 of the row being renamed is left blank so the editor drawn
					// afterwards sits over an empty cell.
					if (c == 0 && editingRowId != null && editingRowId.equals(vr.id())) {
						cx += cw;
						continue;
					}
					columns.get(c).renderer().render(graphics, ctx, rowObj, c, cx, yCursor, cw, rhRow, r, zebra);
					cx += cw;
				}
			}
		} finally {
			graphics.disableScissor();
		}
		// Drawn after the scissor is disabled, on the right inner edge of the body.
		drawBodyScrollbar(graphics, t, pad, bodyTop);
		if (editingRowId != null) {
			// Drawn last so the editor sits above the row cells.
			inlineEditor.render(graphics, ctx, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * Thumb length is proportional to the visible share of the content, with an 18 px minimum.
	 * Example: viewport 100, content 300 gives a thumb of 33 and travel of 67, and with max 200 at
	 * scroll 100 the thumb sits 34 px below bodyTop.
	 */
	private void drawBodyScrollbar(GuiGraphics graphics, Theme t, int pad, int bodyTop) {
		int max = maxScroll();
		if (max <= 0) {
			return;
		}
		int viewport = Math.max(1, lastBodyBottom - bodyTop);
		int trackX = bx + bw - pad - 4;
		int trackH = viewport;
		graphics.fill(trackX, bodyTop, trackX + 3, bodyTop + trackH, 0x661E2933);
		int thumbH = Math.max(18, (int) Math.round(viewport / (double) lastContentHeight * trackH));
		int travel = Math.max(1, trackH - thumbH);
		int thumbY = bodyTop + (int) Math.round(scroll / (double) max * travel);
		graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF3D536A);
	}

	/**
	 * Prepends the row view to its data cells so column renderers can reach both tree data and
	 * cell values.
	 */
	private static Object[] rowArray(TreeOutlineRowView vr) {
		Object[] row = new Object[1 + vr.dataCells().length];
		row[0] = vr;
		System.arraycopy(vr.dataCells(), 0, row, 1, vr.dataCells().length);
		return row;
	}

	/**
	 * Each column gets its resolved minimum width. Spare width is shared among flex columns by
	 * their flex share, rounded down, and when no column has flex the last column takes all of it.
	 * Example: usable 200, minimums 50 and 30, flex 1 and 3 gives slack 120 and widths 80 and 120.
	 * When the minimums exceed the usable width, the slack is 0 and every column keeps its
	 * minimum.
	 */
	private int[] columnWidths(LayoutContext ctx, int cols, int pad) {
		final int usable = Math.max(20, bw - pad * 2);
		int[] mins = new int[cols];
		double flexSum = 0;
		for (int i = 0; i < cols; i++) {
			ColumnSpec spec = columns.get(i);
			mins[i] = spec.minWidth().resolveMinWidth(ctx, usable);
			flexSum += spec.flex();
		}
		int minSum = 0;
		for (int m : mins) {
			minSum += m;
		}
		int slack = Math.max(0, usable - minSum);
		int[] w = new int[cols];
		for (int i = 0; i < cols; i++) {
			ColumnSpec spec = columns.get(i);
			int wi = mins[i];
			if (flexSum > 0 && spec.flex() > 0) {
				wi += Mth.floor(slack * (spec.flex() / flexSum));
			} else if (flexSum == 0 && i == cols - 1) {
				wi += slack;
			}
			w[i] = Math.max(mins[i], wi);
		}
		return w;
	}

	/**
	 * The editor is offered as an interaction only while a rename is open, so it receives input
	 * only then.
	 */
	@Override
	public void collectInteractions(List<GuiInteraction> out) {
		out.add(this);
		if (editingRowId != null) {
			out.add(inlineEditor);
		}
	}

	/**
	 * Handles only left and right buttons, against geometry cached by the last render. Column
	 * widths are recomputed from that render's context and padding.
	 */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0 && button != 1) {
			return false;
		}
		if (lastRenderContext == null) {
			return false;
		}
		final int cols = columns.size();
		if (cols == 0) {
			return false;
		}
		final int pad = hitPad;
		final int[] colW = columnWidths(lastRenderContext, cols, pad);
		final int rh = lastRh;
		final int headerTop = by + pad;
		final int headerBottom = headerTop + rh;

		// Header clicks count only for the left button; a click right of the last column falls
		// through and then fails the body bounds check, since the body starts where the header
		// ends.
		if (button == 0 && mouseY >= headerTop && mouseY < headerBottom && mouseX >= bx + pad && mouseX < bx + bw - pad) {
			int relX = (int) mouseX - (bx + pad);
			int acc = 0;
			for (int c = 0; c < cols; c++) {
				int cw = colW[c];
				if (relX >= acc && relX < acc + cw) {
					onHeaderClick.accept(c);
					return true;
				}
				acc += cw;
			}
		}

		if (mouseY < lastBodyTop || mouseY >= lastBodyBottom || mouseX < bx + pad || mouseX >= bx + bw - pad) {
			return false;
		}
		// Converts screen Y into content Y by adding the scroll offset, which is the space
		// lastRowStarts uses.
		int relY = (int) mouseY - lastBodyTop + scroll;
		if (relY < 0) {
			return false;
		}
		int row = rowAtContentY(relY);
		// A click below the last row or in a row gap commits any rename, clears the selection with
		// an empty id and resets double-click tracking, and is still consumed.
		if (row < 0 || row >= lastRows.size()) {
			commitInlineEdit();
			onRowSelect.accept("");
			lastClickMs = 0;
			lastClickRowId = null;
			return true;
		}
		if (row < 0 || row >= lastRows.size()) {
			return false;
		}
		TreeOutlineRowView vr = lastRows.get(row);
		int yCursor = lastBodyTop - scroll + lastRowStarts[row];
		int rhRow = lastRowHeights[row];
		int relX = (int) mouseX - (bx + pad);
		int acc = 0;
		for (int c = 0; c < cols; c++) {
			int cw = colW[c];
			if (relX >= acc && relX < acc + cw) {
				final int local = relX - acc;
				// Column-0 extras get the first chance at a left click, with coordinates relative
				// to the cell.
				if (c == 0 && button == 0 && column0Extras != null) {
					final int localY = (int) mouseY - yCursor;
					if (column0Extras.consumeBodyLeftClick(vr, lastRenderContext, local, localY, cw, rhRow)) {
						lastClickMs = 0;
						lastClickRowId = null;
						return true;
					}
				}
				if (c == 0 && vr.expandable()) {
					int depthShift = lastRenderContext.scaled(12) * vr.depth();
					final int glyph = lastRenderContext.font().lineHeight;
					final int treePad = lastRenderContext.spacing(SpacingToken.SM);
					final Font f = lastRenderContext.font();
					int glyphStart = expandGlyphLocalStart(lastRenderContext, vr, treePad, f, depthShift);
					int expandSlop = 6;
					// The glyph hit zone runs from 6 px before the glyph to glyph width plus 6
					// plus two pads after it. Example: glyphStart 40, font height 9, pad 4 accepts
					// local X from 34 up to but not including 63.
					if (local >= glyphStart - expandSlop && local < glyphStart + glyph + expandSlop + pad * 2) {
						commitInlineEdit();
						onExpandClick.accept(vr.id());
						lastClickMs = 0;
						lastClickRowId = null;
						return true;
					}
				}
				// Clicking a different row commits the open rename before the selection changes.
				if (editingRowId != null && !editingRowId.equals(vr.id())) {
					commitInlineEdit();
				}
				onRowSelect.accept(vr.id());
				// Right clicks select but never count toward a double click.
				if (button == 1) {
					lastClickMs = 0;
					lastClickRowId = null;
				} else if (renameAdapter != null && c == 0) {
					long now = System.currentTimeMillis();
					// A second left click on the same row in column 0 within 450 ms opens the
					// rename editor when the adapter supplies a seed; otherwise this click is
					// recorded as the first of a possible pair.
					if (vr.id().equals(lastClickRowId) && (now - lastClickMs) < 450L) {
						String seed = renameAdapter.renameSeed(vr.id());
						if (seed != null) {
							beginInlineEdit(vr.id(), seed, lastRenderContext);
						}
						lastClickMs = 0;
						lastClickRowId = null;
					} else {
						lastClickMs = now;
						lastClickRowId = vr.id();
					}
				} else {
					lastClickMs = 0;
					lastClickRowId = null;
				}
				return true;
			}
			acc += cw;
		}
		return false;
	}

	/**
	 * editingRowId must be set before positionInlineEditor, which does nothing while it is null.
	 */
	private void beginInlineEdit(String rowId, String seed, LayoutContext ctx) {
		editingRowId = rowId;
		inlineEditor.editBox().setValue(seed);
		inlineEditor.editBox().setFocused(true);
		positionInlineEditor(ctx);
		if (inlineEditListener != null) {
			inlineEditListener.accept(true);
		}
	}

	/**
	 * Closes the editor and drops the typed text; the listener is told editing stopped.
	 */
	private void cancelInlineEdit() {
		if (editingRowId == null) {
			return;
		}
		editingRowId = null;
		inlineEditor.editBox().setFocused(false);
		if (inlineEditListener != null) {
			inlineEditListener.accept(false);
		}
	}

	/**
	 * The id and text are read before cancelInlineEdit clears the editing state, and the adapter
	 * is called only after the editor is closed.
	 */
	private void commitInlineEdit() {
		if (editingRowId == null || renameAdapter == null) {
			return;
		}
		String id = editingRowId;
		String text = inlineEditor.editBox().getValue();
		cancelInlineEdit();
		renameAdapter.commitRename(id, text);
	}

	/**
	 * Scrolling is refused while renaming, because the editor is placed using the scroll offset at
	 * open time.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		if (editingRowId != null) {
			return false;
		}
		// Accepts the wheel anywhere across the full widget width, but only within the body's
		// vertical band.
		if (mouseX < bx || mouseX >= bx + bw || mouseY < lastBodyTop || mouseY >= lastBodyBottom) {
			return false;
		}
		// Each wheel unit moves 12 px; a positive deltaY lowers the offset and moves the view up.
		scroll = Mth.clamp(scroll - (int) (deltaY * 12.0), 0, maxScroll());
		return true;
	}

	/**
	 * Zero when all rows fit. Example: content 300 in a 100 px body gives 200.
	 */
	private int maxScroll() {
		int visible = Math.max(0, lastBodyBottom - lastBodyTop);
		return Math.max(0, lastContentHeight - visible);
	}

	/**
	 * Polls the host for a pending rename only when no edit is open and both the supplier and the
	 * adapter exist.
	 */
	@Override
	public void tick(LayoutContext ctx) {
		if (editingRowId != null || pendingRenameRowIdSupplier == null || renameAdapter == null) {
			return;
		}
		String pending = pendingRenameRowIdSupplier.get();
		if (pending == null || pending.isEmpty()) {
			return;
		}
		String seed = renameAdapter.renameSeed(pending);
		// The consumed callback runs even when the seed is null, so such a pending id is dropped
		// rather than retried on the next tick.
		onPendingRenameConsumed.run();
		if (seed != null) {
			beginInlineEdit(pending, seed, ctx);
		}
	}

	/**
	 * Keys and characters reach the editor only while a rename is open; otherwise nothing is
	 * consumed.
	 */
	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (editingRowId != null) {
			return inlineEditor.charTyped(codePoint, modifiers);
		}
		return false;
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers) {
		if (editingRowId != null) {
			// Enter or keypad Enter commits and Escape discards; every other key goes to the
			// editor.
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				commitInlineEdit();
				return true;
			}
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				cancelInlineEdit();
				return true;
			}
			return inlineEditor.keyPressed(key, scanCode, modifiers);
		}
		return false;
	}

	@Override
	public void visitHover(LayoutContext ctx, Widget.HoverSink sink) {
		// No row tooltips.
	}

	/**
	 * Losing focus commits an open rename instead of discarding it.
	 */
	@Override
	public void blur() {
		commitInlineEdit();
	}

	/**
	 * Interacting with the editor itself keeps the rename open; any other active interaction
	 * commits it.
	 */
	@Override
	public void onPeerClicked(GuiInteraction active) {
		if (editingRowId == null) {
			return;
		}
		if (active == inlineEditor) {
			return;
		}
		commitInlineEdit();
	}

	@Override
	public void onGlobalBlur() {
		commitInlineEdit();
	}
}
