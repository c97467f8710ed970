/*
 * Draws rounded rectangles out of plain axis-aligned fills. fill covers a cross of two bands and
 * then fills each corner pixel by pixel against a circle test. plate and strokeRing layer two fill
 * calls, an outer shape and an inset inner shape, to produce outlines. border draws four straight
 * strips. Every method takes pixel bounds as x, y, width and height.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Rounded-corner quad emulation for exact pixel bounds.
 *
 * Uses horizontal/vertical bands plus inexpensive quarter masks.
 * Radius 0 falls back to a plain {@code fill}.
 */
public final class RoundRects {
    private RoundRects() {
    }

    public static int clampRadius(int radius, int w, int h) {
        // Radius is limited to half the smaller side. For w=20, h=10 and radius 8 this gives 5. A
        // width or height of 1 or less always gives 0.
        return w <= 1 || h <= 1 ? 0 : Mth.clamp(radius, 0, Math.min(w, h) / 2);
    }

    public static void fill(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
        int r = clampRadius(radius, w, h);
        if (r <= 0) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }

        // Fill the two non-rounded cross bands; the quarter masks only touch
        // the actual corner regions.
        g.fill(x + r, y, x + w - r, y + h, argb);
        // Together with the previous band, this covers everything except the four r×r corner
        // squares.
        g.fill(x, y + r, x + w, y + h - r, argb);

        int cxTl = x + r;
        int cyTl = y + r;
        // Each circle centre is the band pixel next to its corner square: x+r on the left and
        // x+w-r-1 on the right, which keeps the left and right arcs mirror images.
        int cxTr = x + w - r - 1;
        int cyTr = y + r;
        int cxBl = x + r;
        int cyBl = y + h - r - 1;
        int cxBr = x + w - r - 1;
        int cyBr = y + h - r - 1;
        // Squared radius, compared against squared distance so no square root is needed.
        int rr = r * r;

        quarter(g, x, y, r, cxTl, cyTl, rr, argb);
        quarter(g, x + w - r, y, r, cxTr, cyTr, rr, argb);
        quarter(g, x, y + h - r, r, cxBl, cyBl, rr, argb);
        quarter(g, x + w - r, y + h - r, r, cxBr, cyBr, rr, argb);
    }

    /**
     * Filled rounded plate used as an outer 1-pixel outline when the interior is
     * drawn in the same frame pass.
     */
    public static void plate(GuiGraphics g, int x, int y, int w, int h, int radius, int fillArgb, int outlineArgb) {
        int rad = clampRadius(radius, w, h);
        fill(g, x, y, w, h, rad, outlineArgb);
        if (w > 2 && h > 2) {
            int innerR = Math.max(0, rad - 1);
            // Filling the outline colour first and then an inset shape one pixel smaller, with its
            // radius reduced by one, leaves a one-pixel rounded outline.
            fill(g, x + 1, y + 1, w - 2, h - 2, innerR, fillArgb);
        }
    }

    /** Straight rectangular border. */
    public static void border(GuiGraphics g, int x, int y, int w, int h, int thickness, int argb) {
        if (thickness <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // Thickness is capped at the smaller side, so strips cannot extend past the rectangle.
        int t = Math.min(thickness, Math.min(w, h));
        g.fill(x, y, x + w, y + t, argb);
        g.fill(x, y + h - t, x + w, y + h, argb);
        g.fill(x, y, x + t, y + h, argb);
        g.fill(x + w - t, y, x + w, y + h, argb);
    }

    public static void strokeRing(GuiGraphics g, int x, int y, int w, int h, int radius, int thickness, int ringColor, int interiorColor) {
        if (thickness <= 0 || w <= 0 || h <= 0) {
            return;
        }
        fill(g, x, y, w, h, radius, ringColor);
        // The interior is inset by the thickness on every side, with its radius reduced to match.
        // If the ring is too thick for any interior, the whole shape stays ring colour.
        int innerW = w - thickness * 2;
        int innerH = h - thickness * 2;
        if (innerW > 0 && innerH > 0) {
            fill(g, x + thickness, y + thickness, innerW, innerH, Math.max(0, radius - thickness), interiorColor);
        }
    }

    private static void quarter(GuiGraphics g, int ox, int oy, int r, int cx, int cy, int rr, int argb) {
        for (int py = oy; py < oy + r; py++) {
            for (int px = ox; px < ox + r; px++) {
                int dx = px - cx;
                int dy = py - cy;
                // One fill per pixel, so the cost grows with r².
                if (dx * dx + dy * dy <= rr) {
                    g.fill(px, py, px + 1, py + 1, argb);
                }
            }
        }
    }
}
