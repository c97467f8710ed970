/*
 * Resolved pixel insets for the four sides, with helpers for uniform and symmetric construction,
 * per-axis totals and scaling.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import net.minecraft.util.Mth;

/**
 * 上下左右 inset(像素)。{@link InsetsSpec#resolve} 的解析結果。
 */
public record Insets(int top, int right, int bottom, int left) {

    public static final Insets ZERO = new Insets(0, 0, 0, 0);

    public static Insets all(int v) {
        return new Insets(v, v, v, v);
    }

    public static Insets symmetric(int horizontal, int vertical) {
        // Argument order matters: horizontal fills left and right, and vertical fills top and
        // bottom.
        return new Insets(vertical, horizontal, vertical, horizontal);
    }

    public static Insets uniform(LayoutContext ctx, SpacingToken token) {
        // ctx.spacing returns the token's base pixels, so this value is not multiplied by the
        // context scale.
        int s = ctx.spacing(token);
        return all(s);
    }

    public int horizontal() {
        return left + right;
    }

    public int vertical() {
        return top + bottom;
    }

    public Insets scaled(LayoutContext ctx, float factor) {
        // ctx is not used; each side is floored separately, so 5 scaled by 1.5 gives 7.
        return new Insets(
                Mth.floor(top * factor),
                Mth.floor(right * factor),
                Mth.floor(bottom * factor),
                Mth.floor(left * factor));
    }
}
