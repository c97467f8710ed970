/*
 * Draws a 3x3 scratch card and turns left clicks on hidden cells into pick callbacks carrying the
 * cell index. The owner pushes all state through configure: labels, text colors, which cells are
 * revealed, the picked cell and whether picking is allowed; the node never reveals a cell itself.
 * measureSelf, renderSelf and cellAt each derive the same cell size, gap, padding and centring
 * offset from the context, so drawing and click mapping agree. tick and renderSelf both recompute
 * the hovered cell from the mouse position, and tick marks layout dirty when it changes.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The shared 3x3 scratch card. Cells are hidden behind placeholders until revealed. A click only emits
 * a pick when the cell is still hidden and the grid is pickable.
 *
 * <p>Labels are {@code name|qty} pairs. {@link #configure} also carries a per-cell text color.
 */
public final class ScratchoffGridNode extends GuiComponent {
    /**
     * Cell indices run row-major from 0 to CELL_COUNT - 1, so index = row * GRID_SIZE + col.
     */
    public static final int GRID_SIZE = 3;
    public static final int CELL_COUNT = GRID_SIZE * GRID_SIZE;

    /**
     * ARGB fill for revealed cells, also passed as the inner color of the rings drawn on them.
     */
    private static final int REVEALED_PANEL = 0xFF12121A;
    private static final int HIDDEN_PANEL = 0xFF2A2A36;

    private final IntConsumer onPick;
    /**
     * Both lists are indexed by cell and stay exactly CELL_COUNT long, because configure swaps any
     * wrong-sized input for these defaults.
     */
    private List<String> cellLabels = Collections.nCopies(CELL_COUNT, "?");
    private List<Integer> cellTextColors = Collections.nCopies(CELL_COUNT, 0xFFFFFF);
    /**
     * Holds whatever array configure received, so renderSelf and onMouseClicked read the caller's
     * array.
     */
    private boolean[] revealed = new boolean[CELL_COUNT];
    private boolean pickable = true;
    /**
     * -1 means no pick; a picked index is only highlighted while that cell is revealed.
     */
    private int pickedCell = -1;
    /**
     * Cell under the mouse, or -1 when the pointer is outside the grid.
     */
    private int hoverCell = -1;

    public ScratchoffGridNode(String id, IntConsumer onPick) {
        super(id);
        this.onPick = onPick;
        // A grow of 0 keeps the card at its measured size instead of stretching to fill spare
        // room.
        withConstraints(LayoutConstraints.builder().grow(0.0F).build());
    }

