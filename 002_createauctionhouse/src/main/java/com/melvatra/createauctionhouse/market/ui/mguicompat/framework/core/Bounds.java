package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core;

/**
 * Immutable screen rectangle in logical GUI pixels. The right and bottom edges are exclusive.
 */
public record Bounds(int x, int y, int width, int height) {

    public static final Bounds EMPTY = new Bounds(0, 0, 0, 0);

    public int right() {
        // Exclusive edge: x 10 with width 5 gives 15, and contains accepts 10 up to 14.99.
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    /** A rectangle with no width or no height holds no point. */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public boolean contains(double px, double py) {
        return !isEmpty() && px >= x && px < right() && py >= y && py < bottom();
    }

    /** True when the other rectangle lies fully inside this one, edges included. */
    public boolean containsBounds(Bounds other) {
        // Emptiness is not checked, so an empty rectangle whose corner lies inside counts as
        // contained.
        return other != null
                && other.x >= x && other.y >= y
                && other.right() <= right() && other.bottom() <= bottom();
    }

    /** Shrinks each side by its own amount; width and height never go below zero. */
    public Bounds inset(int left, int top, int right, int bottom) {
        // x and y always move by left and top, even when the size clamps to 0: a width of 10 with
        // insets of 4 and 8 gives 0.
        return new Bounds(x + left, y + top, Math.max(0, width - left - right), Math.max(0, height - top - bottom));
    }
}
