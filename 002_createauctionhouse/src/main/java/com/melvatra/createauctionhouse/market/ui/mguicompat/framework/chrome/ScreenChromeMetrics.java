/*
 * Holds one shared pixel margin for the edges of screen chrome; the class cannot be instantiated.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.chrome;

/**
 * Shared chrome edge margin.
 */
public final class ScreenChromeMetrics {
    public static final int EDGE_MARGIN_PX = 20;

    private ScreenChromeMetrics() {}
}
