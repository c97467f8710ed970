package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.animation;

/** Easing curves over progress 0..1; input outside the range is clamped. */
public final class Easing {

    private Easing() {
    }

    /** Fast start, gentle stop: 1 - (1 - p)^3. */
    public static float easeOutCubic(float p) {
        // Clamping first keeps the result in 0..1. For example, p = 0.5 gives 1 - 0.125 = 0.875.
        float t = 1f - Math.max(0f, Math.min(1f, p));
        return 1f - t * t * t;
    }
}
