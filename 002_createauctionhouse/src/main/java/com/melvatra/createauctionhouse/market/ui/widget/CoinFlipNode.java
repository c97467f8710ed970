package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Gold coin that cruises, decelerates like a real toss and settles on heads or tails.
 *
 * <p><b>Physics model:</b> angle is integrated from angular velocity.
 * Cruise: constant {@link #PEAK_OMEGA} rad/s after a short {@link #ACCEL_MS} ramp-up.
 * Landing: ease-out cubic over {@link #DECEL_MS}; half-turns ({@code π} rad each) end on
 * the correct {@code faceFromAngle} side. Result line fades over {@link #RESULT_FADE_MS}.
 *
 * <p>When {@link #hasLandingTarget} is set, deceleration from {@link #landKnownAtMs} is used
 * so a late server result still lands in ~2 s without resetting to cruise.
 */
public final class CoinFlipNode extends GuiComponent {
    // ── Physics timings ──────────────────────────────────────────────────────

    /** Ramp-up duration from rest to {@link #PEAK_OMEGA} at launch. */
    public static final long ACCEL_MS = 280L;

    /** Deceleration window — uniform ease-out cubic from cruise angle to the target face. */
    public static final long DECEL_MS = 2_000L;

    /** Total scripted spin duration (accel + decel). ~2.28 s. */
    public static final long SPIN_DURATION_MS = ACCEL_MS + DECEL_MS;

    /** Hold time with the landed face. */
    public static final long LAND_SETTLE_MS = DECEL_MS;

    /** After landing, result line fades by this duration. */
    public static final long RESULT_FADE_MS = DECEL_MS;

    /** Peak angular velocity at full cruise (rad/s). */
    private static final float PEAK_OMEGA = 20f;

    /** Even flip-flops when re-centering on the target face (4 × π rad). */
    private static final int DECEL_HALF_TURNS_EVEN = 4;

    /**
     * Logical height reserved under the coin for the result line.
     */
    private static final int RESULT_RESERVE_LOGICAL = 18;
    /** Logical coin art box. */
    private static final int PREF_W = 168;
    private static final int PREF_H = 176;

    public static final ResourceLocation HEADS_TEX = ResourceLocation.fromNamespaceAndPath(
            "create_auction_house", "textures/gui/gambling_coin_heads.png");
    public static final ResourceLocation TAILS_TEX = ResourceLocation.fromNamespaceAndPath(
            "create_auction_house", "textures/gui/gambling_coin_tails.png");

    private long spinStartMs = -1L;
    /** Wall-clock ms when the server result first flipped the target face. -1 = not yet known. */
    private long landKnownAtMs = -1L;
    private boolean showHeads = true;

    /** When set, render the exact face until {@link #isSpinning()} ends (no preview). */
    private boolean hasLandingTarget;
    /** Spinning but face unknown — loop unbounded until {@link #configure} clears this. */
    private boolean holdSpin;

    private String resultLine = "";
    private boolean fadeResult;
    private boolean resultWin;

    /** Wall-clock ms when result text appeared (for fade). -1L = not shown. */
    private long resultAppearMs = -1L;

    public CoinFlipNode(String id) {
        super(id);
        withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .prefSize(-1, -1)
                .minSize(-1, -1)
                .shrinkAllowed(false)
                .build());
    }

    public void configure(long spinStartMs, boolean showHeads, boolean hasLandingTarget,
            String resultLine, boolean fadeResult, boolean resultWin, long resultAppearMs) {
        configure(spinStartMs, showHeads, hasLandingTarget, resultLine, fadeResult, resultWin,
                resultAppearMs, false, -1L);
    }

    public void configure(long spinStartMs, boolean showHeads, boolean hasLandingTarget,
            String resultLine, boolean fadeResult, boolean resultWin, long resultAppearMs,
            boolean holdSpin) {
        configure(spinStartMs, showHeads, hasLandingTarget, resultLine, fadeResult, resultWin,
                resultAppearMs, holdSpin, -1L);
    }

    /**
     * All shorter overloads land here, with holdSpin false and landKnownAtMs -1. A null resultLine
     * is stored as an empty string.
     */
    public void configure(long spinStartMs, boolean showHeads, boolean hasLandingTarget,
            String resultLine, boolean fadeResult, boolean resultWin, long resultAppearMs,
            boolean holdSpin, long landKnownAtMs) {
        this.spinStartMs = spinStartMs;
        this.showHeads = showHeads;
        this.hasLandingTarget = hasLandingTarget;
        this.holdSpin = holdSpin;
        this.landKnownAtMs = landKnownAtMs;
        this.fadeResult = fadeResult;
        this.resultWin = resultWin;
        this.resultLine = resultLine == null ? "" : resultLine;
        this.resultAppearMs = resultAppearMs;
    }

    /** True while the coin art should still flip (animation not finished). */
    public boolean isSpinning() {
        // A negative start time means no spin was ever requested.
        if (spinStartMs < 0L) {
            return false;
        }
        // holdSpin keeps the coin spinning with no time limit, even past SPIN_DURATION_MS, until
        // configure clears it.
        if (holdSpin) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Once the landing time is known, the end of the spin counts from landKnownAtMs rather
        // than spinStartMs. A value of 0 or less means the landing time is unknown.
        if (hasLandingTarget && landKnownAtMs > 0L) {
            return now - landKnownAtMs < DECEL_MS;
        }
        return now - spinStartMs < SPIN_DURATION_MS;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxW, int maxH) {
        int w = lc.prefWidth() >= 0 ? lc.prefWidth() : ctx.px(PREF_W);
        // The result band is whichever is larger: the logical reserve, or one scaled text line
        // plus 6 px. This keeps large UI scales from clipping the text.
        int resultBand = Math.max(ctx.px(RESULT_RESERVE_LOGICAL), scaledLineHeight(ctx) + ctx.px(6));
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : ctx.px(PREF_H - RESULT_RESERVE_LOGICAL) + resultBand;
        // Whatever the preferred height, the result is never shorter than a 140 px coin area plus
        // the result band.
        h = Math.max(h, ctx.px(140) + resultBand);
        if (maxW > 0) {
            w = Math.min(w, maxW);
        }
        return Size.of(Math.max(ctx.px(136), w), h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds bounds) {
        applyLayout(bounds);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        // Keeps re-laying out every tick while the coin moves or the result fades, so the
        // time-based frames keep updating.
        if (isSpinning() || isResultVisible()) {
            markLayoutDirty();
        }
    }

    private boolean isResultVisible() {
        if (resultLine.isBlank() || resultAppearMs < 0L) {
            return false;
        }
        if (!fadeResult) {
            return true;
        }
        return (System.currentTimeMillis() - resultAppearMs) < RESULT_FADE_MS;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int padX = ctx.px(4);
        int reserve = Math.max(ctx.px(RESULT_RESERVE_LOGICAL), scaledLineHeight(ctx) + ctx.px(6));
        // The coin is square. Its size is limited by the padded width and by the height left after
        // the reserve, but the height term is floored at 56 px.
        int coinSize = Math.min(
                Math.max(1, b.width() - padX * 2),
                Math.max(ctx.px(56), b.height() - reserve));
        int cx = b.x() + b.width() / 2;
        // Centres the coin and the result band together as a single block. Overflow clamps the
        // offset to the top edge.
        int blockTop = b.y() + Math.max(0, (b.height() - (coinSize + reserve)) / 2);
        int cy = blockTop + coinSize / 2;

        boolean spinning = isSpinning();
        float scaleX = 1f;
        boolean faceHeads = showHeads;

        if (spinning) {
            long now = System.currentTimeMillis();
            SpinSample sample = sampleSpin(now);
            scaleX = sample.scaleX;
            faceHeads = sample.faceHeads;
        } else if (hasLandingTarget) {
            // Resting on the server-chosen face (no settle tail after the toss ends).
            faceHeads = showHeads;
            scaleX = 1f;
        } else {
            // Static rest (before spin or no spin requested).
            faceHeads = showHeads;
            scaleX = 1f;
        }

        int drawW = Math.max(4, Math.round(coinSize * scaleX));
        int x = cx - drawW / 2;
        int y = cy - coinSize / 2;
        ResourceLocation tex = faceHeads ? HEADS_TEX : TAILS_TEX;

        RenderSystem.enableBlend();
        graphics.blit(tex, x, y, 0f, 0f, drawW, coinSize, drawW, coinSize);
        RenderSystem.disableBlend();

        // Result line (below coin art)
        if (!spinning && isResultVisible()) {
            float alpha = 1f;
            if (fadeResult && resultAppearMs >= 0L) {
                float age = (System.currentTimeMillis() - resultAppearMs)
                        / (float) RESULT_FADE_MS;
                alpha = 1f - Mth.clamp(age, 0f, 1f);
                // Squaring the remaining alpha makes the fade accelerate toward the end. Halfway
                // through the fade, alpha is 0.25.
                alpha *= alpha;
            }
            // Nearly transparent text is skipped instead of drawn.
            if (alpha > 0.02f) {
                int rgb = resultWin ? 0x55C070 : 0xE05050;
                int a = Math.round(255f * alpha);
                // The win and loss colours are 24-bit RGB, so the computed alpha goes into the top
                // byte.
                int color = (a << 24) | rgb;
                int tw = scaledTextWidth(ctx, resultLine);
                int textY = blockTop + coinSize + Math.max(1,
                        (reserve - scaledLineHeight(ctx)) / 2);
                int textX = cx - tw / 2;
                // Keeps the text inside the padded bounds. When the text is wider than the box,
                // the left padding wins.
                textX = Math.max(b.x() + padX, Math.min(textX, b.right() - padX - tw));
                textY = Math.min(textY, b.bottom() - scaledLineHeight(ctx));
                drawScaled(graphics, ctx, resultLine, textX, textY, color);
            }
        }
    }

    /**
     * Sample angle/scale from a time-integrated physics model.
     * During {@link #DECEL_MS} after the landing face is known, spin follows ease-out cubic to the target face.
     */
    private SpinSample sampleSpin(long nowMs) {
        float elapsedMs = Math.max(0L, nowMs - spinStartMs);
        boolean decelerating = hasLandingTarget && landKnownAtMs > 0L;
        float phase;
        float tDecel = 0f;

        if (decelerating) {
            // Cruise angle at the moment the result became known.
            float cruiseEnd = Math.max(0L, landKnownAtMs - spinStartMs);
            float angleAtLand = cruiseAngle(cruiseEnd);
            // If the face at that moment already matches the target, an even number of half-turns
            // keeps it. Otherwise one extra half-turn is added, so the ease-out ends on the face
            // from showHeads.
            boolean needFlip = faceFromAngle(angleAtLand) != showHeads;
            // Each half-turn is π rad. Four half-turns give 2 full turns, and five half-turns end
            // on the opposite face.
            int halfTurns = needFlip ? DECEL_HALF_TURNS_EVEN + 1 : DECEL_HALF_TURNS_EVEN;
            float endAngle = angleAtLand + (float) Math.PI * halfTurns;
            tDecel = Mth.clamp((nowMs - landKnownAtMs) / (float) DECEL_MS, 0f, 1f);
            float eased = easeOutCubic(tDecel);
            phase = angleAtLand + (endAngle - angleAtLand) * eased;
        } else {
            phase = cruiseAngle(elapsedMs);
        }

        // The width floor of 0.08 keeps the edge-on coin from vanishing. drawW is also floored at
        // 4 px.
        float scaleX = Math.max(0.08f, Math.abs(Mth.cos(phase)));
        boolean faceHeads = faceFromAngle(phase);

        // Final settle: disc returns to scaleX=1 while always showing the kept target face.
        if (decelerating && tDecel >= 0.88f) {
            float settle = Mth.clamp((tDecel - 0.88f) / 0.12f, 0f, 1f);
            settle = settle * settle;
            scaleX = Mth.lerp(settle, scaleX, 1f);
            faceHeads = showHeads;
        }
        return new SpinSample(scaleX, faceHeads);
    }

    /** Angle from start using accel ramp + constant {@link #PEAK_OMEGA} cruise. */
    private static float cruiseAngle(float elapsedMs) {
        float accelS = ACCEL_MS / 1000f;
        float cruiseS = Math.max(0f, (elapsedMs - ACCEL_MS) / 1000f);
        if (elapsedMs <= ACCEL_MS) {
            float u = Mth.clamp(elapsedMs / (float) ACCEL_MS, 0f, 1f);
            // The ramp uses constant angular acceleration, so the angle grows as 0.5·ω·t·u². At u
            // = 1 this gives 20 × 0.28 × 0.5 = 2.8 rad, which equals accelAngle, so the curve is
            // continuous at ACCEL_MS.
            return PEAK_OMEGA * accelS * 0.5f * u * u;
        }
        float accelAngle = PEAK_OMEGA * accelS * 0.5f;
        return accelAngle + PEAK_OMEGA * cruiseS;
    }

    /** Cubic ease-out: fast at first, slowing to rest at t=1. */
    private static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /**
     * Heads (even face index) when the angle lies within π/2 of an even multiple of π.
     */
    private static boolean faceFromAngle(float angle) {
        // Shifting the angle by π/2 before the floor centres each face on a multiple of π. For
        // example, angle 1.0 gives floor(2.57/3.14) = 0, which is heads, and angle 2.0 gives index
        // 1, which is tails.
        int faceIndex = (int) Math.floor((angle + (float) (Math.PI / 2)) / (float) Math.PI);
        return (faceIndex & 1) == 0;
    }

    private record SpinSample(float scaleX, boolean faceHeads) {}

    // ── uiScale text helpers ─────────────────────────────────────────────────

    private static float textScale(GuiContext ctx) {
        return Math.max(1f, ctx.scale().effectiveScale());
    }

    private static int scaledLineHeight(GuiContext ctx) {
        Objects.requireNonNull(ctx.font());
        return Math.max(1, Math.round(9f * textScale(ctx)));
    }

    private static int scaledTextWidth(GuiContext ctx, String text) {
        return Math.max(1, Math.round(ctx.font().width(text) * textScale(ctx)));
    }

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
