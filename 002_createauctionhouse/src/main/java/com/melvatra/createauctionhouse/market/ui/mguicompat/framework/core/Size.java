/*
 * Holds a width and height; of clamps negatives to zero and constrain applies optional bounds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core;

/**
 * Immutable width and height.
 */
public record Size(int width, int height) {

    public static final Size ZERO = new Size(0, 0);

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * Bounds of zero or less are ignored, and min is applied before max, so max wins a conflict:
     * (10,10).constrain(20,0,15,0) gives width 15.
     */
    public Size constrain(int minW, int minH, int maxW, int maxH) {
        int w = width;
        int h = height;
        if (minW > 0) {
            w = Math.max(w, minW);
        }
        if (minH > 0) {
            h = Math.max(h, minH);
        }
        if (maxW > 0) {
            w = Math.min(w, maxW);
        }
        if (maxH > 0) {
            h = Math.min(h, maxH);
        }
        return new Size(Math.max(0, w), Math.max(0, h));
    }

    public static Size of(int width, int height) {
        return new Size(Math.max(0, width), Math.max(0, height));
    }
}
