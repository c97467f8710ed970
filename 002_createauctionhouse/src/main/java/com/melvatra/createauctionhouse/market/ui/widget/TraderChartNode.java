/*
 * Draws a line chart of a random walk of percentage values, with an optional final point coloured
 * for a win or a loss and a centred caption under it. The constructor or resetWalk fills
 * historyPct from a java.util.Random seed, and configureResult then places finalPct relative to
 * the last history value. renderSelf pads the value range, draws the Y axis with rounded ticks and
 * gridlines, joins the points with drawLine segments, and adds a marker dot and the caption. Text
 * is scaled by the context's effective scale but never drawn smaller than its normal size.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class TraderChartNode extends GuiComponent {
    private static final int BASE_POINTS = 48;
    private static final float STEP_SIGMA = 1.15f;

    /**
     * Holds BASE_POINTS walk values; the array is allocated once and regenerateWalk overwrites it
     * in place.
     */
    private final float[] historyPct;
    /**
     * NaN means there is no resolved point; renderSelf checks this together with resolved before
     * it adds the extra point.
     */
    private float finalPct = Float.NaN;

    private boolean resolved;
    private boolean win;
    private String overlay = "";

    public TraderChartNode(String id) {
        this(id, System.currentTimeMillis());
    }

    public TraderChartNode(String id, long seed) {
        super(id);
        this.historyPct = new float[BASE_POINTS];
        regenerateWalk(seed);
        withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .prefSize(-1, -1)
                .minSize(-1, -1)
                .shrinkAllowed(false)
                .build());
    }

    /**
     * Clears the result state along with the walk, so an old outcome never shows on a new walk;
     * configureResult must be called again to show one.
     */
    public void resetWalk(long seed) { regenerateWalk(seed); resolved = false; win = false; overlay = ""; finalPct = Float.NaN; }

    private void regenerateWalk(long seed) {
        Random rng = new Random(seed);
        // The walk starts uniformly in [-1, 1) with a drift in [-0.04, 0.04).
        float pct = (rng.nextFloat() - 0.5f) * 2.0f;
        float drift = (rng.nextFloat() - 0.5f) * 0.08f;
        for (int i = 0; i < historyPct.length; i++) {
            float shock = (float) rng.nextGaussian() * STEP_SIGMA;
            pct += drift + shock;
            // Drift reverts toward -0.04 times pct at rate 0.12, which pulls the walk back toward
            // zero; for example pct 10 and drift 0 give a new drift of -0.048.
            drift += ((-pct) * 0.04f - drift) * 0.12f;
            historyPct[i] = pct;
        }
    }

    /**
     * movePercent is relative to the last history point: last 3.2 and move -5 give finalPct -1.8.
     * When resolved is false, movePercent is ignored.
     */
    public void configureResult(boolean resolved, boolean win, float movePercent, String overlayText) {
        this.resolved = resolved; this.win = win; this.overlay = overlayText == null ? "" : overlayText;
        if (resolved) {
            float last = historyPct[historyPct.length - 1];
            this.finalPct = last + movePercent;
        } else this.finalPct = Float.NaN;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int h = ctx.px(220);
        // Width uses maxWidth when it is positive, then the preferred width, then 420 scaled
        // pixels; height is always 220 scaled pixels.
        int w = (maxWidth > 0) ? maxWidth : (lc.prefWidth() >= 0 ? lc.prefWidth() : ctx.px(420));
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) { applyLayout(available); }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Chart background
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), 6, 0xFF141820);
        com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), 6, 0, 0xFF3A4555);

        // The bottom padding grows by one text line only when there is a caption to draw.
        int overlayH = overlay.isBlank() ? 0 : scaledLineHeight(ctx);
        // The axis column is wide enough for the widest expected label plus a gap, and at least 34
        // scaled pixels.
        int axisW = Math.max(ctx.px(34), scaledTextWidth(ctx, "+100%") + ctx.px(8));
        int padL = 6, padR = 8, padT = 6, padB = 6 + overlayH;
        int plotX = b.x() + padL + axisW;
        int plotY = b.y() + padT;
        int plotW = Math.max(8, b.width() - padL - padR - axisW);
        int plotH = Math.max(8, b.height() - padT - padB);

        int n = historyPct.length + (resolved && !Float.isNaN(finalPct) ? 1 : 0);

        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : historyPct) { min = Math.min(min, v); max = Math.max(max, v); }
        if (resolved && !Float.isNaN(finalPct)) {
            min = Math.min(min, finalPct);
            max = Math.max(max, finalPct);
        }
        // The span is at least 8 and the padding is 12% of it, at least 1.5. For example, min -2
        // and max 4 give span 8 and padY 1.5, so the range becomes -3.5..5.5; that is under 10, so
        // it is widened around mid 1 to -4..6.
        float span = Math.max(8.0f, max - min);
        float padY = Math.max(1.5f, span * 0.12f);
        min -= padY; max += padY;
        if (max - min < 10.0f) {
            float mid = (min + max) * 0.5f;
            min = mid - 5.0f; max = mid + 5.0f;
        }

        drawYAxis(graphics, ctx, b.x() + padL, plotY, axisW - 4, plotH, min, max);
        float[] ticks = niceTicks(min, max, 4);
        for (float tick : ticks) {
            int gy = valueToY(tick, min, max, plotY, plotH);
            graphics.fill(plotX, gy, plotX + plotW, gy + 1, 0x22FFFFFF);
        }

        int prevX = 0, prevY = 0;
        // Points spread evenly across plotW-1, so the first point sits at the left edge and the
        // last at the right edge.
        for (int i = 0; i < n; i++) {
            float v = i < historyPct.length ? historyPct[i] : finalPct;
            float t = n <= 1 ? 0f : ((float) i / (n - 1));
            int x = plotX + Math.round(t * (plotW - 1));
            int y = valueToY(v, min, max, plotY, plotH);
            if (i > 0) {
                // When resolved, only the segment into the final point is thickened and given the
                // win or loss colour.
                boolean lastSeg = resolved && (i == n - 1);
                int color = lastSeg ? (win ? 0xFF55D75F : 0xFFE05555) : 0xFF55E0FF;
                int thick = lastSeg ? 2 : 1;
                drawLine(graphics, prevX, prevY, x, y, color, thick);
            }
            prevX = x; prevY = y;
        }

        // After the loop, prevX and prevY hold the last plotted point, so the 6x6 dot is centred
        // on it.
        if (resolved && !Float.isNaN(finalPct)) {
            int color = win ? 0xFF55D75F : 0xFFE05555;
            com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects.fill(graphics, prevX - 3, prevY - 3, 6, 6, 3, color);
        }

        if (!overlay.isBlank()) {
            int color = win ? 0xFF55D75F : 0xFFE05555;
            int tw = scaledTextWidth(ctx, overlay);
            // The caption is centred horizontally and sits 2 pixels above the bottom edge, inside
            // the space reserved by padB.
            drawScaled(graphics, ctx, overlay, b.x() + (b.width() - tw) / 2, b.bottom() - scaledLineHeight(ctx) - 2, color);
        }
    }

    private void drawYAxis(GuiGraphics graphics, GuiContext ctx, int x, int plotY, int axisW, int plotH, float min, float max) {
        graphics.fill(x + axisW - 1, plotY, x + axisW, plotY + plotH, 0x66FFFFFF);
        float[] ticks = niceTicks(min, max, 4);
        for (float tick : ticks) {
            int y = valueToY(tick, min, max, plotY, plotH);
            graphics.fill(x + axisW - 4, y, x + axisW, y + 1, 0xAAFFFFFF);
            String label = formatPct(tick);
            int tw = scaledTextWidth(ctx, label);
            // Each label is right-aligned against the tick mark, clamped to the column's left
            // edge, and vertically centred on the tick.
            drawScaled(graphics, ctx, label, x + Math.max(0, axisW - 6 - tw), y - scaledLineHeight(ctx) / 2, 0xFFB0B8C0);
        }
    }

    private static float textScale(GuiContext ctx) {
        // Clamping to 1 keeps text from shrinking when the effective scale is below 1.
        return Math.max(1f, ctx.scale().effectiveScale());
    }

    private static int scaledLineHeight(GuiContext ctx) {
        return Math.max(1, Math.round((float) java.util.Objects.requireNonNull(ctx.font()).lineHeight * textScale(ctx)));
    }

    private static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    private static void drawScaled(GuiGraphics graphics, GuiContext ctx, String text, int x, int y, int color) {
        float s = textScale(ctx);
        PoseStack pose = graphics.pose();
        // Pushing and popping the pose keeps the translate and scale from leaking into later
        // draws.
        pose.pushPose();
        pose.translate(x, y, 0.0);
        pose.scale(s, s, 1f);
        graphics.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }

    private static int valueToY(float v, float min, float max, int plotY, int plotH) {
        // The range is guarded against division by zero, and t is clamped and inverted so that
        // larger values go up; v equal to min lands on the bottom row, plotY+plotH-1.
        float t = (v - min) / Math.max(0.0001f, (max - min));
        return plotY + plotH - 1 - Math.round(Mth.clamp(t, 0f, 1f) * (plotH - 1));
    }

    private static String formatPct(float v) {
        // Values within 0.05 of zero print as "0%" so that "+0%" or "-0%" never appear.
        if (Math.abs(v) < 0.05f) return "0%";
        return String.format(Locale.ROOT, "%+.0f%%", v);
    }

    private static float[] niceTicks(float min, float max, int targetCount) {
        float range = Math.max(1f, max - min);
        float rawStep = range / Math.max(1, targetCount);
        // The step is rounded to 1, 2, 5 or 10 times a power of ten; range 10 with 4 ticks gives
        // rawStep 2.5, mag 1, residual 2.5, so the step is 2.
        float mag = (float) Math.pow(10.0, Math.floor(Math.log10(rawStep)));
        float residual = rawStep / mag;
        float nice;
        if (residual <= 1.5f) nice = 1f;
        else if (residual <= 3f) nice = 2f;
        else if (residual <= 7f) nice = 5f;
        else nice = 10f;
        float step = nice * mag;
        float first = (float) Math.ceil(min / step) * step;
        int count = 0;
        // The small tolerance keeps a tick that lies exactly on max despite float error; the break
        // stops counting at 13 ticks.
        for (float v = first; v <= max + step * 0.001f; v += step) {
            count++;
            if (count > 12) break;
        }
        // Falls back to a single mid-range tick when no multiple of step fits.
        if (count <= 0) return new float[] { (min + max) * 0.5f };
        float[] out = new float[count];
        float v = first;
        for (int i = 0; i < count; i++) {
            out[i] = v;
            v += step;
        }
        return out;
    }

    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thick) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // err is the Bresenham error term; each pass steps x, y or both toward the end point, one
        // pixel at a time.
        int err = dx - dy;
        int x = x0, y = y0;
        while (true) {
            // Each step fills a square of side thick around the point: thick 1 fills one pixel,
            // and thick 2 covers x-1..x and y-1..y.
            g.fill(x - thick / 2, y - thick / 2, x + (thick + 1) / 2, y + (thick + 1) / 2, color);
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
        }
    }
}
