package com.valrivio.ccistaticmainmenu.client.ui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Shared clocks and easing for menu chrome animations.
 *
 * <p>The menu and loading clocks start on first use or when explicitly reset, so entrance
 * animations can play from zero.
 */
public final class CciAnimationClock {
    /**
     * A negative value means the clock has not started yet; the elapsed getters start it lazily on
     * first call.
     */
    private static long menuShownAt = -1L;
    private static long loadingShownAt = -1L;

    private CciAnimationClock() {}

    public static void resetMenuEntrance() {
        menuShownAt = Util.getMillis();
    }

    public static void resetLoadingEntrance() {
        loadingShownAt = Util.getMillis();
    }

    public static float menuElapsedSec() {
        // The first call starts the clock, so it returns 0 and later calls count up from that
        // moment.
        if (menuShownAt < 0L) menuShownAt = Util.getMillis();
        return (Util.getMillis() - menuShownAt) / 1000.0f;
    }

    public static float loadingElapsedSec() {
        if (loadingShownAt < 0L) loadingShownAt = Util.getMillis();
        return (Util.getMillis() - loadingShownAt) / 1000.0f;
    }

    public static float progress(long elapsedMs, long durationMs) {
        // A zero or negative duration counts as already finished, which also avoids dividing by
        // zero.
        if (durationMs <= 0L) return 1.0f;
        return Mth.clamp((float) elapsedMs / (float) durationMs, 0.0f, 1.0f);
    }

    /** 0→1 progress since menu entrance; 1 if the menu clock was never started. */
    public static float menuProgress(long durationMs) {
        // This does not start the clock, so a menu that never reset its entrance draws fully
        // settled instead of replaying the animation.
        if (menuShownAt < 0L) return 1.0f;
        return progress(Util.getMillis() - menuShownAt, durationMs);
    }

    public static float easeOutCubic(float t) {
        float u = 1.0f - t;
        return 1.0f - u * u * u;
    }

    /**
     * The result overshoots past 1 before settling, for example about 1.1 near t=0.7, so callers
     * must accept values above 1.
     */
    public static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        float u = t - 1.0f;
        return 1.0f + c3 * u * u * u + c1 * u * u;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Sine pulse in the range 0–1 at {@code hz} cycles per second. */
    public static float pulse01(float seconds, float hz) {
        // This starts at 0.5 when seconds is 0 and peaks at 1 a quarter cycle later.
        return 0.5f + 0.5f * Mth.sin(seconds * Mth.TWO_PI * hz);
    }

    /**
     * Frame-rate independent linear step toward {@code target}, taking {@code durationMs} for a
     * full 0→1 change. Uses Minecraft's real-time delta timer; the partial tick is ignored.
     */
    public static float animateToward(float current, float target, long durationMs, float ignoredPartialTick) {
        if (durationMs <= 0L) {
            return target;
        }
        float dtTicks = Minecraft.getInstance().getTimer().getRealtimeDeltaTicks();
        // The frame delta is converted to ms at 50 ms per tick and capped at 50 ms, so a long
        // stall advances at most one tick's worth. For example, 2 ticks becomes 50 ms, not 100.
        float dtMs = Mth.clamp(dtTicks * 50.0f, 0.0f, 50.0f);
        float step = dtMs / (float) durationMs;
        if (current < target) {
            // The clamp keeps the step from overshooting the target, and the value never moves
            // backward.
            return Mth.clamp(current + step, current, target);
        }
        return Mth.clamp(current - step, target, current);
    }
}
