package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Filled rounded axis-aligned boxes built only from solid {@link GuiGraphics#fill} spans (no {@code blit}).
 * Corners are drawn pixel by pixel with a distance test.
 */
public final class RoundRects {

  private RoundRects() {}

  /**
   * Radius is capped at half the shorter side so opposite corners never overlap; any side of 1 or
   * less gives 0. Example: radius 5 on a 6×20 box becomes 3.
   */
  public static int clampRadius(int radius, int w, int h) {
    if (w <= 1 || h <= 1) {
      return 0;
    }
    return Mth.clamp(radius, 0, Math.min(w, h) / 2);
  }

  /** Filled round rect at layout coordinates <b>{@code x,y}</b> with size <b>{@code w×h}</b>. */
  public static void fill(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
    int r = clampRadius(radius, w, h);
    if (r <= 0) {
      g.fill(x, y, x + w, y + h, argb);
      return;
    }

    // Two overlapping crosses cover everything but the four r×r corner squares, which the
    // quarter-arcs fill in.
    g.fill(x + r, y, x + w - r, y + h, argb);
    g.fill(x, y + r, x + w, y + h - r, argb);

    // Quarter-arcs via distance² test
    int cxTl = x + r;
    int cyTl = y + r;
    // Right and bottom centres sit one pixel in from the far edge because the box spans x..x+w-1
    // inclusive, keeping the corners mirror-symmetric.
    int cxTr = x + w - r - 1;
    int cyTr = y + r;
    int cxBl = x + r;
    int cyBl = y + h - r - 1;
    int cxBr = x + w - r - 1;
    int cyBr = y + h - r - 1;

    int rr = r * r;
    quarter(g, x, y, r, cxTl, cyTl, rr, argb);
    quarter(g, x + w - r, y, r, cxTr, cyTr, rr, argb);
    quarter(g, x, y + h - r, r, cxBl, cyBl, rr, argb);
    quarter(g, x + w - r, y + h - r, r, cxBr, cyBr, rr, argb);
  }

  /** Outline-colored round rect, then the fill color inset by 1px with the radius reduced by one. */
  public static void plate(GuiGraphics g, int x, int y, int w, int h, int radius, int fillArgb, int outlineArgb) {
    int rad = clampRadius(radius, w, h);
    fill(g, x, y, w, h, rad, outlineArgb);
    if (w > 2 && h > 2) {
      // Inner radius drops by one so the 1px outline ring keeps an even width around the curve.
      int innerR = Math.max(0, rad - 1);
      fill(g, x + 1, y + 1, w - 2, h - 2, innerR, fillArgb);
    }
  }

  /**
   * Walks only the r×r corner square at ox,oy and fills pixels whose squared distance to the arc
   * centre is at most r², so no square root is needed.
   */
  private static void quarter(GuiGraphics g, int ox, int oy, int r, int cx, int cy, int rr, int argb) {
    for (int py = oy; py < oy + r; py++) {
      for (int px = ox; px < ox + r; px++) {
        int dx = px - cx;
        int dy = py - cy;
        if (dx * dx + dy * dy <= rr) {
          g.fill(px, py, px + 1, py + 1, argb);
        }
      }
    }
  }
}
