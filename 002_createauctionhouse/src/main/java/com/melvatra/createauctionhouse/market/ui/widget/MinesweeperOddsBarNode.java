/*
 * Draws a horizontal strip of payout multiplier slots, one per gem count from 0 up to cells minus
 * mines, and scrolls it so the current gem count sits near the left of a seven-slot window.
 * configure records target gem count and window start, tick eases the visual gem count and window
 * start toward those targets, and renderSelf draws from the visual values. A change of window
 * start runs a timed slide that fades the highlight glow out and back in. Otherwise the highlight
 * chases the target by a fraction each tick.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.domain.GamblingSettings;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Scrolling odds multipliers; the active slot tracks current gems with a glow sweep when the visible window jumps. */
public final class MinesweeperOddsBarNode extends GuiComponent {

    /**
     * VISIBLE is the slot count of the window, and GLOW_RADIUS extra slots are drawn on each side
     * so slots scrolling in or out are not cut off.
     */
    private static final int VISIBLE = 7;
    private static final int GLOW_RADIUS = 1;
    private static final long SLIDE_MS = 380L;
    /**
     * Fraction of the remaining gap between visual and target gems closed on each tick when no
     * slide is running.
     */
    private static final float GEM_CHASE_PER_TICK = 0.18F;

    private int cellCount;
    private int mineCount;
    private int oddsSlider;
    private int targetGems;
    private int targetStart;
    private float visualGems;
    private float visualStart;
    private boolean initialized;

    /**
     * Slide state snapshotted by configure; while sliding is true, the from/to values are not
     * replaced by later configure calls.
     */
    private boolean sliding;
    private long slideStartMs;
    private float slideFromGems;
    private float slideToGems;
    private float slideFromStart;
    private float slideToStart;
    /**
     * Alpha factor from 0 to 1 applied to the highlight outline and hot label.
     */
    private float glowVisibility = 1f;

