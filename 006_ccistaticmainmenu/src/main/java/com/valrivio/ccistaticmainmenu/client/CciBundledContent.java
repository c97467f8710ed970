package com.valrivio.ccistaticmainmenu.client;

/**
 * Content the menu ships with instead of fetching it: prepared once per game, and its carousel
 * (one entry shown at a time) advanced by the title screen's tick.
 */
public final class CciBundledContent {
    /** Ticks each carousel entry stays before the next one, 10 seconds at 20 ticks a second. */
    private static final int CAROUSEL_TICKS = 200;

    /**
     * Set only here and never reset, so later calls keep the carousel's current position.
     */
    private static boolean loaded;
    private static int carouselTick;
    private static int carouselIndex;

    private CciBundledContent() {
    }

    /** Idempotent: later calls return at once, so every title screen init may call it. */
    public static void ensureLoaded() {
        if (loaded) {
            return;
        }
        carouselTick = 0;
        carouselIndex = 0;
        loaded = true;
    }

    /** Does nothing until the content is loaded. */
    public static void tickCarousel() {
        if (!loaded) {
            return;
        }
        // The pre-increment advances the index on the 200th tick and then restarts the count at 0.
        if (++carouselTick >= CAROUSEL_TICKS) {
            carouselTick = 0;
            carouselIndex++;
        }
    }
}
