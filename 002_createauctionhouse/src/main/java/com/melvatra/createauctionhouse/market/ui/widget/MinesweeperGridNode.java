package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Minesweeper board drawn on a dark backdrop plate.
 * <p>
 * Unrevealed cells are flat dark tiles with a faint 1px border. When a cell is revealed
 * (or the round is finished), its cover fades out over ~380ms, showing a gem or a mine.
 * <ul>
 *   <li>Mines are only shown once picked or once the round is finished.</li>
 * </ul>
 * <p>
 * The fade animation is bookkept per-cell in {@link #fadeStartMs}.
 */
public final class MinesweeperGridNode extends GuiComponent {

    private static final long FADE_MS = 380L;
    /**
     * Fade start times shared across instances, so a rebuilt node keeps its reveal animation.
     * Cleared by {@link #resetRevealAnimation()}.
     */
    private static final Map<Integer, Long> SHARED_FADE_START_MS = new HashMap<>();
    private static final int CELL_LOGICAL = 34;
    private static final int GAP_LOGICAL = 4;
    private static final int PLATE_PAD = 10;

    private static final int GEM_PICKED = 0xFF3DCC55;  // bright green
    private static final int GEM_SAFE = 0x9930A048;  // translucent green for unpicked safe cells once finished
    private static final int RING_GLOW_RADIUS = 1;

    private final int gridSize;
    private final int cols;
    private final Set<Integer> revealed;
    private final Set<Integer> mines;
    private final boolean interactive;
    private final boolean finished;
    private final IntConsumer onReveal;

    /**
     * Per-cell reveal start time (System.currentTimeMillis).
     */
    private final Map<Integer, Long> fadeStartMs;
    private int hovered = -1;

    /** Clears the shared fade start times. */
    public static void resetRevealAnimation() {
        SHARED_FADE_START_MS.clear();
    }

    public MinesweeperGridNode(String id,
                               int gridSize,
                               Set<Integer> revealed,
                               boolean interactive,
                               IntConsumer onReveal) {
        this(id, gridSize, revealed, Set.of(), interactive, false, onReveal);
    }

    public MinesweeperGridNode(String id,
                               int gridSize,
                               Set<Integer> revealed,
                               Set<Integer> mines,
                               boolean interactive,
                               boolean finished,
                               IntConsumer onReveal) {
        super(id);
        this.gridSize = Math.max(1, gridSize);
        // Grid is square: 25 cells gives 5 columns. For non-square counts the last row is partial,
        // and cells past gridSize are never drawn or hit.
        this.cols = Math.max(1, (int) Math.round(Math.sqrt(this.gridSize)));
        this.revealed = revealed == null ? Set.of() : Set.copyOf(revealed);
        this.mines = mines == null ? Set.of() : Set.copyOf(mines);
        this.interactive = interactive;
        this.finished = finished;
        this.onReveal = onReveal == null ? i -> {} : onReveal;

        // Stamp a fade start for revealed cells (and every cell once finished) unless one is already tracked.
        this.fadeStartMs = SHARED_FADE_START_MS;
        long now = System.currentTimeMillis();
        // putIfAbsent keeps an earlier start, so rebuilding the node each frame does not restart a
        // fade already running.
        for (Integer idx : this.revealed) fadeStartMs.putIfAbsent(idx, now);
        if (finished) {
            // When the round ends every cell gets a start time, so unpicked cells fade too,
            // beginning now.
            for (int i = 0; i < this.gridSize; i++) fadeStartMs.putIfAbsent(i, now);
        }

        withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(-1, -1)
                .prefSize(-1, -1)
                .shrinkAllowed(false)
                .build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints constraints, int maxWidth, int maxHeight) {
        // Size is derived only from logical cell, gap and padding sizes scaled by the context,
        // never from the available space.
        int cell = ctx.px(CELL_LOGICAL);
        int gap = ctx.px(GAP_LOGICAL);
        int side = cols * cell + Math.max(0, cols - 1) * gap + ctx.px(PLATE_PAD) * 2;
        return Size.of(side, side);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        Bounds b = bounds();
        hovered = -1;
        // Hover is recomputed each tick and cleared when the pointer leaves the board.
        if (b.contains(ctx.mouseX(), ctx.mouseY())) {
            int cell = cellAt(ctx, ctx.mouseX(), ctx.mouseY());
            if (cell >= 0) hovered = cell;
        }
        // Keep animation frames flowing while a fade is in progress.
        markLayoutDirty();
    }

    @Override
    protected boolean isInteractive() {
        return interactive;
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only left click (button 0) reveals cells.
        if (!interactive || button != 0) return false;
        int cell = cellAt(ctx, (int) mouseX, (int) mouseY);
        // Gaps, padding and already revealed cells do not consume the click.
        if (cell < 0 || revealed.contains(cell)) return false;
        // Start the fade at click time; the constructor's putIfAbsent then keeps this value when
        // the node is rebuilt with the cell revealed.
        fadeStartMs.put(cell, System.currentTimeMillis());
        onReveal.accept(cell);
        return true;
    }

    private int cellAt(GuiContext ctx, int mx, int my) {
        Bounds b = bounds();
        int gap = Math.max(1, ctx.px(GAP_LOGICAL));
        int pad = Math.max(2, ctx.px(PLATE_PAD));
        int inner = Math.min(b.width(), b.height()) - pad * 2;
        // The floor here is 1 while rendering uses 10, so on very small bounds the hit grid
        // differs from the drawn one.
        int cell = Math.max(1, (inner - Math.max(0, cols - 1) * gap) / cols);
        if (cell <= 0) return -1;
        int usable = cols * cell + Math.max(0, cols - 1) * gap;
        // The grid is centred, so any leftover from the integer division is split around it; in a
        // non-square box the shorter side decides the cell size.
        int ox = b.x() + (b.width() - usable) / 2;
        int oy = b.y() + (b.height() - usable) / 2;
        int lx = mx - ox;
        int ly = my - oy;
        // Checked before dividing because integer division rounds toward zero, so -3 / 38 would
        // map to column 0.
        if (lx < 0 || ly < 0) return -1;
        // Each column spans cell plus gap; a pointer in the gap to the right counts as that
        // column.
        int c = lx / (cell + gap);
        int r = ly / (cell + gap);
        if (c < 0 || r < 0 || c >= cols || r >= cols) return -1;
        int idx = r * cols + c;
        return idx < gridSize ? idx : -1;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        paintPlate(graphics, b);

        int gap = Math.max(1, ctx.px(GAP_LOGICAL));
        int pad = Math.max(2, ctx.px(PLATE_PAD));
        int inner = Math.min(b.width(), b.height()) - pad * 2;
        // Cells never draw smaller than 10 px, even if that overflows the plate.
        int cell = Math.max(10, (inner - Math.max(0, cols - 1) * gap) / cols);
        int usable = cols * cell + Math.max(0, cols - 1) * gap;
        int ox = b.x() + (b.width() - usable) / 2;
        int oy = b.y() + (b.height() - usable) / 2;
        long now = System.currentTimeMillis();
        int accent = ctx.theme().accent();

        for (int i = 0; i < gridSize; i++) {
            int c = i % cols;
            int r = i / cols;
            int x = ox + c * (cell + gap);
            int y = oy + r * (cell + gap);

            // Each cell paints its content underneath and a dark cover tile on top
            // that fades out once the content is shown.
            boolean isMine = mines.contains(i);
            boolean picked = revealed.contains(i);
            boolean showContent = finished || picked;
            boolean hot = interactive && hovered == i && !showContent;

            // 1) Underlying icon, skipped when the dark cover is still fully opaque.
            float coverA = 1f;
            // Dark cover fades out linearly as the reveal ages in.
            if (showContent) {
                // A cell with no recorded start counts as starting now, so it stays fully covered.
                long start = fadeStartMs.getOrDefault(i, now);
                // With 380 ms fade, 190 ms after the start tLin is 0.5 and the cover is half
                // transparent.
                float tLin = Mth.clamp((now - start) / (float) FADE_MS, 0f, 1f);
                coverA = 1f - tLin;
            }
            // Content is skipped only while the cover is fully opaque, to avoid drawing hidden
            // pixels.
            if (coverA < 0.999f) {
                if (isMine && (finished || picked)) {
                    // A picked mine is brighter red than mines shown only because the round
                    // finished.
                    int mineColor = picked ? 0xFFE05050 : 0xFFB04040;
                    drawDiamond(graphics, x, y, cell, mineColor, Math.max(5, cell / 3));
                } else if (picked || (finished && !isMine)) {
                    int gemColor = picked ? GEM_PICKED : GEM_SAFE;
                    drawCircle(graphics, x, y, cell, gemColor, Math.max(8, Math.round(cell * 0.66f)));
                }
                if (picked) {
                    drawSelectionRing(graphics, x, y, cell, accent);
                }
            }

            // 2) Dark cover on top, skipped once nearly transparent.
            if (coverA > 0.02f) {
                // The mask keeps the alpha in one byte so the shift cannot carry into other
                // channels.
                int alpha = Math.round(coverA * 255f) & 0xFF;
                int cover = (alpha << 24) | 0x2A2A2A;
                int border = (alpha << 24) | 0x3A3A3A;
                if (hot) {
                    cover = (alpha << 24) | 0x3A3A3A;
                    // Hovering keeps the cover alpha but swaps in the accent RGB for the border.
                    border = (alpha << 24) | (accent & 0x00FFFFFF);
                }
                // Uniform 3-px corner radius for every tile.
                RoundRects.fill(graphics, x, y, cell, cell, 3, cover);
                RoundRects.plate(graphics, x, y, cell, cell, 3, 0, border);
            }
        }
    }

    /**
     * Backdrop plate — outer fill, rimmed plate, inner card and a reddish edge vignette.
     */
    private static void paintPlate(GuiGraphics graphics, Bounds b) {
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), 6, 0xFF120808);
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), 6, 0xFF6A2828, 0xFF1A0A0A);
        int inset = 2;
        RoundRects.fill(graphics, b.x() + inset, b.y() + inset,
                Math.max(1, b.width() - inset * 2), Math.max(1, b.height() - inset * 2), 5, 0xFF100606);
        // The vignette is at most 28 px deep and never more than half the shorter side, so
        // opposite edges don't cross.
        int fade = Math.min(28, Math.min(b.width(), b.height()) / 2);
        for (int i = 0; i < fade; i++) {
            // Falloff is quadratic: strongest at the outer edge (alpha 200, red 90), fading to
            // zero inward.
            float t = 1f - (i / (float) fade);
            int red = Math.round(90f * t * t);
            int a = Math.round(200f * t * t);
            int c = (a << 24) | (red << 16) | ((red / 4) << 8) | (red / 4);
            graphics.fill(b.x() + i, b.y() + i, b.right() - i, b.y() + i + 1, c);
            graphics.fill(b.x() + i, b.bottom() - i - 1, b.right() - i, b.bottom() - i, c);
            graphics.fill(b.x() + i, b.y() + i, b.x() + i + 1, b.bottom() - i, c);
            graphics.fill(b.right() - i - 1, b.y() + i, b.right() - i, b.bottom() - i, c);
        }
    }

    /** 2px accent outline ring with a soft halo around a revealed cell. */
    private static void drawSelectionRing(GuiGraphics g, int x, int y, int cell, int accentRgb) {
        // Soft halo behind the primary ring.
        for (int i = RING_GLOW_RADIUS; i >= 1; i--) {
            RoundRects.border(g, x - i, y - i, cell + i * 2, cell + i * 2, 1,
                    withAlpha(accentRgb, 110));
        }
        RoundRects.border(g, x, y, cell, cell, 2, withAlpha(accentRgb, 0xFF));
    }

    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }

    private static void drawCircle(GuiGraphics g, int x, int y, int cell, int color, int d) {
        int cx = x + (cell - d) / 2;
        int cy = y + (cell - d) / 2;
        RoundRects.fill(g, cx, cy, d, d, d / 2, color);
    }

    private static void drawDiamond(GuiGraphics g, int x, int y, int cell, int color, int r) {
        int midX = x + cell / 2;
        int midY = y + cell / 2;
        // Draws one 1 px row per dy; row width 2 * span + 1 shrinks to a single pixel at the tips,
        // giving a 2r + 1 tall diamond.
        for (int dy = -r; dy <= r; dy++) {
            int span = r - Math.abs(dy);
            g.fill(midX - span, midY + dy, midX + span + 1, midY + dy + 1, color);
        }
    }
}