    public MinesweeperOddsBarNode(String id) {
        super(id);
        withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(-1, 20)
                .prefSize(-1, 24)
                .shrinkAllowed(false)
                .build());
    }

    /**
     * The mine count is clamped against the already-clamped cell count, so this order matters.
     * With 25 cells and 5 mines, gemsMax is 20 and the start cap is 14; 10 gems give start 8, 18
     * gems give 14, and 1 gem gives -1, raised to 0.
     */
    public void configure(int cellCount, int mineCount, int oddsSlider, int currentGems) {
        this.cellCount = Math.max(4, cellCount);
        this.mineCount = GamblingSettings.clampPlayerMineCount(mineCount, this.cellCount);
        this.oddsSlider = GamblingSettings.clampMinesweeperOddsSlider(oddsSlider);
        int gemsMax = Math.max(1, this.cellCount - this.mineCount);
        int nextGems = Math.max(0, Math.min(gemsMax, currentGems));
        int nextStart = Math.max(0, Math.min(nextGems - 2, Math.max(0, gemsMax - VISIBLE + 1)));
        // The first call snaps every value to its target with no animation.
        if (!initialized) {
            targetGems = nextGems;
            targetStart = nextStart;
            visualGems = nextGems;
            visualStart = nextStart;
            initialized = true;
            glowVisibility = 1f;
            return;
        }
        boolean startChanged = nextStart != targetStart;
        boolean gemsChanged = nextGems != targetGems;
        targetGems = nextGems;
        targetStart = nextStart;
        // If a slide is already running, only the targets change, and the slide ends by snapping
        // to whatever targets are current then.
        if (startChanged && !sliding) {
            sliding = true;
            slideStartMs = System.currentTimeMillis();
            slideFromGems = visualGems;
            slideToGems = nextGems;
            slideFromStart = visualStart;
            slideToStart = nextStart;
        } else if (gemsChanged && !sliding) {
            slideToGems = nextGems;
        }
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Uses all offered width, or 420 scaled pixels when none is given; height comes from the
        // preferred height of 24 set in the constructor.
        int w = maxWidth > 0 ? maxWidth : ctx.px(420);
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : Math.max(ctx.px(24), scaledLineHeight(ctx) + ctx.px(10));
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        advanceAnimation();
        markLayoutDirty();
    }

    private void advanceAnimation() {
        long now = System.currentTimeMillis();
        if (sliding) {
            // Smoothstep easing, 3t² − 2t³: t = 0.25 gives about 0.156 and t = 0.5 gives 0.5, so
            // motion starts and ends slowly.
            float t = Mth.clamp((now - slideStartMs) / (float) SLIDE_MS, 0f, 1f);
            float ease = t * t * (3f - 2f * t);
            visualGems = Mth.lerp(ease, slideFromGems, slideToGems);
            visualStart = Mth.lerp(ease, slideFromStart, slideToStart);
            // The glow fades out over the first 22% of the slide, stays hidden in the middle and
            // fades back over the last 22%; t = 0.11 gives visibility 0.5.
            if (t < 0.22f) {
                glowVisibility = 1f - t / 0.22f;
            } else if (t > 0.78f) {
                glowVisibility = (t - 0.78f) / 0.22f;
            } else {
                glowVisibility = 0f;
            }
            // Snapping to the targets picks up any configure calls made during the slide.
            if (t >= 1f) {
                sliding = false;
                visualGems = targetGems;
                visualStart = targetStart;
                glowVisibility = 1f;
            }
            return;
        }
        glowVisibility = 1f;
        // Target 5 and visual 3 give 3 + 2 × 0.18 = 3.36 on the next tick; once within 0.01 it
        // snaps exactly, while the window start always snaps at once.
        float dg = targetGems - visualGems;
        if (Math.abs(dg) > 0.01f) {
            visualGems += dg * GEM_CHASE_PER_TICK;
        } else {
            visualGems = targetGems;
        }
        visualStart = targetStart;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int gemsMax = Math.max(1, cellCount - mineCount);
        // With startF 8.4, first is 7 and last is min(20, 16) = 16, so ten slots are considered
        // and off-strip ones are skipped below.
        float startF = Mth.clamp(visualStart, 0f, Math.max(0, gemsMax - VISIBLE + 1));
        int first = Math.max(0, (int) Math.floor(startF) - GLOW_RADIUS);
        int last = Math.min(gemsMax, first + VISIBLE + GLOW_RADIUS * 2);

        int pad = 2;
        int gap = 2;
        // Width 300 gives slotW (300 − 4 − 12) / 7 = 40, window 292, and a centering offset of
        // (296 − 292) / 2 = 2.
        int slotW = Math.max(40, (b.width() - pad * 2 - gap * (VISIBLE - 1)) / VISIBLE);
        float pitch = slotW + gap;
        float windowW = VISIBLE * slotW + (VISIBLE - 1) * gap;
        float centerAdjust = Math.max(0f, (b.width() - pad * 2 - windowW) / 2.0f);

        int accent = ctx.theme().accent();
        int muted = 0xFF8A929A;
        float hotGems = visualGems;

        for (int gems = first; gems <= last; gems++) {
            // A fractional slot index lets slots move by fractions of a pitch during a slide.
            float slotIndex = gems - startF;
            int sx = Math.round(b.x() + pad + centerAdjust + slotIndex * pitch);
            int sy = b.y() + 1;
            int sh = b.height() - 2;
            if (sx + slotW < b.x() || sx > b.right()) {
                continue;
            }
            // Visual gems of 3.5 sit 0.5 from both 3 and 4, so both slots are hot for that moment;
            // a hot slot gets a translucent fill and a fully transparent border.
            boolean hot = Math.abs(gems - hotGems) < 0.55f;
            RoundRects.fill(graphics, sx, sy, slotW, sh, 3, hot ? 0x22202830 : 0xFF1A1E24);
            RoundRects.border(graphics, sx, sy, slotW, sh, 1, hot ? 0 : 0xFF2A3038);

            if (hot && glowVisibility > 0.02f) {
                drawGlowOutline(graphics, sx, sy, slotW, sh, accent, glowVisibility);
            }

            // Zero gems show 0.00x without asking for a payout.
            double mult = gems <= 0 ? 0.0 : GamblingSettings.minesweeperPayoutMultiplier(
                    cellCount, mineCount, gems, oddsSlider);
            String label = String.format(Locale.ROOT, "%.2fx", mult);
            int tw = scaledTextWidth(ctx, label);
            // The hot label follows the glow but keeps at least 35% alpha, about 89, so it never
            // vanishes mid-slide.
            int textAlpha = hot ? Math.round(255f * Mth.clamp(glowVisibility, 0.35f, 1f)) : 0xFF;
            int textColor = hot ? withAlpha(accent, textAlpha) : muted;
            drawScaled(graphics, ctx, label,
                    sx + (slotW - tw) / 2,
                    sy + Math.max(1, (sh - scaledLineHeight(ctx)) / 2),
                    textColor);
        }

        // Edge fades show only when slots lie beyond the window on that side, with a 0.05 margin
        // for float drift.
        boolean fadeLeft = startF > 0.05f;
        boolean fadeRight = startF + (VISIBLE - 1) < gemsMax - 0.05f;
        int fadeW = Math.min(28, b.width() / 5);
        if (fadeLeft) {
            drawHorizontalFade(graphics, b.x(), b.y(), fadeW, b.height(), true);
        }
        if (fadeRight) {
            drawHorizontalFade(graphics, b.right() - fadeW, b.y(), fadeW, b.height(), false);
        }
    }

    /**
     * Draws a faint one-pixel ring one pixel outside the slot at up to alpha 100, then a two-pixel
     * inner border at up to full alpha; the loop runs once, with i = 1.
     */
    private static void drawGlowOutline(GuiGraphics g, int x, int y, int w, int h, int accentRgb, float visibility) {
        float v = Mth.clamp(visibility, 0f, 1f);
        for (int i = 1; i >= 1; i--) {
            int a = Math.round(100f * v);
            RoundRects.border(g, x - i, y - i, w + i * 2, h + i * 2, 1, withAlpha(accentRgb, a));
        }
        RoundRects.border(g, x, y, w, h, 2, withAlpha(accentRgb, Math.round(255f * v)));
    }

    /**
     * Paints one-pixel columns in the slot fill color with quadratic alpha falloff up to 230; a
     * left fade is most opaque at the left edge, and for a width of 1 or less t is 1.
     */
    private static void drawHorizontalFade(GuiGraphics g, int x, int y, int w, int h, boolean fadeInFromLeft) {
        int surface = 0xFF1A1E24;
        for (int i = 0; i < w; i++) {
            float t = w <= 1 ? 1f : i / (float) (w - 1);
            float a01 = fadeInFromLeft ? (1f - t) : t;
            a01 *= a01;
            int a = Math.round(230f * Mth.clamp(a01, 0f, 1f));
            g.fill(x + i, y, x + i + 1, y + h, (a << 24) | (surface & 0x00FFFFFF));
        }
    }

    /**
     * Clamps alpha to 0–255 and replaces the top byte of the color.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Text is never scaled below 1.
     */
    private static float textScale(GuiContext ctx) {
        return Math.max(1f, ctx.scale().effectiveScale());
    }

    private static int scaledLineHeight(GuiContext ctx) {
        // The font is required to be present, although only 9, the base line height, scaled and
        // kept at least 1, goes into the result.
        Objects.requireNonNull(ctx.font());
        return Math.max(1, Math.round(9f * textScale(ctx)));
    }

    private static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    /**
     * Text is scaled about its own top-left corner, and popping the pose restores the transform
     * for later drawing.
     */
    private static void drawScaled(GuiGraphics graphics, GuiContext ctx, String text, int x, int y, int color) {
        float s = textScale(ctx);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0);
        pose.scale(s, s, 1f);
        graphics.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }
}
