/*
 * Static entry points for drawing a UiIcon at a position and size. Every overload ends in the
 * seven-argument render with an explicit color. That method drops a null icon or a non-positive
 * size, and otherwise builds a LineIconPainter for that area and lets the icon paint itself
 * through it. Overloads without a weight use REGULAR, and the GuiContext overloads take the color
 * from the context's theme: primary text, muted text or accent.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.icon;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

import net.minecraft.client.gui.GuiGraphics;

public final class LineIconRenderer {
    private LineIconRenderer() {
    }

    public static void render(GuiGraphics graphics, int x, int y, int size, int color, UiIcon icon) {
        render(graphics, x, y, size, color, icon, UiIconWeight.REGULAR);
    }

    public static void render(GuiGraphics graphics, int x, int y, int size, int color, UiIcon icon, UiIconWeight weight) {
        // A size of 0 or less returns before any painter is built, so callers need no guard of
        // their own.
        if (icon == null || size <= 0) {
            return;
        }
        LineIconPainter painter = LineIconPainter.create(graphics, x, y, size, color, weight);
        icon.paint(painter);
    }

    public static void render(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon) {
        render(graphics, ctx, x, y, size, icon, UiIconWeight.REGULAR);
    }

    public static void render(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon, UiIconWeight weight) {
        // ctx is dereferenced for its theme before the icon or size is checked, so it must be
        // non-null even when nothing will be drawn.
        render(graphics, x, y, size, ctx.theme().textPrimary(), icon, weight);
    }

    public static void renderMuted(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon) {
        renderMuted(graphics, ctx, x, y, size, icon, UiIconWeight.REGULAR);
    }

    public static void renderMuted(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon, UiIconWeight weight) {
        render(graphics, x, y, size, ctx.theme().textMuted(), icon, weight);
    }

    public static void renderAccent(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon) {
        renderAccent(graphics, ctx, x, y, size, icon, UiIconWeight.REGULAR);
    }

    public static void renderAccent(GuiGraphics graphics, GuiContext ctx, int x, int y, int size, UiIcon icon, UiIconWeight weight) {
        render(graphics, x, y, size, ctx.theme().accent(), icon, weight);
    }
}
