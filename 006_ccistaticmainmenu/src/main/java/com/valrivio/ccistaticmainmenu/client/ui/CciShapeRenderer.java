/*
 * Draws the menu's rounded button shapes entirely from axis-aligned GuiGraphics.fill calls, many
 * one pixel tall. Each corner is built row by row from the circle half-width that capWidthAtRow
 * returns. drawMenuButton stacks its layers in this order: an optional hover drop shadow, the
 * border, the inset fill, an optional top-left glow, and a soft top highlight. The pill, bloom and
 * progress methods are thin wrappers over these pieces. Alpha is applied through withAlpha, which
 * scales each colour's own alpha byte rather than replacing it.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class CciShapeRenderer {
    private CciShapeRenderer() {}

    public static void drawSecondaryPill(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hovered, boolean pressed, boolean focused, float alpha) {
        // Hover is an instant 0 or 1 here, with no easing, and it counts only for active buttons.
        drawMenuButton(g, x, y, w, h, false, active, hovered, pressed, focused, hovered && active ? 1f : 0f, alpha);
    }

    public static void drawPrimaryPill(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hovered, boolean pressed, boolean focused, float alpha) {
        drawMenuButton(g, x, y, w, h, true, active, hovered, pressed, focused, hovered && active ? 1f : 0f, alpha);
    }

    public static void drawMenuButton(GuiGraphics g, int x, int y, int w, int h, boolean primary, boolean active, boolean hovered, boolean pressed, boolean focused, float hoverAnim, float alpha) {
        // An inactive button is drawn at 45% of alpha and never shows hover effects.
        float a = active ? alpha : alpha * 0.45f;
        float hoverT = active ? Mth.clamp(hoverAnim, 0f, 1f) : 0f;
        int radius = buttonRadius(h);
        // The fill's radius is one pixel smaller because the fill is inset by one pixel inside the
        // border.
        int innerR = Math.max(1, radius - 1);

        if (hoverT > 0.01f) {
            // At full hover the shadow drops 4 px and sits 1 px to the right. It is drawn first so
            // the button covers it.
            int shadowLift = Math.max(1, Math.round(4f * hoverT));
            fillRounded(g, x + 1, y + shadowLift + 1, w, h, radius, withAlpha(0x88000000, a * hoverT * 0.9f));
        }

        int fill;
        int border;
        int topShade;
        if (primary) {
            fill = pressed ? 0xFFC86818 : 0xFFE87820;
            border = 0xFFFF9A3C;
            topShade = 0xFFFF9A3C;
        } else {
            fill = pressed ? 0xE614161C : 0xE61A1C22;
            border = 0xFF8A909A;
            topShade = 0xFF2A2C34;
        }

        // For inactive buttons this border cut multiplies with the 0.45 in a, so the border alpha
        // falls to about 0.2 of the input.
        if (!active) {
            border = withAlpha(border, 0.45f);
        }

        // Filling the border colour as a whole shape and then the fill inset by one pixel leaves a
        // one-pixel border ring.
        fillRounded(g, x, y, w, h, radius, withAlpha(border, a));
        fillRounded(g, x + 1, y + 1, w - 2, h - 2, innerR, withAlpha(fill, a));
        if (hoverT > 0.01f) {
            drawTopLeftHoverGlow(g, x + 1, y + 1, w - 2, h - 2, innerR, hoverT, a, primary);
        }
        // The highlight strength goes from 0.35 of a at rest to 0.7 at full hover.
        drawSoftTopHighlight(g, x + 1, y + 1, w - 2, h - 2, innerR, a * (0.35f + 0.35f * hoverT), topShade);
    }

    /**
     * The bloom draws only the glow layer, with the secondary colours; the inset size is floored
     * at 1.
     */
    public static void drawHoverBloom(GuiGraphics g, int x, int y, int w, int h, float hoverAnim, float alpha) {
        if (hoverAnim <= 0.01f) {
            return;
        }
        int radius = Math.max(1, buttonRadius(h) - 1);
        drawTopLeftHoverGlow(g, x + 1, y + 1, Math.max(1, w - 2), Math.max(1, h - 2), radius, hoverAnim, alpha, false);
    }

    public static void drawProgressTrack(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // The track looks like an idle, active secondary button.
        drawMenuButton(g, x, y, w, h, false, true, false, false, false, 0f, alpha);
    }

    public static void drawProgressFill(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        if (w <= 0) {
            return;
        }
        // The fill's corner radius is h/4 with a floor of 2, independent of buttonRadius.
        fillRounded(g, x, y, w, h, Math.max(2, h / 4), withAlpha(0xFFE87820, alpha));
    }

    /** Painted patch light anchored at the top-left corner; bulge follows button shape. */
    private static void drawTopLeftHoverGlow(GuiGraphics g, int x, int y, int w, int h, int radius, float hoverT, float alpha, boolean primary) {
        // The glow is an ellipse centred on the top-left corner, since dx is measured from x and
        // dy from the top row. Each row is clipped to the rounded outline and cut into segments,
        // and each segment is filled with an alpha that falls off with its normalised distance.
        // For h=36 at full ease, axisY is 68.4, so even the last row reaches only ny≈0.52.
        if (w <= 0 || h <= 0) {
            return;
        }
        float ease = CciAnimationClock.easeOutCubic(Mth.clamp(hoverT, 0f, 1f));
        float strength = alpha * ease;
        if (strength <= 0.01f) {
            return;
        }

        float axisX = Math.max(8f, w * (0.52f + 0.22f * ease));
        float axisY = Math.max(8f, h * (1.55f + 0.35f * ease));
        int r = Math.min(radius, Math.min(w, h) / 2);
        int rgb = (primary ? 0xFFFFA048 : 0xFFF07830) & 0x00FFFFFF;
        int rgbHot = (primary ? 0xFFFFB86A : 0xFFFF8C38) & 0x00FFFFFF;
        float wash = primary ? 0.48f : 0.58f;
        float coreStr = primary ? 0.28f : 0.2f;

        for (int py = 0; py < h; py++) {
            int left = x;
            int right = x + w;
            if (py < r) {
                int cap = capWidthAtRow(r, r - 1 - py);
                left = x + r - cap;
                right = x + w - r + cap;
            } else if (py >= h - r) {
                int fromBot = h - 1 - py;
                int cap = capWidthAtRow(r, r - 1 - fromBot);
                left = x + r - cap;
                right = x + w - r + cap;
            }

            float dy = (py + 0.5f);
            float ny = dy / axisY;
            if (ny >= 1f) {
                continue;
            }

            int span = right - left;
            if (span <= 0) {
                continue;
            }

            // Segments are capped at 72. A span under 10 px still gets 10 steps, and the
            // zero-width ones are skipped below.
            int steps = Math.max(10, Math.min(72, span));
            for (int s = 0; s < steps; s++) {
                int x0 = left + (span * s) / steps;
                int x1 = left + (span * (s + 1)) / steps;
                if (x1 <= x0) {
                    continue;
                }
                float dx = ((x0 + x1) * 0.5f) - x;
                float nx = dx / axisX;
                float dist = (float) Math.sqrt(nx * nx + ny * ny);
                if (dist >= 1f) {
                    continue;
                }

                float fall = 1f - dist;
                // Smootherstep, 6t^5 - 15t^4 + 10t^3, has zero slope at both ends, so the glow has
                // no hard rim or centre peak.
                fall = fall * fall * fall * (fall * (fall * 6f - 15f) + 10f);
                float a = strength * fall * wash;
                int ai = Mth.clamp((int) (a * 255f), 0, 255);
                // Alphas under 2 are skipped, which saves fills that would barely show.
                if (ai < 2) {
                    continue;
                }
                g.fill(x0, y + py, x1, y + py + 1, (ai << 24) | rgb);

                // Inside 0.42 of the ellipse, a second fill in the hotter colour is layered on
                // top.
                if (dist < 0.42f) {
                    float core = strength * (1f - dist / 0.42f) * fall * coreStr;
                    int ci = Mth.clamp((int) (core * 255f), 0, 255);
                    if (ci >= 2) {
                        g.fill(x0, y + py, x1, y + py + 1, (ci << 24) | rgbHot);
                    }
                }
            }
        }
    }

    private static void drawSoftTopHighlight(GuiGraphics g, int x, int y, int w, int h, int radius, float alpha, int shadeRgb) {
        if (w <= 2 || h <= 2 || alpha <= 0.01f) {
            return;
        }
        // For h=36 the band is min(12, 8) = 8 rows, with a floor of 2.
        int bandH = Math.max(2, Math.min(h / 3, Math.round(h * 0.22f)));
        for (int i = 0; i < bandH; i++) {
            // t runs from 0 to 1 down the band, so the top row gets full strength and the last row
            // gets none.
            float t = (float) i / (float) Math.max(1, bandH - 1);
            float falloff = (1f - t) * (1f - t);
            fillRoundedRowBand(g, x, y, w, h, radius, y + i, 1, withAlpha(shadeRgb, alpha * falloff * 0.45f));
        }
    }

    /**
     * Fills only the rows in [rowY, rowY+rowH) that fall inside the shape, narrowing them at the
     * corners the same way fillRounded does.
     */
    private static void fillRoundedRowBand(GuiGraphics g, int x, int y, int w, int h, int radius, int rowY, int rowH, int argb) {
        if (rowH <= 0 || argb == 0) {
            return;
        }
        int r = Math.min(radius, Math.min(w, h) / 2);
        int y0 = Math.max(y, rowY);
        int y1 = Math.min(y + h, rowY + rowH);
        for (int py = y0; py < y1; py++) {
            int left = x;
            int right = x + w;
            int fromTop = py - y;
            int fromBot = (y + h - 1) - py;
            if (fromTop < r) {
                int cap = capWidthAtRow(r, r - 1 - fromTop);
                left = x + r - cap;
                right = x + w - r + cap;
            } else if (fromBot < r) {
                int cap = capWidthAtRow(r, r - 1 - fromBot);
                left = x + r - cap;
                right = x + w - r + cap;
            }
            if (right > left) {
                g.fill(left, py, right, py + 1, argb);
            }
        }
    }

    private static int buttonRadius(int h) {
        // The radius is a fraction of the height, and never under 3.
        return Math.max(3, Math.round(h * CciTheme.BUTTON_RADIUS_FRAC));
    }

    private static void fillRounded(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || argb == 0) {
            return;
        }
        // Clamping r to half the smaller side stops opposite corners from crossing; when that side
        // is 1, r is 0 and a plain rectangle is drawn.
        int r = Math.min(radius, Math.min(w, h) / 2);
        if (r <= 0) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }

        // Three rectangles, the full-height centre column and the left and right strips between
        // the corners, cover everything except the four corners, which the loop fills row by row.
        g.fill(x + r, y, x + w - r, y + h, argb);
        g.fill(x, y + r, x + r, y + h - r, argb);
        g.fill(x + w - r, y + r, x + w, y + h - r, argb);

        for (int row = 0; row < r; row++) {
            int dy = r - 1 - row;
            int capW = capWidthAtRow(r, dy);
            int yTop = y + row;
            int yBot = y + h - 1 - row;
            g.fill(x + r - capW, yTop, x + r, yTop + 1, argb);
            g.fill(x + w - r, yTop, x + w - r + capW, yTop + 1, argb);
            g.fill(x + r - capW, yBot, x + r, yBot + 1, argb);
            g.fill(x + w - r, yBot, x + w - r + capW, yBot + 1, argb);
        }
    }

    /**
     * Returns the half-width of a circle of the given radius at vertical distance dy from its
     * centre, rounded up. For radius 4, dy=3 gives ceil(√7) = 3 and dy=0 gives 4. Row 0 uses
     * dy=r-1, which is the narrowest cap. The long arithmetic avoids overflowing the square.
     */
    private static int capWidthAtRow(int radius, int dy) {
        if (dy > radius) {
            return 0;
        }
        long r2 = (long) radius * radius;
        long dy2 = (long) dy * dy;
        return (int) Math.ceil(Math.sqrt(Math.max(0L, r2 - dy2)));
    }

    private static int withAlpha(int argb, float alpha) {
        // The existing alpha byte is scaled rather than replaced, so 0x88 (136) at 0.5 gives 68,
        // and a colour with zero alpha stays invisible.
        int a = Mth.clamp((int) (((argb >>> 24) & 0xFF) * alpha), 0, 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
