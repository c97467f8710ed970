/*
 * Renders a horizontal reel of reward tiers that scrolls past a center marker and settles on a
 * target tier. The item list is treated as repeated STRIP_LOOPS times to form a long strip.
 * scrollOffset turns the current time and the state from configure or configureLanded into a pixel
 * offset, and renderSelf draws only the strip indices that are visible. Scrolling has several
 * phases: an idle position on the middle item, a constant-speed spin, a quintic ease-out settle
 * over LAND_SETTLE_MS, and an instant landed snap. The settle start offset and target index are
 * cached on the first settle frame so the target does not move mid-settle.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class DailyRewardReelNode extends GuiComponent {

    /**
     * Used by isAnimating only when there is no landing target or no landing time.
     */
    public static final long SPIN_DURATION_MS = 3200L;

    public static final long LAND_SETTLE_MS = 2800L;

    private static final int STRIP_LOOPS = 14;

    /**
     * Constant spin speed; 1000 ms of spin scrolls 337.5 px.
     */
    private static final float HOLD_PX_PER_MS = 0.3375F;
    private List<ReelItem> items = List.of();
    private String landTierId = "";
    private long spinStartMs = -1L;
    private long landKnownAtMs = -1L;
    private boolean holdSpin;
    private boolean hasLandingTarget;
    private boolean snapLanded;
    /**
     * Last offset from the spin phase; the settle starts here so it continues smoothly from where
     * the spin was.
     */
    private float holdOffsetPx;
    /**
     * NaN means the settle has not started yet and its start and target still need computing.
     */
    private float settleStartOffsetPx = Float.NaN;
    private int settleLandIndex = -1;

    public DailyRewardReelNode(String id) {
        super(id);
        withConstraints(LayoutConstraints.builder().grow(0.0F).shrinkAllowed(true).build());
    }

    public void configure(List<ReelItem> items, String landTierId, long spinStartMs, long landKnownAtMs,
                          boolean holdSpin, boolean hasLandingTarget) {
        // List.copyOf makes an unmodifiable copy and rejects null elements.
        this.items = items == null ? List.of() : List.copyOf(items);
        this.landTierId = landTierId == null ? "" : landTierId;
        // A restart means new timestamps, or leaving a landed snap.
        boolean restart = this.spinStartMs != spinStartMs
                || this.landKnownAtMs != landKnownAtMs
                || snapLanded;
        this.spinStartMs = spinStartMs;
        this.landKnownAtMs = landKnownAtMs;
        this.holdSpin = holdSpin;
        this.hasLandingTarget = hasLandingTarget;
        this.snapLanded = false;
        // Otherwise the settle cache is kept, so repeated configure calls with the same timestamps
        // do not retarget a settle already in progress.
        if (restart || (!holdSpin && Float.isNaN(settleStartOffsetPx))) {
            this.settleStartOffsetPx = Float.NaN;
            this.settleLandIndex = -1;
        }
    }

    /**
     * Shows the reel already stopped on the tier; scrollOffset checks snapLanded before the
     * spinStartMs < 0 idle case.
     */
    public void configureLanded(List<ReelItem> items, String landTierId) {
        this.items = items == null ? List.of() : List.copyOf(items);
        this.landTierId = landTierId == null ? "" : landTierId;
        this.spinStartMs = -1L;
        this.landKnownAtMs = -1L;
        this.holdSpin = false;
        this.hasLandingTarget = true;
        this.snapLanded = true;
        this.settleStartOffsetPx = Float.NaN;
        this.settleLandIndex = -1;
        this.holdOffsetPx = 0.0F;
    }

    /**
     * Returns false when no spin has started, which includes the landed snap. Returns true while
     * holding. Once a landing time is known, it is true for LAND_SETTLE_MS after that time;
     * otherwise it is true for SPIN_DURATION_MS after the spin starts.
     */
    public boolean isAnimating() {
        if (spinStartMs < 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (holdSpin) {
            return true;
        }
        if (hasLandingTarget && landKnownAtMs > 0L) {
            return now - landKnownAtMs < LAND_SETTLE_MS;
        }
        return now - spinStartMs < SPIN_DURATION_MS;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The px(280) floor is applied after the maxWidth cap, so the result can be wider than
        // maxWidth.
        int w = lc.prefWidth() >= 0 ? lc.prefWidth() : ctx.px(520);
        if (maxWidth > 0) {
            w = Math.min(w, maxWidth);
        }
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : ctx.px(96);
        return Size.of(Math.max(ctx.px(280), w), Math.max(ctx.px(72), h));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // The extra holdSpin test also covers holding while spinStartMs is still negative, which
        // isAnimating reports as false.
        if (isAnimating() || holdSpin) {
            markLayoutDirty();
        }
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        if (b.width() < 8 || b.height() < 8 || items.isEmpty()) {
            return;
        }

        int radius = ctx.theme().radiusSmall();
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), radius, ctx.theme().surfaceElevated());
        RoundRects.border(graphics, b.x(), b.y(), b.width(), b.height(), 1, ctx.theme().borderStrong());

        int pad = ctx.spacing(6);
        int gap = ctx.spacing(6);
        // One fifth of the inner width, clamped between px(72) and px(96).
        int itemW = Math.max(ctx.px(72), Math.min(ctx.px(96), (b.width() - pad * 2) / 5));
        int itemH = Math.max(ctx.px(52), b.height() - pad * 2);
        int stride = itemW + gap;

        float offset = scrollOffset(b.width(), itemW, gap, pad);
        Bounds clip = new Bounds(b.x() + 2, b.y() + 2, Math.max(1, b.width() - 4), Math.max(1, b.height() - 4));
        ctx.pushClip(graphics, clip);

        int stripLen = items.size() * STRIP_LOOPS;
        // Starts one item before the item at the offset; an offset of 1000 with a stride of 102
        // gives floor(9.8) - 1 = 8.
        int first = Math.max(0, (int) Math.floor((double) offset / stride) - 1);
        // Covers the view width plus a few items of margin, without passing the strip's end.
        int last = Math.min(stripLen - 1, first + (b.width() / Math.max(1, stride)) + 3);
        int viewCenterX = b.x() + b.width() / 2;

        for (int i = first; i <= last; i++) {
            ReelItem item = items.get(i % items.size());
            int x = b.x() + pad + Math.round((float) i * stride - offset);
            int y = b.y() + (b.height() - itemH) / 2;
            // An item counts as focused when its center is within half an item plus half a gap of
            // the view center.
            boolean focused = Math.abs(x + itemW / 2 - viewCenterX) < itemW / 2 + gap / 2;
            drawItem(graphics, ctx, x, y, itemW, itemH, item, focused);
        }

        ctx.popClip(graphics);
        // The edge fades are drawn after the clip is popped, over the full bounds including the
        // border.
        drawEdgeFades(graphics, b, ctx.theme().surfaceElevated());
        drawCenterMarker(graphics, ctx, b, itemH);
    }

    private float scrollOffset(int viewW, int itemW, int gap, int pad) {
        int stride = itemW + gap;
        long now = System.currentTimeMillis();

        if (snapLanded && hasLandingTarget) {
            int idx = resolveStableLandIndex();
            // Chosen so that item idx's center lands on the view center: b.x + pad + idx*stride -
            // offset + itemW/2 = b.x + viewW/2.
            return idx * stride + itemW / 2.0F - viewW / 2.0F + pad;
        }

        if (spinStartMs < 0L) {
            // The idle reel centers on the middle item of the first loop.
            int idleIndex = Math.max(0, items.size() / 2);
            return idleIndex * stride + itemW / 2.0F - viewW / 2.0F + pad;
        }

        if (!holdSpin && hasLandingTarget && landKnownAtMs > 0L) {
            if (Float.isNaN(settleStartOffsetPx) || settleLandIndex < 0) {
                // Prefers the last offset recorded during the spin; if none was recorded, the
                // offset is computed from the time elapsed since the spin started.
                settleStartOffsetPx = holdOffsetPx > 0.0F
                        ? holdOffsetPx
                        : (now - spinStartMs) * HOLD_PX_PER_MS;
                settleLandIndex = resolveLandIndex(stride, itemW, viewW, pad, settleStartOffsetPx);
            }
            float end = settleLandIndex * stride + itemW / 2.0F - viewW / 2.0F + pad;
            float t = Mth.clamp((now - landKnownAtMs) / (float) LAND_SETTLE_MS, 0.0F, 1.0F);
            // Quintic ease-out: t = 0.5 gives 1 - 0.5^5 = 0.96875, so most of the travel happens
            // early.
            float eased = 1.0F - (float) Math.pow(1.0F - t, 5.0D);
            return settleStartOffsetPx + (end - settleStartOffsetPx) * eased;
        }

        // Reached while holding, or before a landing target and time are both known; the offset
        // grows linearly with elapsed time.
        holdOffsetPx = (now - spinStartMs) * HOLD_PX_PER_MS;
        return holdOffsetPx;
    }

    private int resolveStableLandIndex() {
        if (items.isEmpty()) {
            return 0;
        }
        if (landTierId.isBlank()) {
            return Math.max(0, items.size() / 2);
        }
        // Prefers a match near the start of the middle loop; with 5 items and 14 loops that is
        // index 35.
        int prefer = items.size() * (STRIP_LOOPS / 2);
        int best = -1;
        int stripLen = items.size() * STRIP_LOOPS;
        for (int i = 0; i < stripLen; i++) {
            if (!landTierId.equals(items.get(i % items.size()).tierId())) {
                continue;
            }
            // The strict < keeps the earlier index on a tie.
            if (best < 0 || Math.abs(i - prefer) < Math.abs(best - prefer)) {
                best = i;
            }
        }
        // Falls back to the middle item when no item carries the tier.
        return best >= 0 ? best : Math.max(0, items.size() / 2);
    }

    private int resolveLandIndex(int stride, int itemW, int viewW, int pad, float fromOffset) {
        if (items.isEmpty() || landTierId.isBlank()) {
            return resolveStableLandIndex();
        }
        // The reel must travel at least 8 strides or 1.5 view widths, whichever is more; a stride
        // of 102 and a view of 520 give max(816, 780) = 816.
        int minTravel = Math.max(stride * 8, (int) (viewW * 1.5F));
        float minOffset = fromOffset + minTravel;
        // Inverts the centering formula to find the first index whose centered offset is at least
        // minOffset.
        int startSearch = Math.max(0, (int) Math.ceil((minOffset - pad - (itemW / 2.0F) + viewW / 2.0F) / stride));
        int stripLen = items.size() * STRIP_LOOPS;
        for (int i = startSearch; i < stripLen; i++) {
            if (landTierId.equals(items.get(i % items.size()).tierId())) {
                return i;
            }
        }
        // Falls back when no matching tier lies between startSearch and the strip's end.
        return resolveStableLandIndex();
    }

    private void drawItem(GuiGraphics graphics, GuiContext ctx, int x, int y, int w, int h, ReelItem item, boolean focused) {
        int radius = ctx.theme().radiusSmall();
        int panel = focused ? 0xFF222222 : 0xFF191919;
        RoundRects.fill(graphics, x, y, w, h, radius, panel);
        // The focused border uses the tier color with its alpha forced to opaque.
        int border = focused ? 0xFF000000 | item.colorRgb() & 0xFFFFFF : ctx.theme().borderStrong();
        RoundRects.border(graphics, x, y, w, h, focused ? 2 : 1, border);
        if (focused) {
            RoundRects.strokeRing(graphics, x - 1, y - 1, w + 2, h + 2, radius + 1, 1, ThemeTokens.withAlpha(item.colorRgb(), 0.55F), panel);
        }

        int color = 0xFF000000 | item.colorRgb() & 0xFFFFFF;
        int lineH = scaledLineHeight(ctx);
        String top = item.percentLabel();
        String bot = item.rewardLabel();
        int blockH = lineH * 2;
        // Centers the two-line text block vertically, but keeps it at least spacing(4) below the
        // item's top.
        int ty = y + Math.max(ctx.spacing(4), (h - blockH) / 2);
        drawScaled(graphics, ctx, top, x + (w - scaledTextWidth(ctx, top)) / 2, ty, color);
        drawScaled(graphics, ctx, bot, x + (w - scaledTextWidth(ctx, bot)) / 2, ty + lineH, ThemeTokens.withAlpha(0xFFFFFF, focused ? 0.95F : 0.75F));
    }

    private void drawCenterMarker(GuiGraphics graphics, GuiContext ctx, Bounds b, int itemH) {
        int cx = b.x() + b.width() / 2;
        int accent = ctx.theme().accent();
        int top = b.y() + Math.max(2, (b.height() - itemH) / 2 - 2);
        int bot = b.bottom() - Math.max(2, (b.height() - itemH) / 2 - 2);
        graphics.fill(cx - 1, top, cx + 1, bot, ThemeTokens.withAlpha(accent, 0.85F));
        int tip = ctx.px(5);
        graphics.fill(cx - tip, top, cx + tip, top + 2, accent);
        graphics.fill(cx - tip, bot - 2, cx + tip, bot, accent);
    }

    private void drawEdgeFades(GuiGraphics graphics, Bounds b, int surfaceArgb) {
        // fadeW is at least 16, so fadeW - 1 is never zero in the division below.
        int fadeW = Math.min(48, Math.max(16, b.width() / 6));
        int rgb = surfaceArgb & 0xFFFFFF;
        for (int i = 0; i < fadeW; i++) {
            // t runs from 1 at the outer edge to 0 at the inner end, so alpha falls off
            // quadratically from 235 to 0.
            float t = 1.0F - i / (float) (fadeW - 1);
            int alpha = Math.round(t * t * 235.0F);
            int c = (alpha << 24) | rgb;
            graphics.fill(b.x() + i, b.y(), b.x() + i + 1, b.bottom(), c);
            graphics.fill(b.right() - i - 1, b.y(), b.right() - i, b.bottom(), c);
        }
    }

    private static float textScale(GuiContext ctx) {
        // Text is only ever scaled up, never shrunk below 1.
        return Math.max(1.0F, ctx.scale().effectiveScale());
    }

    private static int scaledLineHeight(GuiContext ctx) {
        // Throws NullPointerException if the context has no font.
        return Math.max(1, Math.round(Objects.requireNonNull(ctx.font()).lineHeight * textScale(ctx)));
    }

    private static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

    /**
     * The position is translated before scaling, so x and y stay in unscaled pixels while the
     * glyphs are scaled.
     */
    private static void drawScaled(GuiGraphics graphics, GuiContext ctx, String text, int x, int y, int color) {
        float s = textScale(ctx);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0D);
        pose.scale(s, s, 1.0F);
        graphics.drawString(ctx.font(), text, 0, 0, color, false);
        pose.popPose();
    }

    public record ReelItem(String tierId, String percentLabel, String rewardLabel, int colorRgb) {
        /**
         * Replaces null labels and tier IDs with defaults and strips any alpha bits from the
         * color.
         */
        public ReelItem {
            tierId = tierId == null ? "" : tierId;
            percentLabel = percentLabel == null ? "?" : percentLabel;
            rewardLabel = rewardLabel == null ? "" : rewardLabel;
            colorRgb &= 0xFFFFFF;
        }

        /**
         * Returns an immutable empty list.
         */
        public static List<ReelItem> empty() {
            return Collections.emptyList();
        }
    }
}