    /**
     * Labels are {@code name|qty} pairs; {@code textColors} (parallel, 9 entries) carries each revealed
     * cell's text color. Inputs of the wrong size fall back to defaults.
     */
    public void configure(List<String> labels, List<Integer> textColors, boolean[] revealedCells,
                          int picked, boolean allowPick) {
        // A null list or one of any length other than CELL_COUNT is replaced wholesale rather than
        // padded, so a 5-entry list shows nine "?" cells.
        this.cellLabels = labels != null && labels.size() == CELL_COUNT ? labels
            : Collections.nCopies(CELL_COUNT, "?");
        this.cellTextColors = textColors != null && textColors.size() == CELL_COUNT ? textColors
            : Collections.nCopies(CELL_COUNT, 0xFFFFFF);
        // A wrong-length array resets every cell to hidden.
        this.revealed = revealedCells != null && revealedCells.length == CELL_COUNT ? revealedCells
            : new boolean[CELL_COUNT];
        this.pickedCell = picked;
        this.pickable = allowPick;
        // Marks layout dirty so the node updates after new state arrives.
        markLayoutDirty();
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int gap = ctx.spacing(4);
        // With no width limit, the preferred width sizes the cells; if that is also 0 or less,
        // cellSize falls back to the largest cell.
        int cell = cellSize(ctx, maxWidth > 0 ? maxWidth : lc.prefWidth());
        int pad = ctx.spacing(3);
        int size = GRID_SIZE * cell + (GRID_SIZE - 1) * gap + pad * 2;
        // Height is always the full square side, while width is capped at maxWidth, so a narrow
        // slot gets a box taller than it is wide.
        return Size.of(Math.min(maxWidth > 0 ? maxWidth : size, size), size);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // Polls the hover cell every tick because the mouse can move without any event reaching
        // this node.
        int next = cellAt(ctx, ctx.mouseX(), ctx.mouseY());
        if (next != this.hoverCell) {
            this.hoverCell = next;
            markLayoutDirty();
        }
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int pad = ctx.spacing(3);
        int gap = ctx.spacing(4);
        // Uses the same padding, gap and cell formula as measureSelf and cellAt; if one changes,
        // the others must change too, or clicks land on the wrong cell.
        int cell = cellSize(ctx, b.width() - pad * 2);
        int gridW = GRID_SIZE * cell + (GRID_SIZE - 1) * gap;
        int gridH = gridW;
        // Centres the grid in the inner area. The Math.max clamp pins a grid wider than the bounds
        // to the left padding instead of shifting it past the left edge.
        int offsetX = b.x() + pad + Math.max(0, (b.width() - pad * 2 - gridW) / 2);
        int offsetY = b.y() + pad + Math.max(0, (b.height() - pad * 2 - gridH) / 2);
        if (ctx.theme().paintsPanelBackground()) {
            RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), ctx.theme().surfaceElevated());
            RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, ctx.theme().borderStrong());
        } else {
            RoundRects.border(graphics, b.x(), b.y(), b.width(), b.height(), 1, ctx.theme().borderStrong());
        }

        // Refreshed again here so the hover ring follows the mouse between ticks.
        this.hoverCell = cellAt(ctx, ctx.mouseX(), ctx.mouseY());
        for (int i = 0; i < CELL_COUNT; i++) {
            Bounds slot = cellBounds(offsetX, offsetY, gap, cell, i);
            boolean isRevealed = this.revealed[i];
            // A picked index that is still hidden draws as an ordinary hidden cell.
            boolean isPicked = i == this.pickedCell && isRevealed;
            // Hover styling appears only on cells that can still be picked: the grid must be
            // pickable and the cell hidden.
            boolean hovered = i == this.hoverCell && this.pickable && !isRevealed;
            int textColor = cellTextColors.get(i);
            if (!isRevealed) {
                RoundRects.fill(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), HIDDEN_PANEL);
                int border = hovered ? ctx.theme().focusRing() : ctx.theme().borderStrong();
                int thickness = hovered ? 2 : 1;
                // A hovered cell gets a 2 px ring in the focus color, where other cells get a 1 px
                // ring.
                RoundRects.strokeRing(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), thickness, border, HIDDEN_PANEL);
                if (hovered) {
                    int glow = ThemeTokens.withAlpha(ctx.theme().accent(), 0.35f);
                    RoundRects.strokeRing(graphics, slot.x() - 1, slot.y() - 1, slot.width() + 2, slot.height() + 2,
                        ctx.theme().radiusSmall() + 1, 1, glow, HIDDEN_PANEL);
                }
                drawHiddenMark(graphics, ctx, slot);
            } else {
                RoundRects.fill(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), REVEALED_PANEL);
                RoundRects.strokeRing(graphics, slot.x(), slot.y(), slot.width(), slot.height(), ctx.theme().radiusSmall(), 1, ctx.theme().borderStrong(), REVEALED_PANEL);
                // The picked cell gets an accent ring and a star so it stands out from other revealed cells.
                if (isPicked) drawPickedGlow(graphics, ctx, slot);
                drawRevealedText(graphics, ctx, slot, i, isPicked, textColor);
            }
        }
    }

    /**
     * The picked cell's halo: a 2 px accent ring plus the same ring expanded 1 px at lower alpha,
     * which reads like a soft glow without real blur.
     */
    private void drawPickedGlow(GuiGraphics graphics, GuiContext ctx, Bounds slot) {
        int accent = ctx.theme().accent();
        // Lower alpha than the 0.35 hover glow on hidden cells, so the two halos differ.
        int softGlow = ThemeTokens.withAlpha(accent, 0.45f);
        int radius = ctx.theme().radiusSmall();
        RoundRects.strokeRing(graphics, slot.x() - 1, slot.y() - 1, slot.width() + 2, slot.height() + 2,
            radius + 1, 1, softGlow, REVEALED_PANEL);
        RoundRects.strokeRing(graphics, slot.x(), slot.y(), slot.width(), slot.height(), radius, 2,
            accent, REVEALED_PANEL);
    }

    private void drawHiddenMark(GuiGraphics graphics, GuiContext ctx, Bounds slot) {
        String hidden = "?";
        int tw = ctx.font().width(hidden);
        Font font = ctx.font();
        graphics.drawString(font, hidden, slot.x() + (slot.width() - tw) / 2,
            slot.y() + (slot.height() - ctx.font().lineHeight) / 2, ctx.theme().textPrimary(), false);
    }

    /**
     * Two lines - {@code name} over {@code qty} - each centered horizontally (but never closer than the
     * inner padding to the left edge), drawn opaque in the cell's text color.
     */
    private void drawRevealedText(GuiGraphics graphics, GuiContext ctx, Bounds slot, int index,
                                  boolean isPicked, int textColor) {
        List<String> lines = cellLines(cellLabels.get(index));
        int lineHeight = ctx.font().lineHeight;
        int blockH = lines.size() * lineHeight;
        // Centres the text block vertically but keeps at least spacing(3) above it, so two lines
        // in a short cell start below the top edge.
        int padY = Math.max(ctx.spacing(3), (slot.height() - blockH) / 2);
        int y = slot.y() + padY;
        int innerPad = ctx.spacing(2);
        // & binds before |, so the caller's alpha is dropped and full opacity forced: 0x00FF8800
        // becomes 0xFFFF8800.
        int tierText = 0xFF000000 | textColor & 0xFFFFFF;
        for (String line : lines) {
            int tw = ctx.font().width(line);
            // A line wider than the cell starts at innerPad rather than a negative offset and
            // overflows to the right.
            int x = slot.x() + Math.max(innerPad, (slot.width() - tw) / 2);
            graphics.drawString(ctx.font(), line, x, y, tierText, false);
            y += lineHeight;
        }
        if (isPicked) {
            String mark = "\u2605"; // ★
            int mw = ctx.font().width(mark);
            graphics.drawString(ctx.font(), mark, slot.right() - mw - ctx.spacing(2),
                slot.y() + ctx.spacing(2), ctx.theme().accent(), false);
        }
    }

    /**
     * Split a {@code name|qty} label into lines: name stacked above the quantity. A label without a
     * quantity falls back to a single line.
     */
    private static List<String> cellLines(String text) {
        if (text == null || text.isBlank()) return List.of("?");
        int pipe = text.indexOf('|');
        // If the pipe is missing or is the first character, the whole label is one line, so "|64"
        // shows as "|64". "Iron|64" gives "Iron" over "64", and "Iron|" gives "Iron" over an empty
        // line.
        if (pipe <= 0) return List.of(text);
        return List.of(text.substring(0, pipe), text.substring(pipe + 1));
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // Claims the whole bounds, padding and gaps included, so clicks there reach this node.
        if (!bounds().contains(mouseX, mouseY)) return false;
        out.add(new HitTarget(this, zIndex()));
        return true;
    }

    @Override
    protected boolean isInteractive() {
        // A non-pickable grid reports itself as not interactive.
        return this.pickable;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only the primary button counts; a locked grid or a click outside the bounds is passed
        // on.
        if (button != 0 || !this.pickable || !bounds().contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        int idx = cellAt(ctx, mouseX, mouseY);
        // Revealed cells ignore clicks, so a cell can be picked only while hidden.
        if (idx >= 0 && !this.revealed[idx]) {
            if (this.onPick != null) {
                this.onPick.accept(idx);
            }
            return true;
        }
        // Clicks inside the card that pick nothing are still consumed, so they do not fall through
        // to nodes underneath.
        return true;
    }

    private int cellSize(GuiContext ctx, int maxWidth) {
        int gap = ctx.spacing(4);
        // Cells are tall enough for two lines (name over quantity).
        int min = ctx.px(62);
        int max = ctx.px(80);
        if (maxWidth > 0) {
            // The two gaps are taken off first, then the rest is split three ways and clamped.
            // With gap 8, px(62)=62 and px(80)=80, a width of 240 gives fit (240-16)/3=74, and a
            // width of 120 clamps up to 62.
            int fit = (maxWidth - gap * (GRID_SIZE - 1)) / GRID_SIZE;
            return Math.max(min, Math.min(max, fit));
        }
        return max;
    }

    private int cellAt(GuiContext ctx, double mouseX, double mouseY) {
        Bounds b = bounds();
        if (!b.contains((int) mouseX, (int) mouseY)) return -1;
        int pad = ctx.spacing(3);
        int gap = ctx.spacing(4);
        int cell = cellSize(ctx, b.width() - pad * 2);
        int gridW = GRID_SIZE * cell + (GRID_SIZE - 1) * gap;
        int offsetX = b.x() + pad + Math.max(0, (b.width() - pad * 2 - gridW) / 2);
        int offsetY = b.y() + pad + Math.max(0, (b.height() - pad * 2 - gridW) / 2);
        // Each cell owns the gap after it, so a point between two cells maps to the one on its
        // left, or the one above for rows.
        int col = (int) ((mouseX - offsetX) / (cell + gap));
        int row = (int) ((mouseY - offsetY) / (cell + gap));
        if (col < 0 || col >= GRID_SIZE || row < 0 || row >= GRID_SIZE) return -1;
        // Row 1, column 2 gives index 5; cellBounds reverses this with % and /.
        return row * GRID_SIZE + col;
    }

    private static Bounds cellBounds(int gridX, int gridY, int gap, int cell, int index) {
        int col = index % GRID_SIZE;
        int row = index / GRID_SIZE;
        int x = gridX + col * (cell + gap);
        int y = gridY + row * (cell + gap);
        return new Bounds(x, y, cell, cell);
    }
}
